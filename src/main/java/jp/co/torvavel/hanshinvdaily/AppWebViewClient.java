/*
 * Routes navigation inside the app's WebView by membership status and URL.
 * shouldOverrideUrlLoading rewrites home, free-home and other own-domain URLs according to
 * AppSettings.instance.memberStatus, picks a User-Agent for own-domain and board-domain pages, and
 * hands every other URL to an external app. The page start and finish callbacks toggle the
 * activity's title, progress spinner and toolbar button. onPageFinished wipes history, cache and
 * form data after a purchase completes, or when the activity's expiredNotified flag is set, and
 * then lowers that flag.
 */
package jp.co.torvavel.hanshinvdaily;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class AppWebViewClient extends WebViewClient
{
	public Activity activity = null;
	public String TAG = "WebViewClientSub";
	public AppWebViewClient(HvdActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		// Any load error replaces the page with the bundled error page.
		view.loadUrl( "file:///android_asset/error.html" );
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url)
	{
		// JavaScriptを有効化
		WebSettings webSet = webView.getSettings();
		// JavaScript is switched on each time a navigation is intercepted.
		webSet.setJavaScriptEnabled(true);

		// The constructor only accepts HvdActivity, so this test fails only if the public activity
		// field was later set to null or to another activity; returning false then lets the
		// WebView load the URL itself.
		if(this.activity instanceof HvdActivity) {
			HvdActivity hvdActivity = (HvdActivity) this.activity;
			AppSettings appSettings = AppSettings.instance;

			String nextUrl;
			String memberStatus = appSettings.memberStatus;

			// Membership is the string "1", and anything else, including the default "-1", means
			// non-member. For example, a non-member opening the home URL, or the bare home domain
			// with or without a trailing slash, gets home_free_url instead, while a member opening
			// home_free_url is sent to home_url.
			if (url.equals(hvdActivity.getResources().getString(R.string.home_url)) ||
					url.equals(hvdActivity.getResources().getString(R.string.home_domain)) ||
					url.equals(hvdActivity.getResources().getString(R.string.home_domain) + "/")) {
				if (!memberStatus.equals("1")) {
					nextUrl = hvdActivity.getResources().getString(R.string.home_free_url);
				} else {
					nextUrl = url;
				}
			} else if (url.equals(hvdActivity.getResources().getString(R.string.home_free_url))) {
				if (memberStatus.equals("1")) {
					nextUrl = hvdActivity.getResources().getString(R.string.home_url);
				} else {
					nextUrl = url;
				}
			} else if (url.startsWith(hvdActivity.getResources().getString(R.string.home_domain))) {
				// Other own-domain pages open for members, or for anyone when the URL contains
				// "_free"; otherwise non-members land on the purchase attention page under the
				// home domain.
				if (url.contains("_free") || memberStatus.equals("1")) {
					nextUrl = url;
				} else {
					nextUrl = hvdActivity.getResources().getString(R.string.home_domain) + hvdActivity.getResources().getString(R.string.purchase_attention_url);
				}
			} else {
				nextUrl = url;
			}

			// 自ドメインではアプリ用のUser-Agentを付加する
			if (url.startsWith(hvdActivity.getResources().getString(R.string.home_domain))) {
				webSet.setUserAgentString(hvdActivity.userAgent + hvdActivity.userAgentSuffix);
				webView.loadUrl(nextUrl);
			} else if (url.startsWith(hvdActivity.getResources().getString(R.string.board_domain))) {
				webSet.setUserAgentString(hvdActivity.userAgent);
				webView.loadUrl(nextUrl);
			} else {
				// その他のURLは外部ブラウザで表示
				Uri uri = Uri.parse(url);
				// Anything outside the two domains is opened with ACTION_VIEW, so the WebView
				// keeps showing its current page.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					hvdActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No installed app handles the link; the current page stays.
					Log.e(TAG, "shouldOverrideUrlLoading:" + e);
				}
			}

			// True tells the WebView the navigation was handled here, since loadUrl or the
			// external intent has already taken care of it.
			return true;
		}

		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		if(activity instanceof HvdActivity) {
			HvdActivity hvdActivity = (HvdActivity) this.activity;
			// The toolbar button is hidden while any page loads, and onPageFinished shows it again
			// only for live pages.
			hvdActivity.toolbarButton.setVisibility(View.INVISIBLE);
		}

		super.onPageStarted(view, url, favicon);
		this.activity.setTitle(R.string.loading);
		this.activity.setProgressBarIndeterminateVisibility(true);

	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);

		Boolean paymentReset = false;
		if(this.activity instanceof HvdActivity) {
			HvdActivity hvdActivity = (HvdActivity) this.activity;
			// The flag is captured up front so the reset branch below runs once for each time the
			// activity raises it.
			paymentReset = hvdActivity.expiredNotified;
			// Only URLs starting with home_domain followed by live_url show the toolbar button.
			if(url.startsWith(hvdActivity.getResources().getString(R.string.home_domain) + hvdActivity.getResources().getString(R.string.live_url)))
				hvdActivity.toolbarButton.setVisibility(View.VISIBLE);
			else
				hvdActivity.toolbarButton.setVisibility(View.INVISIBLE);
		}

		this.activity.setTitle(R.string.app_title);
		this.activity.setProgressBarIndeterminateVisibility(false);

		try {
			// getUrl can return null, which lands in the catch and is only logged. After the
			// purchase completion page, back history, cache and form data are cleared.
			if (view.getUrl().contains(this.activity.getResources().getString(R.string.home_domain) + this.activity.getResources().getString(R.string.purchase_complete_url))) {
				view.clearHistory();
				view.clearCache(true);
				view.clearFormData();
			} else if (paymentReset) {
				view.clearHistory();
				view.clearCache(true);
				view.clearFormData();
				if (this.activity instanceof HvdActivity) {
					HvdActivity hvdActivity = (HvdActivity) this.activity;
					hvdActivity.expiredNotified = false;
				}
			}
		}catch( Exception e2 )
		{
			Log.e(TAG, "onPageFinished:" + e2);
		}
	}
}
