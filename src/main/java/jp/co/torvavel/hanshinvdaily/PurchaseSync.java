/*
 * Reconciles Play Billing purchases with the app's records. syncPurchases turns each Purchase's
 * JSON into a PurchaseRecord. For every purchased record whose product id appears in
 * AppSettings.instance.productInfos, it fetches the server time and computes a month-based expiry.
 * It then posts the record through synchronizeCharge and, when no row with the same order id and
 * state exists, inserts it into the local T_SETTLE table. The shared
 * AppSettings.instance.memberStatus becomes "1" when a matched record gets a usable server time,
 * and "0" when no record matches. offsetHours is read from AppSettings only once, in the
 * constructor.
 */
package jp.co.torvavel.hanshinvdaily;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.v_2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

import web.WebSyncClient;

public final class PurchaseSync{

    // コンテキスト
    public Context context = null;

    /**
     * 国内時間補正値
     */
    public int offsetHours = 0;

    // 課金情報DBヘルパー
    public v_2 billingHelper = null;

    // APIを利用しての購入情報保持クラス
    public PurchaseRecord currentPurchase = null;

    /**
     * Constructor
     */
    public PurchaseSync(HvdActivity HvdActivity){
        // The activity is the Context for resource lookups, WebSyncClient and the billing DB
        // helper; addHour is copied here, so later changes to it do not reach this instance.
        this.context = HvdActivity;

        // 補正値を保持
        offsetHours = AppSettings.instance.addHour;
    }

    /**
     * 購入情報をサーバおよび課金情報DBへ同期する
     *
     * @param purchasesByQueryData 購入情報一覧
     */
    public final void syncPurchases(List<Purchase> purchasesByQueryData) {

        ArrayList<PurchaseRecord> purchasedInfos = null;

        String productId = "";
        String orderId = "";
        long purchaseTime = 0;
        String token = "";
        String purchaseState = "";
        String developerPayload = "";

        // 各プロパティを初期化
        purchasedInfos = new ArrayList<>();

        // 購入情報の取得
        for (int l = 0; l < purchasesByQueryData.size(); l++) {
            // currentPurchase is replaced on each pass, and after the loop it refers to the last
            // purchase converted.
            currentPurchase = new PurchaseRecord();

            // 購入情報を一覧から取り出す
            Purchase purchase = purchasesByQueryData.get(l);
            // 商品毎の一意のコード
            orderId = purchase.c.optString("orderId");
            currentPurchase.orderId = orderId;

            // 商品IDの一覧を取得
            List<String> productIds = new ArrayList<>();
            // An array under productIds takes precedence over a single productId; a null or empty
            // array, or neither key, leaves the list empty and the get(0) below throws
            // IndexOutOfBoundsException.
            if (purchase.c.has("productIds")) {
                JSONArray jProductIds = purchase.c.optJSONArray("productIds");
                if (jProductIds != null) {
                    for (int i = 0; i < jProductIds.length(); i++) {
                        productIds.add(jProductIds.optString(i));
                    }
                }
            } else if (purchase.c.has("productId")) {
                productIds.add(purchase.c.optString("productId"));
            }
            // 先頭の商品IDを使用する
            productId = productIds.get(0);
            // Only the first product id is kept, so a purchase covering several products is
            // matched by its first one alone.
            currentPurchase.productId = productId;

            // 購入日時(ミリ秒)
            purchaseTime = purchase.c.optLong("purchaseTime");
            // optLong yields 0 when purchaseTime is absent, and that 0 is then used as the
            // purchase time in the expiry math.
            currentPurchase.purchaseTime = purchaseTime;

            // 購入状態取得(JSON上の4は保留中)
            int purchaseStateConst = purchase.c.optInt("purchaseState", Purchase.PurchaseState.PURCHASED);
            // 購入状態 購入済み：1 保留中：2
            purchaseState = Integer.toString(purchaseStateConst != 4 ? 1 : 2);
            // A missing purchaseState defaults to PURCHASED and so maps to "1"; because the
            // billing library's PURCHASED constant is 1, only "1" records can pass the purchased
            // check below.
            currentPurchase.purchaseState = purchaseState;

            // 購入トークン取得(tokenが無い場合はpurchaseToken項目を取得)
            token = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
            currentPurchase.token = token;

            // ペイロード取得
            developerPayload = purchase.c.optString("developerPayload");
            currentPurchase.developerPayload = developerPayload;

            purchasedInfos.add(currentPurchase);
        }

        // 購入情報が取得できない場合は処理を終了
        if (purchasedInfos.size() == 0) {return;}

        // 商品一覧と比較し、一致した購入情報を同期する
        if (purchasedInfos.size() != 0) {

            // 購入商品一覧の取得
            final ArrayList<ProductInfo> productInfos  = AppSettings.instance.productInfos;

            // 商品毎の継続課金有効期限
            long expiryTime = 0;

            // 比較用フラグ
            boolean existFlg = false;

            // 商品一覧と一致した購入情報の件数
            int matchCount = 0;

            // 商品毎の継続課金金額(一覧に含まれる場合)
            int price = 0;

            // 同期結果
            int sync = 0;

            // サーバ基準での現在日時
            Calendar gCal = Calendar.getInstance(TimeZone.getTimeZone("GMT-0"));

            // For each record, the inner loop finds the first product entry with the same id;
            // existFlg, set there and reset at the bottom, gates the server work, and price keeps
            // that entry's price.
            for (int i = 0; i < purchasedInfos.size(); i++) {

                // 商品一覧に含まれるか確認
                for (int j = 0; j < productInfos.size(); j++) {

                    // 商品一覧と一致し、購入済みの状態時のみ
                    if (productInfos.get(j).productId.equals(purchasedInfos.get(i).productId)
                            && purchasedInfos.get(i).purchaseState.equals(Integer.toString(Purchase.PurchaseState.PURCHASED))) {
                        existFlg = true;

                        // 価格情報を保持
                        price = productInfos.get(j).price;
                        // matchCount counts matching purchased records, not distinct products, and
                        // only its zero case is used after the loop.
                        matchCount++;
                        break;
                    }
                }
                // 一致したproductIdがある場合のみ処理を行う
                if (existFlg) {

                    // 1. サーバからシステム日時を取得(3未満の場合は再試行)
                    WebSyncClient webSync = new WebSyncClient(context);
                    long serverTime = 0;
                    // The main domain is tried up to http_retry times, stopping at the first value
                    // of 3 or more; if http_retry is 0 the loop never runs and serverTime stays 0.
                    for (int rt = 0; rt < context.getResources().getInteger(R.integer.http_retry); rt++) {
                        serverTime = webSync.fetchServerTime(context.getResources().getString(R.string.default_domain) + context.getResources().getString(R.string.systemdate_url));
                        if (serverTime >= 3) {
                            break;
                        }
                    }
                    // 1 and 2 are treated as failure codes. 1 becomes code 3 at once, while 2 gets
                    // one try on the sub domain, whose 1 or 2 become 3 or 4. Values above 5 are
                    // used as epoch milliseconds, and anything else, such as 0 or 5, ends up as
                    // code 2.
                    if (serverTime == 1) {
                        serverTime = 3;
                    } else if (serverTime == 2) {
                        // Subドメインで再取得
                        serverTime = webSync.fetchServerTime(context.getResources().getString(R.string.sub_domain) + context.getResources().getString(R.string.systemdate_url));
                        if (serverTime == 1) {
                            serverTime = 3;
                        } else if (serverTime == 2) {
                            serverTime = 4;
                        }
                    }

                    // システム日時が取得できた場合のみ
                    if (serverTime > 5) {

                        // サーバ基準での現在日時情報を設定
                        gCal.setTimeInMillis(serverTime);

                        // 2. 継続課金ユーザとして延長処理にて利用する開始・有効期限日時の初期値を編集する
                        // a. 購入日時を取得
                        expiryTime = 0;
                        // calStart begins at the purchase time, but after one month is added it
                        // holds the first expiry, in GMT; Calendar clamps the day of month when
                        // the next month is shorter.
                        Calendar calStart = Calendar.getInstance(TimeZone.getTimeZone("GMT-0"));
                        calStart.setTimeInMillis(purchasedInfos.get(i).purchaseTime);

                        // b. 購入日時の1ヶ月後の日付を有効期限とする(購入有効期限の設定)
                        calStart.add(Calendar.MONTH, 1);

                        // 3.現在の日時が有効期限より過去日時か確認
                        Calendar calExpiry = Calendar.getInstance(TimeZone.getTimeZone("GMT-0"));

                        // 購入日+有効期限1か月(補正済み)をキーとする
                        calExpiry.setTimeInMillis(calStart.getTimeInMillis());
                        // offsetHours shifts every expiry key: a positive value delays expiry by
                        // that many hours, and a negative one brings it forward.
                        calExpiry.add(Calendar.HOUR, offsetHours);

                        // 現在日時が有効期限を過ぎている場合は、現在日時を超えるまで月単位で延長する
                        if (gCal.after(calExpiry)) {

                            int month = 0;
                            // 購入日時からの経過月数を30日単位で概算
                            month = (int) ((serverTime - purchasedInfos.get(i).purchaseTime) / Long.parseLong("2592000000"));
                            // Fewer than 30 elapsed days gives 0, which can happen here through a
                            // short month or a negative offset; it is raised to 1, so the first
                            // candidate is one month beyond the first expiry.
                            if (month <= 0) {
                                month = 1;
                            }

                            boolean roopFlg = true;
                            // 延長ループ
                            while (roopFlg) {
                                // 購入日+有効期限1か月に月数を加算したものをキーとする
                                calExpiry = Calendar.getInstance(TimeZone.getTimeZone("GMT-0"));
                                calExpiry.setTimeInMillis(calStart.getTimeInMillis());
                                calExpiry.add(Calendar.MONTH, month);

                                // 補正される時刻分は延長する
                                calExpiry.add(Calendar.HOUR, offsetHours);

                                // Each pass adds one month until the key is at or after the server
                                // time; after is strict, so an exact match also stops the loop.
                                if (gCal.after(calExpiry)) {
                                    month = month + 1;
                                } else {
                                    roopFlg = false;
                                }
                            } // 延長ループ終わり

                            // 有効期限取得
                            expiryTime = calExpiry.getTimeInMillis();
                        } else {
                            // Not yet expired: the first expiry plus offset is used as is.
                            expiryTime = calExpiry.getTimeInMillis();
                        }

                        // ユーザステータスを継続課金ユーザに変更
                        AppSettings.instance.memberStatus = "1";

                        // 4. 購入済みの場合、購入情報をサーバへ同期する

                        // 対象項目
                        String state = purchasedInfos.get(i).purchaseState;
                        String itemId =  purchasedInfos.get(i).productId;
                        String paymentamount = Integer.toString(price);
                        String orderCode =  purchasedInfos.get(i).orderId;
                        Long startDate = purchasedInfos.get(i).purchaseTime;
                        String copy_str = purchasedInfos.get(i).developerPayload;

                        String purchaseToken = purchasedInfos.get(i).token;

                        if (state.equals(Integer.toString(Purchase.PurchaseState.PURCHASED))) {
                            if (paymentamount == null || paymentamount.equals("")) {
                                // 一致したproductIdの価格を使用(無い場合は0)
                                ArrayList<ProductInfo> productInfos2 = AppSettings.instance.productInfos;
                                paymentamount = "0";
                                for (int j = 0; j < productInfos2.size(); j++) {
                                    if (productInfos2.get(j).productId.equals(itemId)) {
                                        paymentamount = String.valueOf(productInfos2.get(j).price);
                                        break;
                                    }
                                }
                            }

                            // 同期用レコード
                            PurchaseRecord dataUpd = new PurchaseRecord();
                            // 購入・有効期限日時を「yyyyMMdd HHmmss」形式に変換する
                            DateFormat dataformat2 = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
                            // SimpleDateFormat uses the device's default time zone here, so these
                            // strings can differ from the GMT calendars used to compute the times;
                            // each comes out as eight digits, a space and six digits.
                            Date date3 = new Date(startDate);
                            Date date4 = new Date(expiryTime);
                            String strPurStart = dataformat2.format(date3);
                            String strPurEnd = dataformat2.format(date4);

                            dataUpd.orderId = orderCode;
                            dataUpd.productId = itemId;
                            // The server record is always sent with purchaseState "0", whatever
                            // the record's own state is.
                            dataUpd.purchaseState = "0";
                            dataUpd.purchaseDate = strPurStart;
                            dataUpd.expiryDate = strPurEnd;
                            dataUpd.token = purchaseToken;

                            dataUpd.price = paymentamount;

                            // sync becomes 0 on success, or 3 or 4 when both domains fail,
                            // following synchronizeCharge's codes.
                            sync = synchronizeCharge(webSync, dataUpd);
                        } else {
                            sync = 1;
                        }

                        // 課金情報の初期化・取得
                        billingHelper = new v_2(context);
                        billingHelper.e();

                        // 登録済み課金情報の件数を取得
                        String settleCountSql = String.format("SELECT COUNT(*) FROM %s WHERE ORDER_ID = ? AND PURCHASE_STATE = ?;", "T_SETTLE");
                        // The count matches the record's own state ("1" here), not the "0" sent to
                        // the server; field b is cast to SQLiteDatabase for the raw query.
                        Cursor cursor = ((SQLiteDatabase) billingHelper.b).rawQuery(settleCountSql,
                                new String[]{purchasedInfos.get(i).orderId, purchasedInfos.get(i).purchaseState});
                        int isExistFromT_Settle;
                        if (cursor != null) {
                            // An empty result counts as zero existing rows.
                            isExistFromT_Settle = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                            cursor.close();
                        } else {
                            isExistFromT_Settle = 0;
                        }
                        // Inserting only when the count is zero keeps repeated syncs of the same
                        // order and state from adding duplicate rows; orderId fills both of the
                        // first two arguments.
                        if (isExistFromT_Settle == 0) {
                            // 未登録の課金情報であればT_SETTLEに追加
                            billingHelper.n(purchasedInfos.get(i).orderId, purchasedInfos.get(i).orderId, purchasedInfos.get(i).purchaseTime, expiryTime, purchasedInfos.get(i).purchaseState, purchasedInfos.get(i).token);
                        }

                        // 課金情報の破棄
                        billingHelper.d();
                    } else if (serverTime == 3) {
                        // Server-time failure codes 3 and 4 pass straight into sync.
                        sync = 3;
                    } else if (serverTime == 4) {
                        sync = 4;
                    } else {
                        // Any other value, such as 0 after no attempts, is reported as 2.
                        sync = 2;
                    }
                }

                // sync is declared outside the loop and never reset, so a record that did not
                // match repeats the previous record's code here.
                if (sync > 1) {
                    Log.e("DbSet", "システム日付取得 or 新課金サーバ連携処理  エラー発生！！" + sync);
                }

                // フラグをリセット
                existFlg = false;
            }

            // Reached only when no purchased record matched a product: e() and d() are called once
            // on a new helper, and the shared member status drops to "0". An empty purchase list
            // returns earlier and leaves the status unchanged.
            if(matchCount <= 0) {
                // 課金情報の初期化・取得
                billingHelper = new v_2(context);
                billingHelper.e();

                // 課金情報の破棄
                billingHelper.d();
                AppSettings.instance.memberStatus = "0";
            }
        }
    }

    /**
     * 購入情報同期処理
     *
     * @param  webSync 通信用インスタンス
     * @param  dataUpd 同期用レコードデータ
     * @return 0:正常 3,4:通信エラー
     */
    private int synchronizeCharge(WebSyncClient webSync, PurchaseRecord dataUpd){

        // ret stays 0 unless the last main-domain result is 1 or 2.
        int ret = 0;

        // 課金情報DBが未生成の場合のみ生成し、使用後に破棄する
        boolean createdHelper;
        // A helper is created only when webSync has none, and only a helper created here has d()
        // called on it afterwards; one already set on webSync is left as it was.
        if (webSync.mPurchaseSys == null) {
            webSync.mPurchaseSys = new v_2(context);
            createdHelper = true;
        } else {
            createdHelper = false;
        }
        // f() is read into mGoogleID before the d() call below, and that value fills both p7 and
        // p8.
        webSync.mGoogleID = ((v_2) webSync.mPurchaseSys).f();

        // Both dates lose their space to become 14 digits; only spaces are escaped afterwards, so
        // every other character enters the body as it is.
        String paramquery = "p1=003" +
                "&p2="+ "サンプルアプリ" +
                "&p3="+ "50"+
                "&p4="+ "Google Wallet" +
                "&p5="+ "0" +
                "&p6="+ "PC" +
                "&p7="+ webSync.mGoogleID +
                "&p8="+ webSync.mGoogleID +
                dataUpd.orderId +
                "&p10="+ "1" +
                "&p11="+ dataUpd.price +
                "&p12="+ "継続課金" +
                "&p13="+ dataUpd.productId +
                "&p14="+ dataUpd.price +
                "&p15="+ "1" +
                "&p17="+ dataUpd.purchaseDate.replace(" ", "") +
                "&p18="+ "" +
                "&p23="+ dataUpd.purchaseState +
                "&p76="+  dataUpd.orderId +
                "&p78="+ dataUpd.token +
                "&p141="+ dataUpd.purchaseDate.replace(" ", "") +
                "&p142="+ dataUpd.expiryDate.replace(" ", "");

        if (createdHelper) {
            ((v_2) webSync.mPurchaseSys).d();
        }

        // 空白をエンコード
        paramquery = paramquery.replace(" ", "%20");

        if (!paramquery.equals("")) {
            // 戻り値 0:正常 1,2:接続エラー
            int result = 0;
            // The main domain is posted to up to http_retry times, stopping at the first 0.
            for (int rt = 0; rt < context.getResources().getInteger(R.integer.http_retry); rt++) {
                result = webSync.sendPostData(context.getResources().getString(R.string.default_domain) + context.getResources().getString(R.string.purchase_synchonize_url), paramquery);
                if (result == 0) {
                    break;
                }
            }
            // A last main result of 1 maps to 3; a 2 gets one post to the sub domain, whose 1 or 2
            // map to 3 or 4 and whose other values leave 0.
            if (result == 1) {
                ret = 3;
            } else if (result == 2) {
                // Subドメインで再送信
                int subResult = webSync.sendPostData(context.getResources().getString(R.string.sub_domain) + context.getResources().getString(R.string.purchase_synchonize_url), paramquery);
                if (subResult == 1) {
                    ret = 3;
                } else if (subResult == 2) {
                    ret = 4;
                }
            }
        }

        return ret;
    }
}
