/*
 * Main screen. It hosts a WebView that shows the service's pages, sends member-only URLs elsewhere
 * according to purchaseInfo.memberStatus, and drives Play Billing subscription purchase,
 * acknowledgement and restore. onCreate binds the billing client, requests an FCM token into
 * registrationId and starts StartupTask; an account pick (request 42) inserts an ACCOUNT_INFO row
 * and starts StartupTask again. restorePurchases queries subscriptions, falls back to a server
 * lookup, writes the status to the local database, may resend push settings and then loads the
 * launch or home URL. A purchase started from the page's JavaScript bridge (startPurchase) comes
 * back through h, which acknowledges it and syncs it on a background task.
 */
package jp.co.torvavel.hanshinvdaily;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.z_2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzm;
import com.google.android.gms.internal.play_billing.zzu;
import com.google.android.gms.internal.play_billing.zzz;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.messaging.FirebaseMessaging;

import collect.ItemIterator;
import collect.SingletonIterator;
import collect.SingletonList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import web.WebSyncClient;

/**
 * メイン画面のActivity
 *
 */
public class HvdActivity extends Activity implements com.android.billingclient.api.l_2 {
	/** モード */
	public int mode = 0;
	/** UA追加文字列 */
	public String userAgentSuffix = "";
	/** UA文字列 */
	public String userAgent = "";
	/** WebView */
	public WebView webView = null;
	/** 現在のページURL */
	public String currentUrl = "";
	
	/** 購入処理の戻り先 */
	public String purchaseReturnUrl = "";

	/** ツールバーボタン */
	public ImageButton toolbarButton = null;
	/** HTML-Javascriptインターフェース */
	public HvdJavaScriptObject javaScriptObject = null;
	/** データーベースヘルパー */
	public com.android.billingclient.api.v_2 dbHelper = null;

	/** バージョンコード */
	public int versionCode = 0;
	/** アカウント名 */
	public String accountName = "";

	/** 購入情報 */
	public AppSettings purchaseInfo = null;

	/** オプションメニュー */
	public OptionMenuItem[] menuItems = null;
	/** ホームURL */
	public String homeUrl = "";
	/** 無料会員ホームURL */
	public String freeHomeUrl = "";

    /** アプリケーションクラス */
    public Application application;
    
	// Google Play Billing
	/** サーバーでのリストア結果 */
	public int restoreResult;
	/** 購入リスト */
	public List<Purchase> purchases;

	// タイムスタンプ
	/** 購入情報の取得時刻 */
	public long lastStopTime = 0L;

	// Google Play services
	/** 端末のサービスを使用できるフラグ */
	public boolean playServicesAvailable;
	/** FCM用ID */
	public String registrationId = "";

	/** アプリ再起動フラグ */
	public boolean restarted = false;
	/** プッシュ設定の強制送信フラグ */
	public boolean forceRegister = false;
	/** 期限切れメッセージ出力済み */
	public boolean expiredNotified = false;

	// 一時停止・再開フラグ
	/** アプリ停止状態 */
	public int stopState = 0;
	/** リストア実行フラグ */
	public boolean restoreDone = false;
	/** ID取得状態 */
	public int registrationStatus = 0;
	/** 課金クライアント */
	public com.android.billingclient.api.c_2 billingClient;

	/**
	 * 指定したエラーIDに対応したメッセージを表示する
	 *
	 * @param context コンテキスト
	 * @param errorIndex エラーID
	 */
	public static void showErrorMessage(final Context context, final int errorIndex) {

		// メッセージ番号とメッセージテーブルの対応配列
		final String[] errorIds = context.getResources().getStringArray(R.array.error_id);
		// If errorIndex is negative or past the end of error_id or error_message_display, a
		// generic message with the raw index is shown instead. The title always comes from the
		// first error_dialog_title entry. For example, index 27 with only 20 ids shows
		// dialog_message_error + "(27)".
		final String[] errorMessages = context.getResources().getStringArray(R.array.error_message);
		// Four parallel string arrays are indexed with the same errorIndex, so a resource change
		// that adds or removes an entry must keep them aligned; only error_id and
		// error_message_display are bounds-checked before the dialog is built.
		final String[] errorMessageDisplays = context.getResources().getStringArray(R.array.error_message_display);
		final String[] errorDialogTitles = context.getResources().getStringArray(R.array.error_dialog_title);

		String title;
		String message;
		if(errorIndex >= 0 && errorIds.length > errorIndex && errorMessageDisplays.length > errorIndex) {
			title = errorDialogTitles[0];
			message = (errorMessageDisplays[errorIndex] + "(" + errorIds[errorIndex] + ")");
		} else {
			title = context.getString(R.string.dialog_title_error);
			message = (context.getResources().getString(R.string.dialog_message_error)) + "(" + errorIndex + ")";
		}

		showDialog(context, title, message, context.getResources().getString(R.string.dialog_ok_error));
		// The log uses error_message, which is bounds-checked on its own, so the logged text can
		// differ from the dialog text; an index outside that array logs the dialog message
		// instead.
		Log.e("HvdActivity", errorIndex >= 0 && errorMessages.length > errorIndex ? errorMessages[errorIndex] : message);
	}

	/**
	 * URLに応じてUAを設定してページを表示する
	 */
	public final void loadPageUrl(WebView webView, String url) {
		// memberStatus is read before the URL check, so purchaseInfo must already be set even for
		// an empty URL. The statuses tested below are "1" (purchased), "0" (free) and "-1"
		// (expired), according to the comments at each branch.
		String memberStatus = purchaseInfo.memberStatus;

		if(url == null || url.equals("")) {
			return;
		}
		
		// User agent choice: pages under home_domain get userAgent plus userAgentSuffix, pages
		// under board_domain get the plain userAgent, and any other URL is handed to an external
		// app, with nothing loaded in the WebView.
		if(isUnderBase(url, getResources().getString(R.string.home_domain))) {

			// アプリケーションから接続するURL
			webView.getSettings().setUserAgentString(userAgent + userAgentSuffix);

		} else if (isUnderBase(url, getResources().getString(R.string.board_domain))) {

			webView.getSettings().setUserAgentString(userAgent);

		} else {
			// 外部サイトはブラウザで開く
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				// The external app starts on top of this activity, and the method returns without
				// touching the WebView, so the current page stays as it is.
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app handles the link; the current page stays.
				Log.e("HvdActivity", "loadPageUrl:" + e);
			}

			return;
		}

		// Everything below applies only to home_domain pages, because board_domain pages also
		// reach this point. homeUrl, the bare home_domain and home_domain + "/" all count as the
		// home page and take the else branch.
		if(!url.equals(homeUrl) && !url.equals(getResources().getString(R.string.home_domain)) && !url.equals(getResources().getString(R.string.home_domain) + "/")) {

			// For the free home page, a purchased user is redirected to homeUrl. An expired user
			// is redirected too, but only when dbHelper.i() returns "1".
			if(url.equals(freeHomeUrl)) {


				if(memberStatus.equals("1")) {

					// 購入済みの場合はＨＯＭＥに移動
					url = homeUrl;
				}

				// 期限切れの場合はＨＯＭＥに移動
				if(memberStatus.equals("-1")) {

					if(dbHelper.i().equals("1")) {

						url = homeUrl;
					}
				}

			} else {

				// Any other home_domain page is member-only unless its URL contains "_free". A
				// non-"1" user is sent to purchase_attention_url instead; for example, home_domain
				// + "/news" for status "0" becomes home_domain + purchase_attention_url.
				if(url.startsWith(getResources().getString(R.string.home_domain))) {

					if(!url.contains("_free")) {

						if(!memberStatus.equals("1")) {

							// 無料ユーザーの場合は購入注意ページに飛ばす
							url = getResources().getString(R.string.home_domain) + getResources().getString(R.string.purchase_attention_url);
						}
					}
				}
			}
		} else {

			// For the home page, a free user is redirected to freeHomeUrl. An expired user is
			// redirected as well, unless dbHelper.i() returns "1", which mirrors the check in the
			// free home branch above.
			if(memberStatus.equals("0")) {

				// 無料ユーザーの場合は無料トップ
				url = freeHomeUrl;
			}

			// 期限切れユーザーの場合は無料トップ
			if(memberStatus.equals("-1")) {

				if(!dbHelper.i().equals("1")) {

					url = freeHomeUrl;
				}
			}
		}

		// Only a home_domain or board_domain URL reaches this load; the user agent chosen above is
		// still in place when the page is requested.
		webView.loadUrl(url);
	}

	/**
	 * URLが指定したドメインの配下かどうかを判定する
	 */
	private static boolean isUnderBase(String url, String base) {
		if(url == null || base == null || !url.startsWith(base)) {
			return false;
		}
		if(url.length() == base.length() || base.endsWith("/")) {
			return true;
		}
		char next = url.charAt(base.length());
		return next == '/' || next == '?' || next == '#';
	}

	/**
	 * Javascriptとのインターフェース
	 */
	public class HvdJavaScriptObject {
		/**
		 * 購入開始
		 */
		@JavascriptInterface
		public void startPurchase() {
			// The return URL is always homeUrl; h only tests whether purchaseReturnUrl is
			// non-empty to decide whether to show the purchase completion page.
			String url = homeUrl;

			Date dateTime;
			long time = System.currentTimeMillis();
			dateTime = new Date(time);

			boolean hasInApp = false;
			String productId = "";
			
			// Picks the product whose window contains the current time, with both ends inclusive.
			// When windows overlap, the last matching entry wins. When none matches, productId
			// stays "" and is still sent in the query.
			for (int i = 0; i < purchaseInfo.productInfos.size(); i++) {
				ProductInfo dt = purchaseInfo.productInfos.get(i);
				
				if (!dateTime.before(dt.startDate) && !dateTime.after(dt.endDate)) {
					// アクティブな商品ＩＤを得る
					productId = dt.productId;
				}
			}

			purchaseReturnUrl = url;

			// 商品情報の問い合わせパラメーター
			com.android.billingclient.api.m_2.b_2.a_2 productBuilder = new com.android.billingclient.api.m_2.b_2.a_2();
			productBuilder.a = productId;
			productBuilder.b = "subs";
			if (productId == null) {
				throw new IllegalArgumentException("Product id must be provided.");
			}
			com.android.billingclient.api.m_2.b_2 product = new com.android.billingclient.api.m_2.b_2(productBuilder);
			// The query holds a single product, so the loop below runs once, and the mixed
			// "inapp"/"subs" check cannot fail for the one "subs" item built here.
			SingletonList productList = new SingletonList<>(product);
			com.android.billingclient.api.m_2.a_2 queryParamsBuilder = new com.android.billingclient.api.m_2.a_2();
			if (productList.isEmpty()) {
				throw new IllegalArgumentException("Product list cannot be empty.");
			}
			ItemIterator productIterator = productList.itemIterator();
			boolean hasSubs = false;
			while (true) {
				SingletonIterator iterator = (SingletonIterator) productIterator;
				if (iterator.done) {
					break;
				}
				com.android.billingclient.api.m_2.b_2 item = (com.android.billingclient.api.m_2.b_2) iterator.next();
				hasInApp |= item.b.equals("inapp");
				hasSubs |= item.b.equals("subs");
			}
			if (hasInApp && hasSubs) {
				throw new IllegalArgumentException("All products should be of the same product type.");
			}
			queryParamsBuilder.a = zzu.zzk(productList);
			com.android.billingclient.api.m_2 queryParams = new com.android.billingclient.api.m_2(queryParamsBuilder);
			com.android.billingclient.api.c_2 queryClient = billingClient;

			// Called with the product details query result: either later, once the query has run,
			// or directly with a failure from the dispatch at the end of this method. On code 0 it
			// builds purchase parameters from the first product's first offer and starts the
			// purchase flow inline. Any other code is passed to showErrorMessage as the error
			// index.
			com.android.billingclient.api.j_2 detailsListener = new com.android.billingclient.api.j_2() {
				public final void a(com.android.billingclient.api.f_2 billingResult, ArrayList productDetailsList) {

					int errorNo = billingResult.a;

					if (errorNo == 0) {
						// Only element 0 of the details list and of the product's offer list is
						// read, so the query must return at least one product with at least one
						// offer.
						com.android.billingclient.api.i_2 productDetails = (com.android.billingclient.api.i_2) productDetailsList.get(0);
						Object firstPricingPhase = ((com.android.billingclient.api.i_2.d) productDetails.g.get(0)).b.a.get(0);

						// 選択したオファーのトークン
						String offerToken = ((com.android.billingclient.api.i_2.d) productDetails.g.get(0)).a;

						// 商品とオファーのパラメーター
						com.android.billingclient.api.e_2.a_2.a_3 detailsParamsBuilder = new com.android.billingclient.api.e_2.a_2.a_3();
						detailsParamsBuilder.a = productDetails;
						if (productDetails.a() != null) {
							detailsParamsBuilder.b = productDetails.a().a;
						}
						detailsParamsBuilder.b = offerToken;
						zzm.zzc(detailsParamsBuilder.a, "ProductDetails is required for constructing ProductDetailsParams.");
						zzm.zzc(detailsParamsBuilder.b, "offerToken is required for constructing ProductDetailsParams.");
						com.android.billingclient.api.e_2.a_2 productDetailsParams = new com.android.billingclient.api.e_2.a_2(detailsParamsBuilder);

						SingletonList productDetailsParamsList = new SingletonList<>(productDetailsParams);
						ArrayList<com.android.billingclient.api.e_2.a_2> paramsList = new ArrayList<>(productDetailsParamsList);
						boolean hasParams = !paramsList.isEmpty();
						if (!hasParams) {
							throw new IllegalArgumentException("Details of the products must be provided.");
						}
						com.android.billingclient.api.e_2.a_2 firstParams = paramsList.get(0);
						// With the single entry built above, the type check is skipped for index
						// 0, and the package loop compares the entry with itself, so neither loop
						// throws here.
						for (int i = 0; i < paramsList.size(); i++) {
							com.android.billingclient.api.e_2.a_2 params = paramsList.get(i);
							if (params == null) {
								throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
							}
							if (i != 0 && !params.a.d.equals(firstParams.a.d) && !params.a.d.equals("play_pass_subs")) {
								throw new IllegalArgumentException("All products should have same ProductType.");
							}
						}
						String packageName = firstParams.a.b.optString("packageName");
						for (com.android.billingclient.api.e_2.a_2 params : paramsList) {
							if (!firstParams.a.d.equals("play_pass_subs") && !params.a.d.equals("play_pass_subs")
									&& !packageName.equals(params.a.b.optString("packageName"))) {
								throw new IllegalArgumentException("All products must have the same package name.");
							}
						}

						// 購入フローのパラメーター
						com.android.billingclient.api.e_2 billingFlowParams = new com.android.billingclient.api.e_2();
						billingFlowParams.a = hasParams && !paramsList.get(0).a.b.optString("packageName").isEmpty();
						billingFlowParams.b = null;
						billingFlowParams.c = null;
						// Both inputs are null, so TextUtils.isEmpty gives true for each;
						// hasOldPurchase and hasExternalTransactionId are then false, and the
						// throw below is not reached.
						boolean hasOldPurchase = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
						boolean hasExternalTransactionId = !TextUtils.isEmpty(null);
						if (hasOldPurchase && hasExternalTransactionId) {
							throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
						}
						com.android.billingclient.api.e_2.b_2 updateParams = new com.android.billingclient.api.e_2.b_2();
						updateParams.a = null;
						updateParams.b = 0;
						billingFlowParams.d = updateParams;
						billingFlowParams.f = new ArrayList<>();
						billingFlowParams.g = false;
						billingFlowParams.e = zzu.zzk(paramsList);

						// このActivityで購入フローを開始
						HvdActivity activity = getActivity();
						com.android.billingclient.api.c_2 client = activity.billingClient;
						com.android.billingclient.api.f_2 result;
						// The labelled blocks give three exits. break launch skips the final post,
						// because the result was already posted or the flow was started. break
						// post posts the result chosen in check. break notReady, or falling
						// through when client.h() is false, sets u_2.j and posts that.
						launch: {
							post: {
								notReady: {
									if (client.h()) {
										ArrayList skuDetailsList = new ArrayList<>();
										skuDetailsList.addAll(billingFlowParams.f);
										List flowParamsList = billingFlowParams.e;
										SkuDetails skuDetails = (SkuDetails) zzz.zza(skuDetailsList, null);
										com.android.billingclient.api.e_2.a_2 selectedParams = (com.android.billingclient.api.e_2.a_2) zzz.zza(flowParamsList, null);
										if (skuDetails != null) {
											throw new NullPointerException();
										}
										com.android.billingclient.api.i_2 selectedDetails = selectedParams.a;
										String selectedProductId = selectedDetails.c;
										String productType = selectedDetails.d;
										check: {
											// The checks run in order: subscription support,
											// extra-params support, multi-item support. The first
											// one that fails sets result, and control leaves
											// through break post. Here b and c are null, d.b is 0
											// and g is false, so only the packageName flag can
											// trigger the second check.
											if (productType.equals("subs") && !client.h) {
												zzb.zzo("BillingClient", "Current client doesn't support subscriptions.");
												result = com.android.billingclient.api.u_2.l;
											} else if ((billingFlowParams.b == null && billingFlowParams.c == null && billingFlowParams.d.b == 0
													&& !billingFlowParams.a && !billingFlowParams.g ? 0 : 1) != 0 && !client.j) {
												zzb.zzo("BillingClient", "Current client doesn't support extra params for buy intent.");
												result = com.android.billingclient.api.u_2.f;
											} else if (skuDetailsList.size() > 1 && !client.n) {
												zzb.zzo("BillingClient", "Current client doesn't support multi-item purchases.");
												result = com.android.billingclient.api.u_2.m;
											} else {
												// A non-empty flowParamsList, which startPurchase
												// always supplies, needs client.o. Otherwise u_2.o
												// is posted as unsupported.
												if (flowParamsList.isEmpty() || client.o) {
													Callable callable;
													// With client.j, the request is an n_2 carrying a
													// Bundle of extras. Without it, an o_2 is used with
													// only the product id and type.
													if (client.j) {
														Bundle bundle = zzb.zzf(billingFlowParams, client.k, client.p, client.q, client.b);
														if (!skuDetailsList.isEmpty()) {
															ArrayList<String> skuDetailsTokens = new ArrayList<>();
															new ArrayList<>();
															new ArrayList<>();
															new ArrayList<>();
															new ArrayList<>();
															Iterator iterator = skuDetailsList.iterator();
															if (iterator.hasNext()) {
																iterator.next();
																throw new NullPointerException();
															}
															if (!skuDetailsTokens.isEmpty()) {
																bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
															}
															if (skuDetailsList.size() > 1) {
																ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
																ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
																if (1 < skuDetailsList.size()) {
																	skuDetailsList.get(1);
																	throw new NullPointerException();
																}
																bundle.putStringArrayList("additionalSkus", additionalSkus);
																bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
															}
														} else {
															// skuDetailsList is a copy of the empty
															// billingFlowParams.f, so this branch is the one
															// that runs. It adds one offer token per product and
															// lists every product after the first as an
															// additional SKU; with one product, additionalSkus
															// stays empty and is not put.
															ArrayList<String> additionalSkus = new ArrayList<>(flowParamsList.size() - 1);
															ArrayList<String> additionalSkuTypes = new ArrayList<>(flowParamsList.size() - 1);
															ArrayList<String> skuDetailsTokens = new ArrayList<>();
															ArrayList<String> offerTokens = new ArrayList<>();
															for (int i = 0; i < flowParamsList.size(); i++) {
																com.android.billingclient.api.e_2.a_2 params = (com.android.billingclient.api.e_2.a_2) flowParamsList.get(i);
																com.android.billingclient.api.i_2 details = params.a;
																if (!details.f.isEmpty()) {
																	skuDetailsTokens.add(details.f);
																}
																offerTokens.add(params.b);
																if (i > 0) {
																	additionalSkus.add(((com.android.billingclient.api.e_2.a_2) flowParamsList.get(i)).a.c);
																	additionalSkuTypes.add(((com.android.billingclient.api.e_2.a_2) flowParamsList.get(i)).a.d);
																}
															}
															bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerTokens);
															if (!skuDetailsTokens.isEmpty()) {
																bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
															}
															if (!additionalSkus.isEmpty()) {
																bundle.putStringArrayList("additionalSkus", additionalSkus);
																bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
															}
														}
														// Offer tokens are always present in the
														// ProductDetails branch. When client.l is false, the
														// result becomes u_2.n and no flow is started.
														if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !client.l) {
															result = com.android.billingclient.api.u_2.n;
															break check;
														}
														if (skuDetails != null) {
															throw new NullPointerException();
														}
														boolean hasPackageName;
														if (!TextUtils.isEmpty(selectedParams.a.b.optString("packageName"))) {
															bundle.putString("skuPackageName", selectedParams.a.b.optString("packageName"));
															hasPackageName = true;
														} else {
															hasPackageName = false;
														}
														if (!TextUtils.isEmpty(null)) {
															bundle.putString("accountName", null);
														}
														// If the launching intent carries PROXY_PACKAGE, its
														// name and installed versionName are added to the
														// bundle; a package that is not installed is
														// recorded as "package not found".
														Intent intent = activity.getIntent();
														if (intent == null) {
															zzb.zzo("BillingClient", "Activity's intent is null.");
														} else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
															String proxyPackage = intent.getStringExtra("PROXY_PACKAGE");
															bundle.putString("proxyPackage", proxyPackage);
															try {
																bundle.putString("proxyPackageVersion",
																		client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
															} catch (PackageManager.NameNotFoundException e) {
																bundle.putString("proxyPackageVersion", "package not found");
															}
														}
														// Picks the highest version the client flags allow:
														// 17 for a ProductDetails flow, 15 when a package
														// name was sent, otherwise 9 or 6. For example,
														// client.o true with one params entry gives 17.
														int apiVersion = client.o && !flowParamsList.isEmpty() ? 17
																: client.m && hasPackageName ? 15 : client.k ? 9 : 6;
														callable = new com.android.billingclient.api.n_2(client, apiVersion, selectedProductId, productType,
																billingFlowParams, bundle);
													} else {
														callable = new com.android.billingclient.api.o_2(client, selectedProductId, productType, 0);
													}
													// The callable is scheduled with a 5000 ms limit,
													// and this thread then blocks up to 5000 ms for the
													// response Bundle, on whatever thread called this
													// listener.
													Future future = client.k(callable, 5000L, null, client.c);
													try {
														Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
														int responseCode = zzb.zzb(response, "BillingClient");
														String debugMessage = zzb.zzk(response, "BillingClient");
														// A non-zero response code becomes the result
														// together with the debug message. It is posted
														// here, and break launch skips the second post, so
														// the code still reaches the error display below.
														if (responseCode != 0) {
															zzb.zzo("BillingClient", "Unable to buy item, Error response code: " + responseCode);
															result = new com.android.billingclient.api.f_2();
															result.a = responseCode;
															result.b = debugMessage;
															if (!Thread.interrupted()) {
																client.c.post(new com.android.billingclient.api.q_2(client, result, 1));
															}
															break launch;
														}
														// On success, the PendingIntent from BUY_INTENT is
														// started through ProxyBillingActivity. The purchase
														// outcome is not part of result, which is set to
														// u_2.i here.
														Intent intent = new Intent(activity, ProxyBillingActivity.class);
														intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
														activity.startActivity(intent);
													} catch (TimeoutException | CancellationException e) {
														zzb.zzp("BillingClient", "Time out while launching billing flow. Try to reconnect", e);
														result = com.android.billingclient.api.u_2.k;
														break post;
													} catch (Exception e) {
														zzb.zzp("BillingClient", "Exception while launching billing flow. Try to reconnect", e);
														break notReady;
													}
													result = com.android.billingclient.api.u_2.i;
													break launch;
												}
												zzb.zzo("BillingClient", "Current client doesn't support purchases with ProductDetails.");
												result = com.android.billingclient.api.u_2.o;
											}
										}
										break post;
									}
								}
								result = com.android.billingclient.api.u_2.j;
							}
							// Thread.interrupted both tests and clears the interrupt flag, so an
							// interrupted thread skips the post and continues with the flag reset.
							if (!Thread.interrupted()) {
								client.c.post(new com.android.billingclient.api.q_2(client, result, 1));
							}
						}

						// The billing response code is used directly as the error index, so codes
						// outside the table, negative ones included, show the generic message.
						int resultCode = result.a;
						if (resultCode != 0) {
							showErrorMessage(getActivity(), resultCode);
						}
						return;
					}

					// Failures of the product details query itself land here. For example, a
					// client that is not ready reports u_2.j's code from the dispatch below.
					showErrorMessage(getActivity(), errorNo);
				}
			};

			// 商品情報の問い合わせ
			com.android.billingclient.api.f_2 queryResult;
			ArrayList emptyList;
			// Dispatch of the product details query. A client that is not ready, or one without
			// client.o, calls the listener at once with a failure and an empty list. Otherwise the
			// query is scheduled with a 30000 ms limit; a non-null Future returns here, and a null
			// one reports client.j()'s result through the same listener.
			if (!queryClient.h()) {
				queryResult = com.android.billingclient.api.u_2.j;
				emptyList = new ArrayList<>();
			} else if (!queryClient.o) {
				zzb.zzo("BillingClient", "Querying product details is not supported.");
				queryResult = com.android.billingclient.api.u_2.o;
				emptyList = new ArrayList<>();
			} else {
				if (queryClient.k(new com.android.billingclient.api.o_2(queryClient, queryParams, detailsListener, 2), 30000L,
						new com.android.billingclient.api.p_2(detailsListener, 2), queryClient.i()) != null) {
					return;
				}
				queryResult = queryClient.j();
				emptyList = new ArrayList<>();
			}
			detailsListener.a(queryResult, emptyList);
		}

		/**
		 * マーケットを表示
		 */
		@JavascriptInterface
		public void marketStart() {
			// Opens this app's own store page through the market: scheme, from the JavaScript
			// bridge.
			Uri uri = Uri.parse("market://details?id=jp.co.torvavel.hanshinvdaily");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			HvdActivity.this.startActivity(intent);
		}

		/**
		 * Lets the anonymous listeners inside startPurchase reach the outer activity, because
		 * inside them this refers to the listener.
		 */
		final HvdActivity getActivity() {
			return HvdActivity.this;
		}
	}
	
	/**
	 * エラーメッセージを表示し、OKでアプリを終了する
	 */
	public final void showFatalError(Context context, int errorIndex) {

		// メッセージ番号とメッセージテーブルの対応配列
		final String[] errorIds = context.getResources().getStringArray(R.array.error_id);
		// Uses the same table lookup as showErrorMessage, but this dialog cannot be cancelled,
		// SearchBackKeyListener swallows Back and Search, and OK finishes the activity, so
		// acknowledging the error always ends this screen.
		final String[] errorMessages = context.getResources().getStringArray(R.array.error_message);
		final String[] errorMessageDisplays = context.getResources().getStringArray(R.array.error_message_display);
		final String[] errorDialogTitles = context.getResources().getStringArray(R.array.error_dialog_title);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setOnKeyListener(new SearchBackKeyListener());
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_menu_info_details);

		if(errorIndex >= 0 && errorIds.length > errorIndex && errorMessageDisplays.length > errorIndex) {
			builder.setTitle(errorDialogTitles[0]);
			builder.setMessage(errorMessageDisplays[errorIndex] + "(" + errorIds[errorIndex] + ")");
		} else {
			builder.setTitle(context.getString(R.string.dialog_title_error));  // ダイアログのタイトル
			builder.setMessage(context.getResources().getString(R.string.dialog_message_error) + "(" + errorIndex + ")");  // ダイアログのメッセージ
		}

		builder.setPositiveButton(context.getResources().getString(R.string.dialog_ok_error), new DialogInterface.OnClickListener() {  // OK
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});

		builder.create();
		builder.show();
		// When the index is outside error_message, only "(index)" is logged, not the dialog text.
		Log.e("HvdActivity", errorIndex >= 0 && errorMessages.length > errorIndex ? errorMessages[errorIndex] : "(" + errorIndex + ")");

	}
	
	// リストア処理
	public final void restorePurchases() {
		// 0 means no launch URL, 1 means a URL containing home_domain, and -1 means any other URL.
		// The value decides which page is loaded at the end of the method.
		int openUrlDomain = 0;
		// Both values are reset before the query, so the wait loop below sees only this run's
		// outcome; the listener may set them from another thread.
		restoreDone = false;
		restoreResult = -1;

		// 購入情報の復元
		com.android.billingclient.api.c_2 client = billingClient;
		// On code 0 with purchases, the listener stores them, stamps lastStopTime and syncs them.
		// On code 0 with an empty list, it marks the user free ("0"). On any other code, it asks
		// the server and sets AppSettings.instance.memberStatus from the answer.
		com.android.billingclient.api.k_2 purchasesListener = new com.android.billingclient.api.k_2() {
			public final void a(com.android.billingclient.api.f_2 billingResult, List<Purchase> list) {
				int errorNo = billingResult.a;

				if (errorNo == 0) {
					if (!list.isEmpty()) {
						purchases = list;
						lastStopTime = System.currentTimeMillis();
						
						// 登録/更新
						new PurchaseSync(HvdActivity.this).syncPurchases(list);

					} else {
						purchaseInfo.memberStatus = "0";
					}

				} else {

					// サーバーから購入状態を取得
					WebSyncClient webSync = new WebSyncClient(application);
					StringBuffer buffer = new StringBuffer();
					boolean opened;
					// A database helper is opened only when the WebSyncClient has none, and it is
					// closed after the id is read; a helper that already exists is left open.
					if (webSync.mPurchaseSys == null) {
						webSync.mPurchaseSys = new com.android.billingclient.api.v_2((Context) webSync.mContext);
						opened = true;
					} else {
						opened = false;
					}
					webSync.mGoogleID = ((com.android.billingclient.api.v_2) webSync.mPurchaseSys).f();
					// The request body is "p1=003&p3=50&p7=" followed by the id read from the
					// helper, with spaces encoded as %20.
					StringBuffer query = buffer.append("p1=").append("003").append("&p3=").append("50").append("&p7=")
							.append((String) webSync.mGoogleID);
					if (opened) {
						((com.android.billingclient.api.v_2) webSync.mPurchaseSys).d();
					}
					String body = query.toString().replace(" ", "%20");
					int result = 0;
					if (!body.equals("")) {
						int status = 0;
						// Sends up to http_retry times against default_domain and stops early on
						// status 0 or 1; every other status is retried.
						for (int retry = 0; retry < ((Context) webSync.mContext).getResources().getInteger(R.integer.http_retry); retry++) {
							status = webSync.syncPurchases(((Context) webSync.mContext).getResources().getString(R.string.default_domain)
									+ ((Context) webSync.mContext).getResources().getString(R.string.purchase_request_info_url), body);
							if (status == 0 || status == 1) {
								break;
							}
						}
						// Maps the final status to restoreResult: 0 stays 0, 1 becomes 1, 2
						// becomes 3, and 3 triggers one resend on sub_domain (0 or 1 kept, 2
						// becomes 3, 3 becomes 4). Any other value leaves 0.
						if (status != 0) {
							if (status == 1) {
								result = 1;
							} else if (status == 2) {
								result = 3;
							} else if (status == 3) {
								// サブドメインで再送信
								int subStatus = webSync.syncPurchases(((Context) webSync.mContext).getResources().getString(R.string.sub_domain)
										+ ((Context) webSync.mContext).getResources().getString(R.string.purchase_request_info_url), body);
								if (subStatus == 0 || subStatus == 1) {
									result = subStatus;
								} else if (subStatus == 2) {
									result = 3;
								} else if (subStatus == 3) {
									result = 4;
								}
							}
						}
					}
					restoreResult = result;

					if (restoreResult == -1) {
						return;
					}

					// 成功時のみ購入済み
					String memberStatus = "0";
					// Only result 0 counts as purchased. For example, server status 2 maps to 3
					// and sets "0".
					if(restoreResult == 0) {

						// 購入済み
						memberStatus = "1";
					}

					AppSettings.instance.memberStatus = memberStatus;
				}

				// Set on every path, success or failure, so that the polling loop can stop
				// waiting.
				restoreDone = true;
			}
		};

		// Query dispatch follows the same pattern as startPurchase. A client that is not ready
		// reports u_2.j, a scheduled query returns a Future, and a null one reports client.j()
		// with an empty list.
		if (!client.h()) {
			purchasesListener.a(com.android.billingclient.api.u_2.j, zzu.zzl());
		} else if (TextUtils.isEmpty("subs")) {
			zzb.zzo("BillingClient", "Please provide a valid product type.");
			purchasesListener.a(com.android.billingclient.api.u_2.e, zzu.zzl());
		} else if (client.k(new com.android.billingclient.api.o_2(client, "subs", purchasesListener, 1), 30000L,
				new com.android.billingclient.api.p_2(purchasesListener, 0), client.i()) == null) {
			purchasesListener.a(client.j(), zzu.zzl());
		}

		// Polls up to 100 times 50 ms, about 5 s, and blocks the calling thread meanwhile. If the
		// listener has not finished by then, fatal error 29 is shown.
		for(int i = 0; i < 100 && !restoreDone; i++) {
			try {
				Thread.sleep(50L);
			} catch(InterruptedException e) {
				// 待機を続ける
			}
		}
		
		if(restoreDone) {
			
			// サーバー通信エラー
			if(restoreResult >= 2) {
				// Results 2 and above come from the server fallback (3 or 4) and are reported as
				// error 27, but processing continues with the status that was set.
				showErrorMessage(this, 27);
			}
			
			// before is read from dbHelper.i() ahead of the UPDATE below. When it is "1" and the
			// new status is "0", the expiry dialog is shown and expiredNotified is set.
			String before = dbHelper.i();
			
			// 購入済みから無料に変わった場合は期限切れを通知
			expiredNotified = false;
			
			if(before.equals("1")) {

				if(purchaseInfo.memberStatus.equals("0")) {

					showDialog(this,
							getResources().getString(R.string.dialog_title_expired), 
							getResources().getString(R.string.dialog_message_expired), 
							getResources().getString(R.string.dialog_ok_expired));
					expiredNotified = true;
				}
			}
			
			// DBの状態を更新
			String updateSql = String.format("UPDATE %s set PURCHASED_MODE='%s';", "ACCOUNT_INFO", purchaseInfo.memberStatus);
			((SQLiteDatabase) dbHelper.b).execSQL(updateSql);
			
			// 購入済みの場合、プッシュ通知設定をサーバーに保存
			if (purchaseInfo.memberStatus.equals("1")) {

				// Push settings are resent only for a purchased user with a token, and only when
				// forced, when the stored REGID_ENDDAT differs from getLastEndDate, or when the
				// stored id differs from registrationId.
				if (registrationId != null && !registrationId.equals("")) {

					// DBに保存されているプッシュトークンの期限を取得
					String dbEnddat;
					String selectSql = String.format("SELECT REGID_ENDDAT FROM %s;", "PUSHID_INFO");
					Cursor cursor = ((SQLiteDatabase) dbHelper.b).rawQuery(selectSql, null);
					if (cursor != null) {
						// A missing row and a null column both count as "", which then differs
						// from any non-empty end date.
						if (!cursor.moveToFirst() || (dbEnddat = cursor.getString(0)) == null) {
							dbEnddat = "";
						}
						cursor.close();
					} else {
						dbEnddat = "";
					}

					String lastValidity = dbHelper.getLastEndDate();
					String registeredId = dbHelper.getRegId();

					// 期限またはプッシュトークンに変更がある場合、プッシュ設定を送信
					 if (forceRegister || !dbEnddat.equals(lastValidity) || !registeredId.equals(registrationId)) {
						 // Cleared before the task starts, so one forced request causes one
						 // resend.
						 forceRegister = false;

						WebSyncClient webSyncClient = new WebSyncClient(application);
						PushSettingTask pushSettingTask = new PushSettingTask(this, webSyncClient, lastValidity);
						pushSettingTask.execute(new Void[0]);
					 }

				}
			}

			//==================================
			// 他アプリからのリンク先を取得
			//==================================

			// URLを取得
			Intent intent = getIntent();
			// toUri(0) appends "#Intent;...;end" for the intent's extras, so cutting at the first
			// '#' keeps only the data URI. With no data the result is "", which selects homeUrl.
			currentUrl = intent.toUri(0).split("#")[0];

			// 起動URLがない場合はスタートURL
			if(currentUrl.equals("")) {

				currentUrl = homeUrl;
			} else {

				// 指定された起動URLがある場合
				if(currentUrl.startsWith(getResources().getString(R.string.app_scheme) + "://")) {

					// カスタムスキーマでHTTPSに文字列置換
					currentUrl = currentUrl.replace(
							getResources().getString(R.string.app_scheme) + "://", 
							"https://");

					if(!isUnderBase(currentUrl, getResources().getString(R.string.home_domain))) {

						// 別ドメインの場合ドメインを置換
						currentUrl = currentUrl.replace(
								"https://", 
								getResources().getString(R.string.home_domain) + "/");
					}
				}

				// 次の処理が入るのでURL文字列は空に
				intent.setData(null);

				// 文字列にドメインが含まれていないなら別ドメインからのリンク
				if(!currentUrl.contains(getResources().getString(R.string.home_domain))) {

					openUrlDomain = -1;
				} else {

					openUrlDomain = 1;
				}

			}

			// Without a launch URL, the home page is loaded on a first start or when the status
			// changed from before; a restart with an unchanged status keeps the current page.
			if(openUrlDomain == 0) {

				if(restarted == false || !before.equals(purchaseInfo.memberStatus)) {
					loadPageUrl(webView, homeUrl);
				}
			} else {

				loadPageUrl(webView, currentUrl);
			}

			webView.requestFocus(View.FOCUS_DOWN);

		} else {
			// Restore did not finish within the wait, so the app shows error 29, and its OK
			// finishes the activity.
			showFatalError(this, 29);
		}
    }

	/**
	 * 購入状態に合わせた処理を行う
	 * 
	 * @param billingResult 結果
	 * @param purchases 購入情報
	 */
	public final void h(com.android.billingclient.api.f_2 billingResult, final List<Purchase> purchases) {
		
		// Code 0 with a list acknowledges each purchased item that is not yet acknowledged, then
		// syncs the list on a background task. Code 1 returns without a message. Any other code, a
		// null list, or a task that fails to start shows fatal error 19.
		int errorNo = billingResult.a;

		if (errorNo == 0 && purchases != null) {

			//======================
			// 未承認の購入を承認
			//======================
			com.android.billingclient.api.b_2 listener = new com.android.billingclient.api.b_2() {
				@Override
				public void a(com.android.billingclient.api.f_2 result) {
					if(result.a != 0) {
						showFatalError(HvdActivity.this, 19);
					}
				}
			};

			int purchaseState = 0;

			for (int i = 0; i < purchases.size(); i++) {
				Purchase purchase = purchases.get(i);
				// A JSON purchaseState of 4 maps to 2 and is skipped. Any other value, including a
				// missing field (default 1), counts as purchased.
				purchaseState = purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2;

    			if (purchaseState == 1) {
    				// 購入済み
    				if (!purchase.c.optBoolean("acknowledged", true)) {
    					JSONObject purchaseJso = purchase.c;
    					// Reads "token" first and falls back to "purchaseToken". optString returns
    					// "" rather than null when the field is missing, so the isEmpty check
    					// below is what catches a missing token.
    					String purchaseToken = purchaseJso.optString("token", purchaseJso.optString("purchaseToken"));
    					if (purchaseToken == null) {
    						throw new IllegalArgumentException("Purchase token must be set");
    					}
    					com.android.billingclient.api.a_2 acknowledgePurchaseParams = new com.android.billingclient.api.a_2();
    					acknowledgePurchaseParams.a = purchaseToken;

    					com.android.billingclient.api.c_2 client = billingClient;
    					com.android.billingclient.api.f_2 acknowledgeResult;
    					if (!client.h()) {
    						acknowledgeResult = com.android.billingclient.api.u_2.j;
    					} else if (TextUtils.isEmpty(acknowledgePurchaseParams.a)) {
    						zzb.zzo("BillingClient", "Please provide a valid purchase token.");
    						acknowledgeResult = com.android.billingclient.api.u_2.g;
    					} else if (!client.k) {
    						acknowledgeResult = com.android.billingclient.api.u_2.b;
    					} else {
    						// When the acknowledgement is scheduled, continue moves on to the next
    						// purchase, and listener shows error 19 on a non-zero code. A null
    						// Future reports client.j()'s result synchronously below.
    						if (client.k(new com.android.billingclient.api.o_2(client, acknowledgePurchaseParams, listener, 3), 30000L,
    								new com.android.billingclient.api.p_2(listener, 3), client.i()) != null) {
    							continue;
    						}
    						acknowledgeResult = client.j();
    					}
    					if (acknowledgeResult.a != 0) {
    						showFatalError(this, 19);
    					}
					}
				}
    		}

			//===============================
			// 購入情報の更新と購入後の処理
			//===============================
			try {
				// The sync, the DB write and the push registration run in doInBackground, off the
				// UI thread. onPostExecute then shows error 28 or loads the completion page on the
				// UI thread.
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... params) {
						String result = null;
						
						// 購入情報を更新
						new PurchaseSync(HvdActivity.this).syncPurchases(purchases);

						// DBの状態を更新
						String updateSql = String.format("UPDATE %s set PURCHASED_MODE='%s';", "ACCOUNT_INFO", purchaseInfo.memberStatus);
						((SQLiteDatabase) dbHelper.b).execSQL(updateSql);

						Log.e("HvdActivity", "レジストレーションIDが取得できている場合:" + registrationId);
						// Status "0" after syncing returns Purchase_Error. Otherwise push
						// registration is sent, and Purchase_Done is returned only when
						// startPurchase set purchaseReturnUrl, so purchases not started from the
						// page end without a page change.
						if(purchaseInfo.memberStatus.equals("0")) {
							result = "Purchase_Error";
						} else {

							// プッシュ設定の送信
							if (registrationId != null && !registrationId.equals("")) {

								String lastValidity = dbHelper.getLastEndDate();

								WebSyncClient webSyncClient = new WebSyncClient(application);
								int resultCode = webSyncClient.registerPush(registrationId);
								// On success, the previous id is kept through keepOldRegId, then
								// the new id is stored with versionCode and the latest end date; a
								// failure is only logged.
								if (resultCode == 0) {
									dbHelper.keepOldRegId(registrationId);

									dbHelper.updateRegId(registrationId, versionCode, lastValidity);
								} else {
									Log.e("HvdActivity", "Set Push Option Error:" + resultCode);
								}
							}
							// 購入後の処理
							result = !purchaseReturnUrl.equals("") ? "Purchase_Done" : null;

						}

						return result;
					}

					@Override
					protected void onPostExecute(String param) {

						// The reference comparison matches because doInBackground returns these
						// same string literals, which Java interns to one instance each.
						if(param == "Purchase_Error") {
							showFatalError(HvdActivity.this, 28);
						} 
						if(param == "Purchase_Done") {
							loadPageUrl(webView, getResources().getString(R.string.home_domain) + getResources().getString(R.string.purchase_complete_url));
							webView.requestFocus(View.FOCUS_DOWN);
							// Cleared so that a later purchase update without a new startPurchase
							// does not show the completion page again.
							purchaseReturnUrl = "";
						}
					}
				};
				task.execute(new Void[0]);
				return;

			} catch (Exception e) {
				// 起動できない場合はエラー表示へ
			}

		} else if (errorNo == 1) {
			return;
		}

		showFatalError(this, 19);
	}

	/**
	 * 選択したアカウント情報を取得して、処理を続行する
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 comes from the settings screen opened by menu id 910; result code 5 loads
		// kaiyaku_url under home_domain.
		if (requestCode == 1) {
			if(resultCode == 5) {
				String url = getResources().getString(R.string.home_domain)
					+ getResources().getString(R.string.kaiyaku_url);
				loadPageUrl(webView, url);

				webView.requestFocus(View.FOCUS_DOWN);
			}

		} else if (requestCode == 42) {
			// Request 42 is the account chooser. A cancelled pick, or any result while stopState
			// is 1 (set in onStop), asks whether to quit instead of registering the account.
			if (resultCode != Activity.RESULT_CANCELED && stopState != 1) {
				// 再起動後か否か
				restarted = false;

				// 選択したアカウントの名前とアカウントタイプを取得する
				final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				final String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);

				// アカウント名を取得してメンバー変数に保持
				String[] tmpName = accountName.split("@");
				// Only the part before the first '@' is kept, and the support mail adds
				// "@gmail.com" back; a name without '@' is kept whole.
				this.accountName = tmpName[0];

				// ユーザーＩＤの登録 (the helper made in onCreate is closed before it is replaced)
				dbHelper.d();
				dbHelper = new com.android.billingclient.api.v_2(this);
				String insertDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
				// Bound parameters insert the account name, free status "0" and a yyyyMMddHHmmss
				// timestamp into a new ACCOUNT_INFO row.
				String insertSql = String.format("INSERT INTO %s (USER_ID, PURCHASED_MODE, INSDAT) VALUES(?, ?, ?);", "ACCOUNT_INFO");
				((SQLiteDatabase) dbHelper.b).execSQL(insertSql, new Object[]{this.accountName, "0", insertDate});

				// 起動処理の続行
				StartupTask startupTask = new StartupTask(this, getResources());
				// Startup continues with argument "2"; onCreate starts the same task with "1".
				startupTask.execute(new String[]{"2"});

				Log.v("ChooseAccount", "name=" + accountName + " / type=" + accountType);

			} else {
				
				// 終了確認
				AlertDialog.Builder builder = new AlertDialog.Builder(HvdActivity.this);
				builder.setMessage("アプリを終了してもよろしいですか?")
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// 終了
						finish();
					}
				})
				.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// アカウント選択を再表示
						Activity activity = HvdActivity.this;
						AccountManager.get(activity);
						// Reopens the chooser for "com.google" accounts with request 42, so the
						// next pick returns to this method.
						Intent chooseAccountIntent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
						activity.startActivityForResult(chooseAccountIntent, 42);
					}
				})
				.setCancelable(false).show();
				// Reset right after the dialog is shown, so a later account pick is handled
				// normally.
				stopState = 0;
			}
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * コンフィグの変更
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Activityの作成
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 課金サービスへの接続
		com.android.billingclient.api.c_2 client = new com.android.billingclient.api.c_2(true, this, this);
		billingClient = client;
		BillingSetupListener setupListener = new BillingSetupListener();
		com.android.billingclient.api.f_2 setupResult;
		// Connection attempt. If client.h() is true, or client.a is 1 or 3, only a result is set.
		// Otherwise the receiver for PURCHASES_UPDATED and ALTERNATIVE_BILLING is registered and
		// the billing service is bound. Only a successful bind leaves the block early; every
		// failure resets client.a to 0.
		connect: {
			if (client.h()) {
				zzb.zzn("BillingClient", "Service connection is valid. No need to re-initialize.");
				setupResult = com.android.billingclient.api.u_2.i;
			} else if (client.a == 1) {
				zzb.zzo("BillingClient", "Client is already in the process of connecting to billing service.");
				setupResult = com.android.billingclient.api.u_2.d;
			} else if (client.a == 3) {
				zzb.zzo("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
				setupResult = com.android.billingclient.api.u_2.j;
			} else {
				client.a = 1;
				com.android.billingclient.api.v_2 broadcastManager = client.d;
				IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				filter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
				z_2 receiver = (z_2) broadcastManager.c;
				Context context = (Context) broadcastManager.b;
				// The receiver.b flag guards registration, so a second connection attempt does not
				// register the receiver again.
				if (!receiver.b) {
					context.registerReceiver((z_2) receiver.c.c, filter);
					receiver.b = true;
				}
				zzb.zzn("BillingClient", "Starting in-app billing setup.");
				client.g = new com.android.billingclient.api.t_2(client, setupListener);
				Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				intent.setPackage("com.android.vending");
				// Only the first resolved service is tried, and only when it belongs to
				// com.android.vending and has a name.
				List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
				if (services != null && !services.isEmpty()) {
					ServiceInfo serviceInfo = services.get(0).serviceInfo;
					if (serviceInfo != null) {
						String packageName = serviceInfo.packageName;
						String name = serviceInfo.name;
						String message;
						if ("com.android.vending".equals(packageName) && name != null) {
							ComponentName component = new ComponentName(packageName, name);
							Intent bindIntent = new Intent(intent);
							bindIntent.setComponent(component);
							bindIntent.putExtra("playBillingLibraryVersion", client.b);
							if (client.e.bindService(bindIntent, client.g, 1)) {
								zzb.zzn("BillingClient", "Service was bonded successfully.");
								break connect;
							}
							message = "Connection to Billing service is blocked.";
						} else {
							message = "The device doesn't have valid Play Store.";
						}
						zzb.zzo("BillingClient", message);
					}
				}
				client.a = 0;
				zzb.zzn("BillingClient", "Billing service unavailable on device.");
				setupResult = com.android.billingclient.api.u_2.c;
			}
		}

		// Static reference to this activity, cleared in onDestroy.
		ActivityHolder.activity = HvdActivity.this;
		
		// Window features must be requested before any content is set on the window.
		requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// データベースへのアクセスヘルパーを作成
		dbHelper = new com.android.billingclient.api.v_2(this);

		// 端末がサービスを利用できるかチェック
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
		// A resolvable problem shows the Play services dialog with request 9000. In both failure
		// cases playServicesAvailable is false, so no FCM token is requested.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (googleApiAvailability.isUserResolvableError(resultCode)) {
				googleApiAvailability.getErrorDialog(this, resultCode, 9000).show();
			} else {
				Log.i("HvdActivity", "This device is not supported.");
			}
			playServicesAvailable = false;
		} else {
			playServicesAvailable = true;
		}
		
		if (playServicesAvailable) {
			FirebaseMessaging fcm;
			synchronized (FirebaseMessaging.class) {
				fcm = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
			}
			FirebaseInstanceIdInternal tokenProvider = fcm.iid;
			Task registrationTask;
			// Uses the token task of the instance-id provider when one exists; otherwise it runs
			// work on initExecutor that completes source.
			if (tokenProvider != null) {
				registrationTask = tokenProvider.getTokenTask();
			} else {
				TaskCompletionSource source = new TaskCompletionSource<>();
				fcm.initExecutor.execute(new com.android.billingclient.api.q_2(fcm, source, 2));
				registrationTask = source.getTask();
			}
			
			// IdのTask処理
			registrationTask.addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					if (!task.isSuccessful()) {
						Log.d("HvdActivity", "Regid取得失敗");
						return ;
					}

					// The token arrives asynchronously. restorePurchases and h read
					// registrationId, and until this completes they see "" and skip push
					// registration.
					registrationStatus = 0;
					registrationId = task.getResult();
					registrationStatus = 1;
				}
			});
		}

        // アプリケーションクラスを退避
        application = this.getApplication();
		
		// 起動処理
		StartupTask startupTask = new StartupTask(this, getResources());
		// execute returns at once, so the fields assigned below are filled in while the task runs.
		startupTask.execute(new String[]{"1"});

		homeUrl = getResources().getString(R.string.home_url);
		freeHomeUrl = getResources().getString(R.string.home_free_url);
		
		javaScriptObject = new HvdJavaScriptObject();

		// バージョンコード取得
		int versionCode;
		// versionCode becomes -1 when the package lookup throws; it is stored with the push id in
		// h.
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
			this.versionCode = versionCode;
		} catch (Exception e) {
			Log.e("HvdActivity", "getVersionCode:" + e);
			versionCode = -1;
		}
		this.versionCode = versionCode;

		webView = new WebView(this);

	}

	/**
	 * オプションメニューの作成
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {

		// Returns false, which shows no menu, until menuItems has been set.
		if(menuItems == null) {
			return false;
		}

		try {
			for(int index = 0; index < menuItems.length; index++) {

				// Every top-level entry becomes a submenu ordered by its index, and entries whose
				// subMenuName is not "none" get their subItems added.
				Menu subMenu = menu.addSubMenu(0, menuItems[index].id, index, menuItems[index].name);

				if(!menuItems[index].subMenuName.equals("none")) {

					SubMenuItem[] subMenuItems = menuItems[index].subItems;
					for(int otherIndex = 0; otherIndex < subMenuItems.length; otherIndex++) {
						subMenu.add(0, subMenuItems[otherIndex].id, otherIndex, subMenuItems[otherIndex].name);
					}
				}
			}
		} catch (Exception e) {
			// Any exception while building the menu shows fatal error 5, and the method still
			// returns true.
			showFatalError(this, 5);
		}
		return true;
	}


	/**
	 * Activityの終了
	 */
	@Override
	public final void onDestroy() {
		ActivityHolder.activity = null;

		if(dbHelper != null) {

			// データーベースを閉じる
			dbHelper.d();
		}

		super.onDestroy();
	}

	/**
	 * キーの押下
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with history sets the user agent that the previous entry needs before calling
		// goBack, using the same home_domain rule as loadPageUrl. Every other domain, board_domain
		// included, gets the plain userAgent.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			
			WebBackForwardList webBackForwardList = webView.copyBackForwardList();
			// canGoBack guarantees an entry at the current index minus 1.
			String url = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();

			if(url != null) {

				if(isUnderBase(url, getResources().getString(R.string.home_domain))) {

					// アプリケーションから接続するURL
					webView.getSettings().setUserAgentString(userAgent + userAgentSuffix);

				} else {
					webView.getSettings().setUserAgentString(userAgent);
				}
				webView.goBack();
			}

			// Back is consumed even when the previous URL is null and no navigation happens.
			return true;

		} else if(keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
			// Back without history asks whether to quit; false is returned without calling super.
			showExitConfirm(this);

			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * オプションメニューの項目選択時
	 */
	@Override
	public final boolean onMenuItemSelected(int featureId, MenuItem item) {
		// A matching top-level entry with a url loads it and returns; for a url of "none", only id
		// 0 reloads the page. For entries that do not match, their sub-items are searched: a url
		// loads, otherwise ids 910, 920 and 990 open settings, a support mail, or the exit dialog.
		// The method returns true in every case.
		for(int index = 0; index < menuItems.length; index++) {

			if(item.getItemId() == menuItems[index].id) {

				if(!menuItems[index].url.equals("none")) {

					// ラベルにURLが設定されている場合
					loadPageUrl(webView, menuItems[index].url);

					webView.requestFocus(View.FOCUS_DOWN);

					return true;
				} else {
					if(item.getItemId() == 0) {

						reloadPage(webView);
					}
				}
			} else {
				if(!menuItems[index].subMenuName.equals("none")) {

					// サブメニューがある場合
					SubMenuItem[] subMenuItems = menuItems[index].subItems;
					for(int otherIndex = 0; otherIndex < subMenuItems.length; otherIndex++) {

						if(item.getItemId() == subMenuItems[otherIndex].id) {

							if(!subMenuItems[otherIndex].url.equals("none")) {

								// ラベルにURLが設定されている場合
								loadPageUrl(webView, subMenuItems[otherIndex].url);

								webView.requestFocus(View.FOCUS_DOWN);

								break;
							} else {

								// ラベルに識別文字列が設定されている場合
								int itemId = item.getItemId();

								switch(itemId) {
								case 910:
									// 設定呼び出し
									startActivityForResult(new Intent(HvdActivity.this, SettingActivity.class), 1);
									
									break;

								case 920:
								{
									// ご意見・お問い合わせ
									String newLine = System.getProperty("line.separator");
									// The mail body lists account, push id, model, OS version, app
									// version and purchase state; purchased users also get each
									// purchase's period and order id.
									String[] mailAddress = {getResources().getString(R.string.mail_address)};

									Intent intent = new Intent(Intent.ACTION_SENDTO);
									intent.setData(android.net.Uri.parse("mailto:"));
									intent.putExtra(Intent.EXTRA_EMAIL, mailAddress);
									intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mail_subject));


									StringBuffer messageStrings = new StringBuffer();

									// アカウント
									messageStrings.append("【").append(getResources().getString(R.string.mail_account)).append("】");
									messageStrings.append(": ").append(accountName).append("@gmail.com").append(newLine);

									// プッシュの連携ＩＤ
									messageStrings.append("【").append(getResources().getString(R.string.mail_pushId)).append("】");
									messageStrings.append(": ");
									dbHelper.preparePushIdRow();
									messageStrings.append(dbHelper.getPushId()).append(newLine);

									// 端末
									messageStrings.append("【").append(getResources().getString(R.string.mail_model)).append("】");
									messageStrings.append(": ").append(Build.MODEL).append(newLine);

									// ＯＳのバージョン
									messageStrings.append("【").append(getResources().getString(R.string.mail_os_version)).append("】");
									messageStrings.append(": ").append(Build.VERSION.RELEASE).append(newLine);

									// アプリのバージョン
									messageStrings.append("【").append(getResources().getString(R.string.mail_app_version)).append("】");
									messageStrings.append(": ");
									String version = "";
									try {
										// If the package lookup fails, the version stays "" and
										// the mail is still sent.
										version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
									} catch(PackageManager.NameNotFoundException e) {
										// 取得できない場合は空文字
									}
									messageStrings.append(version).append(newLine);

									// 購入状態
									messageStrings.append("【").append(getResources().getString(R.string.mail_current_state)).append("】");
									messageStrings.append(": ");
									if (purchaseInfo.memberStatus.equals("1")) {

										messageStrings.append(getResources().getString(R.string.mode_purchased)).append(newLine);

										ArrayList<PurchaseInfo> purchaseInfoList = dbHelper.getPurchaseInfos();
										for (int i = 0; i < purchaseInfoList.size(); i++) {
											PurchaseInfo purchaseInfo = purchaseInfoList.get(i);

											messageStrings.append(PurchaseInfo.formatDate(purchaseInfo.startDate)).append("～").append(PurchaseInfo.formatDate(purchaseInfo.endDate)).append(newLine);

											messageStrings.append("【").append(getResources().getString(R.string.mail_orderid)).append("】");
											messageStrings.append(": ").append(purchaseInfo.orderId).append(newLine);
										}
									} else {
										messageStrings.append(getResources().getString(R.string.mode_free)).append(newLine);
									}

									messageStrings.append(newLine);

									intent.putExtra(Intent.EXTRA_TEXT, messageStrings.toString());

									startActivity(intent);
								}

									break;

								case 990:
									// アプリ終了
									showExitConfirm(this);
									
									break;

								default: // 不明なメッセージ
									break;
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * 再起動時
	 */
	@Override
	public final void onRestart() {
		super.onRestart();
		
		restarted = true;
		
		// 自動復元
		long oldTimeStamp = System.currentTimeMillis() - lastStopTime;
		AppSettings is = purchaseInfo;
		boolean reStart = false;
		
		// With no purchaseInfo the 60000 ms threshold is computed, but restorePurchases still runs
		// only when purchaseInfo is set.
		if(is == null) {
			if(oldTimeStamp > 60000L) { // 1分
				reStart = true;
			}
		} else {
			// restoreIntervalMs from purchaseInfo sets how long the app must have been away before
			// purchases are restored on return.
			if(oldTimeStamp > is.restoreIntervalMs) {
				reStart = true;
			}
		}

		if(reStart) {
			if(is != null) {
				
				restorePurchases();
			}
		}
	}
	
	/**
	 * アプリ再開時
	 */
	@Override
	public final void onResume() {
		super.onResume();
	}
	
	/**
	 * アプリ開始時
	 */
	@Override
	public final void onStart() {
		super.onStart();
	}
	
	/**
	 * アプリ停止時
	 */
	@Override
	public final void onStop() {
		// stopState 1 makes a pending account pick ask whether to quit. restarted is cleared here
		// and set again in onRestart, so a restore started from onRestart sees true.
		stopState = 1;
		restarted = false;
		super.onStop();
	}

	/**
	 * ダイアログの表示
	 * 
	 * @param context コンテキスト
	 * @param title タイトル
	 * @param message メッセージ
	 * @param ok OKボタン
	 */
	public static void showDialog(Context context, String title, String message, String ok) {

		// Static and needs only a Context, so showErrorMessage and restorePurchases can call it.
		// The dialog cannot be cancelled; keys go to BackKeyListener and OK to
		// DialogNoopClickListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setOnKeyListener(new BackKeyListener());
		builder.setCancelable(false);
		builder.setTitle(title);  // ダイアログのタイトル
		builder.setIcon(android.R.drawable.ic_menu_info_details);
		builder.setMessage(message);  // ダイアログのメッセージ

		builder.setPositiveButton(ok, new DialogNoopClickListener());
		
		builder.create();
		builder.show();
	}
	
	/**
	 * 現在のページをリロード
	 */
	public final void reloadPage(WebView webView) {


		// A WebView with nothing loaded returns null, and then nothing is reloaded.
		String pageURL = webView.getUrl();
		if(pageURL == null) {
			return;
		}

		// The user agent is set again before reload, so the reload sends the same user agent
		// loadPageUrl would choose for this URL.
		if(isUnderBase(pageURL, getResources().getString(R.string.home_domain))) {
			webView.getSettings().setUserAgentString(userAgent + userAgentSuffix);
		} else {
			webView.getSettings().setUserAgentString(userAgent);
		}
		
		webView.reload();
	}
	
	/**
	 * アプリ終了ダイアログの表示
	 * 
	 * @param context コンテキスト
	 */
	public final void showExitConfirm(Context context) {

		// EndDialogKeyListener swallows Back and Search, the dialog cannot be cancelled, Yes
		// finishes the activity, and No only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setOnKeyListener(new EndDialogKeyListener());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_title_end);  // ダイアログのタイトル
		builder.setIcon(android.R.drawable.ic_menu_info_details);
		builder.setMessage(context.getResources().getString(R.string.dialog_message_end));  // ダイアログのメッセージ

		builder.setPositiveButton(context.getResources().getString(R.string.dialog_yes_end), new DialogInterface.OnClickListener() {  // OK
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// 終了処理を行う
				finish();
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.dialog_no_end), new NoOpClickListener());

		builder.create();
		builder.show();

	}

	/**
	 * 新しい引数でのActivityの開始
	 */
	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Applies the same scheme rewriting as restorePurchases to the new intent's data, then
		// loads it through loadPageUrl, which applies the membership routing or hands other
		// domains to an external app.
		if (intent != null && intent.getData() != null) {
			String url = intent.getData().toString();
			
			if(url.startsWith(getResources().getString(R.string.app_scheme) + "://")) {

				// カスタムスキーマでHTTPSに文字列置換
				url = url.replace(getResources().getString(R.string.app_scheme) + "://", "https://");

				if(!isUnderBase(url, getResources().getString(R.string.home_domain))) {

					// 別ドメインの場合ドメインを置換
					url = url.replace("https://", getResources().getString(R.string.home_domain) + "/");
				}
			}

			loadPageUrl(webView, url);

			webView.requestFocus(View.FOCUS_DOWN);
		}
	}
}
