/*
 * Talks to a web server over HTTP POST and, separately, orders the nodes of a dependency graph.
 * Each network method opens a connection with timeouts read from integer resources, writes a
 * Shift_JIS form body, skips blank leading lines of the reply and judges the first non-empty line.
 * These methods cast mContext to Context and so need the Context constructor. syncPurchases and
 * registerPush also build a fresh v_2 from that context, keep it in mPurchaseSys and use it around
 * the exchange. dfs instead needs the no-argument constructor, which puts a SimpleArrayMap in
 * mGraph.
 */
package web;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import app.pool.ObjectPool;

import com.android.billingclient.api.v_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import jp.co.torvavel.hanshinvdaily.AppSettings;
import jp.co.torvavel.hanshinvdaily.PushItem;
import jp.co.torvavel.hanshinvdaily.R;

public final class WebSyncClient {

    /**
     * The fields are typed Object or Serializable because their contents depend on the constructor
     * used; each method casts them to the type it expects.
     */
    public Object mContext;
    public Object mGraph;
    public Object mPurchaseSys;
    public Serializable mGoogleID;

    // 依存グラフ用
    public WebSyncClient() {
        mContext = new ObjectPool<>(10);
        mGraph = new SimpleArrayMap<>();
        mPurchaseSys = new ArrayList<>();
        mGoogleID = new HashSet<>();
    }

    /**
     * The methods that use mPurchaseSys or mGoogleID assign them first, so the empty string and
     * null set here are only placeholders until then.
     */
    public WebSyncClient(Context context){
        mGraph = "";
        mPurchaseSys = null;
        mGoogleID = "";
        mContext = context;
    }

    /**
     * POSTでデータを送信する
     * 応答がfin_cd=OKなら0、それ以外の応答なら1、通信エラーなら2を返す
     */
    public final int sendPostData(String urlString, String postData) {
        HttpURLConnection con = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it also
            // ends in the return of 2.
            final URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();

            //接続に使う時原のプロパティを設定する
            con.setReadTimeout(((Context) mContext).getResources().getInteger(R.integer.http_timeout));
            con.setConnectTimeout(((Context) mContext).getResources().getInteger(R.integer.socket_timeout));
            con.setRequestMethod("POST");

            //データを送信する（POST）
            con.setDoOutput(true);
            con.connect();
            // The body is written as Shift_JIS and must already be in key=value&... form, because
            // nothing here encodes it.
            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "SJIS");
            out.write(postData);
            out.flush();
            out.close();

            //データを受信する
            final int statusCode = con.getResponseCode();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            // Blank leading lines are skipped so that the first line with content is judged; an
            // empty or all-blank reply leaves line null and the method returns 1.
            do {
                line = reader.readLine();
            } while (line != null && line.equals(""));
            con.disconnect();
            // Both a 200 status and a reply starting with fin_cd=OK are required; for example, a
            // reply of fin_cd=NG gives 1.
            if (statusCode == 200 && line != null &&
                    line.startsWith("fin_cd=OK")) {
                return 0;
            }
            return 1;
        } catch (IOException e) {
            Log.e("WebDbSet", "HTTPConnectionError:" + e.getMessage());
            if (con != null) {
                con.disconnect();
            }
            return 2;
        }
    }

    /**
     * Webサーバや購入管理DBと同期を取る
     * 購入履歴をWebサーバから取得し購入DBを書き換えるなど
     */
    public final int syncPurchases(String urlString, String postData) {
        HttpURLConnection con = null;
        // Starts at 1, which is the value left when the server answers OK but sends no p7 value.
        int result = 1;
        try {
            final URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();

            //接続に使う時原のプロパティを設定する
            con.setReadTimeout(((Context) mContext).getResources().getInteger(R.integer.http_timeout));
            con.setConnectTimeout(((Context) mContext).getResources().getInteger(R.integer.socket_timeout));
            con.setRequestMethod("POST");

            //データを送信する（POST）
            con.setDoOutput(true);
            con.connect();
            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "SJIS");
            out.write(postData);
            out.flush();
            out.close();

            //データを受信する
            final int statusCode = con.getResponseCode();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            do {
                line = reader.readLine();
            } while (line != null && line.equals(""));
            con.disconnect();
            if (statusCode == 200 && line != null &&
                    line.startsWith("fin_cd=OK")) {
                // 1.購入DBインスタンス生成
                mPurchaseSys = new v_2((Context) mContext);
                try {
                    //戻り文字列の内容を判定する
                    final String[] tmpWebStr = line.split("&");
                    String[] tmp_text = null;
                    String tmp_google_id = "";
                    // Each array defaults to one empty element, so a missing list field still
                    // yields an array of length 1.
                    String[] tmp_package_code = new String[]{""};
                    String[] tmp_package_name = new String[]{""};
                    String[] tmp_package_initinfo = new String[]{""};
                    String[] tmp_package_note = new String[]{""};
                    String[] tmp_buydate = new String[]{""};
                    String[] tmp_enddate = new String[]{""};
                    //値を配列に格納する
                    for (String aTmpWebStr : tmpWebStr) {
                        tmp_text = aTmpWebStr.split("=");
                        // A field with no value, such as p13=, splits to a single element and is
                        // skipped, which keeps the default; for a value containing a second '=',
                        // only the text before it is kept.
                        if (tmp_text.length > 1) {
                            if ("p7".equals(tmp_text[0])) {
                                tmp_google_id = tmp_text[1];
                            } else if ("p13".equals(tmp_text[0])) {
                                tmp_package_code = tmp_text[1].split(",");
                            } else if ("p76".equals(tmp_text[0])) {
                                tmp_package_note = tmp_text[1].split(",");
                            } else if ("p77".equals(tmp_text[0])) {
                                tmp_package_name = tmp_text[1].split(",");
                            } else if ("p78".equals(tmp_text[0])) {
                                tmp_package_initinfo = tmp_text[1].split(",");
                            } else if ("p143".equals(tmp_text[0])) {
                                tmp_buydate = tmp_text[1].split(",");
                            } else if ("p144".equals(tmp_text[0])) {
                                tmp_enddate = tmp_text[1].split(",");
                            }
                        }
                    }

                    // An empty p7 runs e() and leaves result at 1; otherwise e() runs, each
                    // package row is written, and result becomes 0.
                    if (tmp_google_id == null || tmp_google_id.equals("")) {
                        ((v_2) mPurchaseSys).e();
                    } else {
                        // 2.サーバー応答値でDBを書き換え
                        ((v_2) mPurchaseSys).e();
                        // 2-1.Date変換
                        final DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                        long l_buydate = 0;
                        long l_enddate = 0;
                        // The loop length comes from p13, and the other arrays are read at the
                        // same index, so a shorter array throws and lands in the catch, giving 2.
                        // With p7 set but p13 missing, the single empty code meets an empty date,
                        // parse throws ParseException, and the result is also 2.
                        for (int i = 0; i < tmp_package_code.length; i++) {
                            // Dates are 14-digit yyyyMMddHHmmss strings, read in the device's
                            // default time zone and stored as epoch milliseconds.
                            l_buydate = formatter.parse(tmp_buydate[i]).getTime();
                            l_enddate = formatter.parse(tmp_enddate[i]).getTime();
                            ((v_2) mPurchaseSys).n(tmp_package_code[i], tmp_package_note[i], l_buydate, l_enddate,
                                    tmp_package_name[i], tmp_package_initinfo[i]);
                        }
                        result = 0;
                    }
                    // 3.終了処理
                    ((v_2) mPurchaseSys).d();
                } catch (Exception e) {
                    // 応答値の解析失敗
                    ((v_2) mPurchaseSys).d();
                    result = 2;
                }
            } else {
                // HTTP通信レスポンス異常
                result = 2;
            }
        } catch (IOException e) {
            Log.e("WebDbSet", "HTTPConnectionError:" + e.getMessage());
            if (con != null) {
                con.disconnect();
            }
            // An IOException, including one from a malformed URL, gives 3, which keeps it apart
            // from the 2 used for bad or unparseable replies.
            result = 3;
        }
        return result;
    }

    /**
     * Returns the server time in epoch milliseconds. It returns 1 when the reply is not OK or
     * cannot be parsed, and 2 on an IOException. The request body is always the fixed string
     * p1=999.
     */
    public final long fetchServerTime(String urlString) {
        final String POST_DATA = "p1=999";
        HttpURLConnection con = null;
        long result = 1;
        try {
            final URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();

            //接続に使う時原のプロパティを設定する
            con.setReadTimeout(((Context) mContext).getResources().getInteger(R.integer.http_timeout));
            con.setConnectTimeout(((Context) mContext).getResources().getInteger(R.integer.socket_timeout));
            con.setRequestMethod("POST");

            //データを送信する（POST）
            con.setDoOutput(true);
            con.connect();
            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "SJIS");
            out.write(POST_DATA);
            out.flush();
            out.close();

            //データを受信する
            final int statusCode = con.getResponseCode();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            do {
                line = reader.readLine();
            } while (line != null && line.equals(""));
            con.disconnect();
            if (statusCode == 200 && line != null &&
                    line.startsWith("fin_cd=OK")) {
                //戻り文字列の内容を判定する
                final String[] serverDateStr = line.split("&");
                if (serverDateStr.length < 2) {
                    return result;
                }
                final String[] timeStr = serverDateStr[1].split("=");
                if (timeStr.length < 2) {
                    return result;
                }
                final String strServerTime = timeStr[1];
                // Date変換
                final DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                try {
                    result = formatter.parse(strServerTime).getTime();
                } catch (ParseException e) {
                    Log.e("WebDbSet", "SystemDateParseError:" + strServerTime);
                    return result;
                }
            } else {
                // HTTP通信レスポンス異常
                return result;
            }
        } catch (IOException e) {
            Log.e("WebDbSet", "HTTPConnectionError:" + e.getMessage());
            if (con != null) {
                con.disconnect();
            }
            result = 2;
        }
        return result;
    }

    /**
     * 端末の紐づくPushItemを取得してWebサーバに送信する
     */
    public final int registerPush(String registrationId) {
        String postData = "";
        final StringBuffer dataBuf = new StringBuffer();

        // Google ID取得
        mPurchaseSys = new v_2((Context) mContext);
        // An empty push id skips the request entirely, and the method then returns 5.
        mGoogleID = ((v_2) mPurchaseSys).getPushId();
        if (((String) mGoogleID).length() == 0) {
            // GoogleID取得失敗
            ((v_2) mPurchaseSys).d();
        } else {
            // PushItem登録 dataBuf <- pushitem
            ArrayList<PushItem> pushitems = ((v_2) mPurchaseSys).getPushItems();

            // 有効期限取得
            final String sql = String.format("SELECT BUY_DATE FROM %s order by END_DATE desc;", "T_SETTLE");
            String buy = "";
            final Cursor cursor = ((SQLiteDatabase) ((v_2) mPurchaseSys).b).rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    buy = cursor.getString(0);
                    if (buy == null) {
                        buy = "";
                    }
                }
                cursor.close();
            }
            // Only the first eight characters of the stored purchase and end values are sent, as
            // purchase_day and limit_day.
            final String buydate = buy.substring(0, 8);

            final String validdate = ((v_2) mPurchaseSys).getLastEndDate();
            final String valiexpdate = validdate.substring(0, 8);

            // Builds google_id=<id>&reg_id=<registrationId>&purchase_day=<8 chars>&limit_day=<8
            // chars>, then the loop below adds one &select<number>=<onOff> pair per push item, in
            // list order.
            dataBuf.append("google_id=").append(
                    (String) mGoogleID).append("&reg_id=").append(registrationId).append(
                    "&purchase_day=").append(buydate).append("&limit_day=").append(
                    valiexpdate);

            if (pushitems != null) {
                for (int i = 0; i < pushitems.size(); i++) {
                    final PushItem item = pushitems.get(i);
                    dataBuf.append("&select").append(
                            item.number).append("=").append(item.onOff);
                }
            }
            ((v_2) mPurchaseSys).d();
            // Only spaces are percent-encoded here; every other character goes into the Shift_JIS
            // body unchanged.
            postData = dataBuf.toString().replace(" ","%20");
        }

        // On each attempt, a reply of exactly 1 gives 0 and returns at once. Any other reply gives
        // 1, which is remapped to 3, and an IOException gives 2, which is remapped to 4. The last
        // attempt's value is returned, so a final attempt that times out yields 4.
        long result = 0;
        if (postData.length() > 0) {
            // The retry count and the URL are read again from resources on each pass; if the count
            // is zero, the loop body never runs and 0 is returned.
            for (int i = 0; i < ((Context) mContext).getResources().getInteger(R.integer.http_retry); i++) {
                final String url = ((Context) mContext).getResources().getString(R.string.home_domain)
                        + ((Context) mContext).getResources().getString(R.string.push_regist_url);
                HttpURLConnection con = null;
                try {
                    final URL httpurl = new URL(url);
                    con = (HttpURLConnection) httpurl.openConnection();

                    //接続に使う時原のプロパティを設定する
                    con.setReadTimeout(((Context) mContext).getResources().getInteger(R.integer.http_timeout));
                    con.setConnectTimeout(((Context) mContext).getResources().getInteger(R.integer.socket_timeout));
                    con.setRequestMethod("POST");

                    //データを送信する（POST）
                    con.setDoOutput(true);
                    // This is the only request in the class that sends a User-Agent header, and
                    // its value comes from AppSettings.instance.
                    con.setRequestProperty("User-Agent", AppSettings.instance.userAgentSuffix);
                    con.connect();
                    final OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "SJIS");
                    out.write(postData);
                    out.flush();
                    out.close();

                    //データを受信する
                    final int statusCode = con.getResponseCode();

                    final BufferedReader reader = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String line = null;
                    do {
                        line = reader.readLine();
                    } while (line != null && line.equals(""));
                    con.disconnect();
                    // Success here needs the first non-empty line to equal 1 exactly, rather than
                    // to start with fin_cd=OK as in the other methods.
                    if (statusCode == 200 && line != null &&
                            line.equals("1")) {
                        // 戻り値にて始めて成功判定
                        result = 0;
                    } else {
                        // 失敗
                        result = 1;
                    }
                } catch (IOException e) {
                    Log.e("WebDbSet", "HTTPConnectionError:" + e.getMessage());
                    if (con != null) {
                        con.disconnect();
                    }
                    result = 2;
                }
                // A remapped 3 or 4 matters only after the last attempt, because each new attempt
                // overwrites result.
                if (result == 0) {
                    return 0;
                } else if (result == 1) {
                    result = 3;
                } else if (result == 2) {
                    result = 4;
                }
            }
        } else {
            // 送信パラメータなし（Google ID未取得）
            result = 5;
        }
        return (int) result;
    }

    /**
     * 依存グラフを深さ優先でたどり、依存先から順にresultへ追加する
     */
    public final void dfs(Object node, ArrayList result, HashSet tmpMarked) {
        // Nodes already in result are finished and are not revisited, so a shared dependency is
        // added only once.
        if (result.contains(node)) {
            // 処理済み
            return;
        }
        // tmpMarked holds the nodes on the current recursion path, so meeting one of them again
        // means a cycle; for example, A→B→A throws on the second visit to A.
        if (tmpMarked.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        tmpMarked.add(node);
        // mGraph must map each node to an ArrayList of the nodes it depends on; a node with no
        // entry is treated as a leaf.
        final ArrayList edges = (ArrayList) ((SimpleArrayMap) mGraph).get(node);
        if (edges != null) {
            final int size = edges.size();
            for (int i = 0; i < size; i++) {
                dfs(edges.get(i), result, tmpMarked);
            }
        }
        // A node is removed from the path and appended only after all its dependencies, so with
        // A→[B] and B→[C], calling dfs(A) leaves result as [C, B, A].
        tmpMarked.remove(node);
        result.add(node);
    }

}
