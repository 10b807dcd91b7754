/*
 * Registers the activity's push registration id with the server on AsyncTask's background thread.
 * When that succeeds, it records the id in the activity's dbHelper along with versionCode and the
 * endDate given to the constructor. A failure is signalled by a marker string returned from
 * doInBackground, which onPostExecute turns into an error dialog on the UI thread.
 */
package jp.co.torvavel.hanshinvdaily;

import android.os.AsyncTask;

import web.WebSyncClient;

/**
 * プッシュ通知オプション設定処理
 *
 */
public final class PushSettingTask extends AsyncTask<Void, Void, String> {

    public final HvdActivity activity;

    public final WebSyncClient client;

    public final String endDate;

    // コンストラクタ
    public PushSettingTask(HvdActivity activity, WebSyncClient client, String endDate){
        this.activity = activity;
        this.client = client;
        this.endDate = endDate;
    }

    @Override
    public final String doInBackground(Void... params) {

        // Any nonzero result from registerPush counts as failure and skips both database updates.
        if (this.client.registerPush(activity.registrationId) != 0)
            return "Push_Option_Error";

        // プッシュ通知オプション設定が成功した場合
        activity.dbHelper.keepOldRegId(activity.registrationId);
        // keepOldRegId is called before updateRegId with the same id; keep that order when
        // changing either call.
        activity.dbHelper.updateRegId(activity.registrationId, activity.versionCode, endDate);

        // null is the success result, for which onPostExecute does nothing.
        return null;
    }

    /**
     * The == check compares references; it works only because both sides are the same interned
     * string literal, and a string built at runtime would not match.
     */
    @Override
    public final void onPostExecute(String result) {

        // プッシュ通知オプション設定が失敗した場合
        if (result == "Push_Option_Error") {
            // エラーダイアログを表示
            HvdActivity.showDialog(this.activity,
                    this.activity.getResources().getString(R.string.dialog_title_pushseterror),
                    this.activity.getResources().getString(R.string.dialog_message_pushseterror),
                    this.activity.getResources().getString(R.string.dialog_ok_pushseterror));
        }
    }
}
