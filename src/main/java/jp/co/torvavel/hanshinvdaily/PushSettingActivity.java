/*
 * Shows the push categories as a checkbox list. When the user presses Back, it writes each choice
 * to the PUSH_OPT table and registers the stored registration ID with the server. The items are
 * loaded in onCreate and edited in place by the checkbox listeners, so Back saves whatever the
 * list holds. The server call runs on an AsyncTask. On success it records the registration and
 * closes the screen; on failure the screen stays open behind a non-cancelable error dialog.
 * onDestroy cancels a task that is still pending.
 */
package jp.co.torvavel.hanshinvdaily;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import web.WebSyncClient;

public class PushSettingActivity extends Activity {

    /**
     * Created in onCreate and used by every handler, so those handlers assume onCreate has run.
     */
    public com.android.billingclient.api.v_2 billing = null;
    /**
     * The same list backs the adapter, so checkbox changes update these objects directly and Back
     * saves them.
     */
    public ArrayList<PushItem> items = null;
    /**
     * Non-null only while the server registration runs. It is cleared in onPostExecute and
     * cancelled in onDestroy.
     */
    public AsyncTask<Void, Void, Void> pendingTask = null;
    public String registrationId = null;
    /**
     * Written on the background thread and read in onPostExecute, where 0 means success.
     */
    public int errorCode = 0;

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setProgressBarVisibility(true);

            for (int i = 0; i < items.size(); i++) {
                final PushItem pushItem = items.get(i);
                final Date date = new Date(System.currentTimeMillis());
                // The timestamp has the form yyyyMMdd HHmmss: eight digits, a space and six
                // digits, with US locale digits.
                final String updateTime = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(date);
                ((SQLiteDatabase) billing.b).execSQL(
                        "UPDATE PUSH_OPT set ONNOFF_OPT=?, UPDATE_TIME=? WHERE ID=?;",
                        new Object[]{pushItem.onOff, updateTime, String.valueOf(pushItem.number)});
            }
            // The window progress scale runs to 10000. 6000 marks the local save as done, and
            // 10000 is set when the work ends on every path.
            setProgress(6000);
            registrationId = billing.getRegId();
            // With no registration ID, server registration is skipped and the screen closes straight
            // away.
            if (!registrationId.equals("")) {
                // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so cancelling
                // in onDestroy keeps a finished activity from being updated.
                pendingTask = (new AsyncTask<Void, Void, Void>() {

                    @Override
                    public Void doInBackground(Void[] params) {
                        // 通信
                        final WebSyncClient sync = new WebSyncClient(PushSettingActivity.this);
                        // The network call runs off the main thread, and its result code goes into
                        // the field for onPostExecute.
                        errorCode = sync.registerPush(registrationId);
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void param) {
                        pendingTask = null;
                        // プログレスバーの終了
                        setProgress(10000);
                        if (errorCode == 0) {
                            // On success, the registration ID is stored together with the app
                            // version code and the last end date.
                            String endDate = billing.getLastEndDate();
                            int versionCode;
                            try {
                                versionCode = getPackageManager()
                                        .getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
                            } catch (Exception e) {
                                Log.e("PushSettingActivity", "getVersionCode:" + e);
                                // -1 marks a version code that could not be read.
                                versionCode = -1;
                            }
                            billing.updateRegId(registrationId, versionCode, endDate);
                            finish();
                        } else {
                            final Resources res = getResources();
                            // ダイアログテキスト
                            final String title = res.getString(R.string.dialog_title_pushseterror);
                            final String message = res.getString(R.string.dialog_message_pushseterror);
                            final String ok = res.getString(R.string.dialog_ok_pushseterror);
                            // ダイアログ生成
                            final AlertDialog.Builder builder = new AlertDialog.Builder(PushSettingActivity.this);
                            builder.setOnKeyListener(new SearchBackKeyListener());
                            // Without finish on this path the activity stays open, so the user can
                            // press Back again to retry the save and registration.
                            builder.setCancelable(false);
                            builder.setTitle(title);
                            builder.setIcon(android.R.drawable.ic_menu_info_details);
                            builder.setMessage(message);
                            final DialogDismissListener listener = new DialogDismissListener();
                            builder.setPositiveButton(ok, listener);
                            builder.create();
                            builder.show();
                        }
                    }
                }).execute(new Void[]{null, null, null});
            } else {
                // プログレスバーの終了
                setProgress(10000);
                finish();
            }
            // Back is always consumed here. The activity finishes only on successful registration
            // or when there is no registration ID.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.pushsetting);
        billing = new com.android.billingclient.api.v_2(this);
        final ListView listView = findViewById(R.id.listView_pushopt);
        items = billing.getPushItems();
        final ListAdapter adapter = new PushOptionAdapter(this, items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        billing.d();
        if (null != pendingTask) {
            pendingTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Each row shows an item's name and a checkbox bound to that item's onOff flag.
     */
    public final class PushOptionAdapter extends ArrayAdapter<PushItem> {

        public PushOptionAdapter(final Context context, final ArrayList<PushItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final PushItem item = getItem(position);
            View v = convertView;
            // Recycled rows reuse convertView, and only new rows are inflated.
            if (null == v) {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.pushitem, null);
            }
            if (null != item) {
                final TextView info = v.findViewById(R.id.textView_infoname);
                final CheckBox onoff = v.findViewById(R.id.checkbox_pushonoff);
                // The listener reads the row index back from this tag.
                onoff.setTag(new Integer(position));
                // The listener is replaced before setChecked. The programmatic change then fires
                // this row's listener and writes back the value the item already holds, instead of
                // firing the listener left from the row the view showed before recycling.
                onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton checkboxView, final boolean isChk) {
                        final int position = (Integer) checkboxView.getTag();
                        items.get(position).onOff = (isChk) ? "1" : "0";
                    }
                });
                info.setText(item.name);
                onoff.setChecked(item.onOff.equals("1"));
            }
            return v;
        }
    }
}
