/*
 * Exercises the option menu of HvdActivity, SettingActivity, PushSettingActivity and the FCM
 * message service under Robolectric. Menu items are chosen by id and the started intents, results
 * and loaded pages are checked. storeMember seeds the database as a member, and the settings and
 * push tests depend on it. pushSettings performs the shared edit on the push settings screen, and
 * the two push tests then check the saved options and the server's registration, or the refusal.
 */
package jp.co.torvavel.hanshinvdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.v_2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The option menu, the settings screens and a push message. */
public class ScreenTest extends AppTestBase {

    /** A member with a stored purchase, push items and, when registered, a sent registration. */
    private void storeMember(boolean registered) {
        // Both the stored account and AppSettings.instance are set to member, since the settings
        // screens are built directly without a launch.
        storeAccount("reader", "1");
        AppSettings.instance.memberStatus = "1";
        v_2 db = new v_2(app);
        // These two epoch-millisecond values are what the settings screen later shows as its
        // purchase period.
        db.n("monthly_plan", "GPA.5", 1764590400000L, 1767268800000L, "0", "tok5");
        // Two PUSH_OPT rows with ids 1 and 2, both with ONNOFF_OPT '1', so the push settings list
        // has two rows that start checked.
        for (int id = 1; id <= 2; id++) {
            ((SQLiteDatabase) db.b).execSQL("INSERT INTO PUSH_OPT (ID, NAME, ORDER_NUM, ONNOFF_OPT, END_FLG, CREATE_TIME, UPDATE_TIME)"
                    + " VALUES(?, ?, ?, '1', '0', '', '');", new Object[]{id, "item" + id, id});
        }
        db.preparePushIdRow();
        ((SQLiteDatabase) db.b).execSQL("UPDATE PUSHID_INFO set PUSHID=?;", new Object[]{"An@member"});
        // Only when registered is the token "fcm-token" stored; the settings screen enables its
        // push button only in that case.
        if (registered) {
            db.updateRegId("fcm-token", 1, db.getLastEndDate());
        }
        db.d();
    }

    /**
     * The menu item carries only an id, which is all the dispatch in onMenuItemSelected is tested
     * on.
     */
    private static boolean select(HvdActivity activity, int id) {
        return activity.onMenuItemSelected(0, new RoboMenuItem(id));
    }

    @Test
    public void optionMenuIsBuiltFromTheMenuPageAndRuns() throws Exception {
        storeAccount("reader", "0");
        launch();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The menu comes from the menu page: four top items, the fourth holding a submenu whose
        // second entry is the inquiry.
        assertEquals(4, menu.size());
        assertEquals("その他", menu.getItem(3).getTitle().toString());
        assertEquals("ご意見・お問い合わせ", menu.getItem(3).getSubMenu().getItem(1).getTitle().toString());

        // Ids 200, 0, 910, 920 and 990 load the free news page, reload, open settings for request
        // code 1, compose the inquiry mail and ask before exiting.
        select(activity, 200);
        assertEquals(app.getString(R.string.home_domain) + "/news_free.html", loadedUrl());
        select(activity, 0);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        select(activity, 910);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, settings.requestCode);
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());

        select(activity, 920);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body carries the account, the push id, the device model, the app version and
        // the free-member label.
        assertTrue(text.contains(": reader@gmail.com"));
        assertTrue(text.contains(query("SELECT PUSHID FROM PUSHID_INFO;")));
        assertTrue(text.contains(Build.MODEL));
        assertTrue(text.contains("【アプリのバージョン】: 1.0"));
        assertTrue(text.contains("無料会員"));

        select(activity, 990);
        assertEquals("アプリを終了しますか?", dialogMessage());
    }

    @Test
    public void inquiryMailOfAMemberListsThePurchasePeriods() throws Exception {
        storeMember(false);
        // For a member the mail lists the history's yyyyMMddHHmmss dates as yyyy/MM/dd pairs
        // joined by ～, plus the order id.
        serverPurchase("reader", "GPA.6", "20261201000000", "20990101000000");
        launch();
        select(activity, 920);
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("購入済み"));
        assertTrue(text.contains("2026/12/01～2099/01/01"));
        assertTrue(text.contains("【注文ID】: GPA.6"));
    }

    @Test
    public void settingsScreenShowsTheMember() throws Exception {
        storeMember(true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("購入済み", ((TextView) settings.findViewById(R.id.textView_purchaes)).getText().toString());
        String period = ((TextView) settings.findViewById(R.id.textView_tearm)).getText().toString();
        // Only the start is compared, so anything shown after the first period goes unchecked.
        assertTrue(period.startsWith("2025/12/01～2026/01/01"));
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.textView_version)).getText().toString());
        assertEquals("reader@gmail.com", ((TextView) settings.findViewById(R.id.textView_accunt)).getText().toString());
        assertEquals("An@member", ((TextView) settings.findViewById(R.id.textView_pushId)).getText().toString());
        assertTrue(settings.findViewById(R.id.pushsetting_button).isEnabled());
        settings.findViewById(R.id.pushsetting_button).performClick();
        assertEquals(PushSettingActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsScreenOfAFreeOrUnregisteredUser() throws Exception {
        storeMember(false);
        SettingActivity unregistered = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A member without a stored registration gets the push button disabled.
        assertFalse(unregistered.findViewById(R.id.pushsetting_button).isEnabled());

        // When membership is "0", the screen shows the free label, hides the cancel button and
        // keeps the push button disabled.
        AppSettings.instance.memberStatus = "0";
        SettingActivity free = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("無料会員", ((TextView) free.findViewById(R.id.textView_purchaes)).getText().toString());
        assertEquals(View.INVISIBLE, free.findViewById(R.id.button_kaijo).getVisibility());
        assertFalse(free.findViewById(R.id.pushsetting_button).isEnabled());
    }

    @Test
    public void closeButtonReturns5AndTheKaiyakuPageIsLoaded() throws Exception {
        storeAccount("reader", "0");
        launch();
        // Membership is switched after launch so the settings screen opened from the menu shows
        // the cancel button.
        AppSettings.instance.memberStatus = "1";
        select(activity, 910);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The screen is built from the requested intent so its result can be delivered back
        // against the same request.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, request.intent).setup().get();
        settings.findViewById(R.id.button_kaijo).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(5, shadowOf(settings).getResultCode());
        // Result code 5 makes HvdActivity load the kaiyaku page.
        shadowOf(activity).receiveResult(request.intent, 5, null);
        assertEquals(url(R.string.kaiyaku_url), loadedUrl());
    }

    /**
     * Opens push settings, checks that the second row is item2 and checked, unchecks it and
     * presses Back, so each caller sees option 2 turned off.
     */
    private PushSettingActivity pushSettings() {
        PushSettingActivity screen = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView_pushopt);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("item2", ((TextView) row.findViewById(R.id.textView_infoname)).getText().toString());
        CheckBox box = row.findViewById(R.id.checkbox_pushonoff);
        assertTrue(box.isChecked());
        box.setChecked(false);
        // Back is consumed rather than closing at once: the screen finishes only after the server
        // accepts the registration, and it stays open on refusal.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        return screen;
    }

    @Test
    public void pushSettingsAreSavedAndRegisteredOnBack() throws Exception {
        storeMember(true);
        // Adding the push id lets the server accept the registration; the refusal test differs
        // only by leaving it out.
        server.pushIds.add("An@member");
        PushSettingActivity screen = pushSettings();
        assertEquals("0", query("SELECT ONNOFF_OPT FROM PUSH_OPT WHERE ID = 2;"));
        await(screen::isFinishing);
        assertEquals("fcm-token", server.registrations.get("An@member").get("reg_id"));
        // Each option's state is sent as selectN, so the unchecked second row gives select2 = 0
        // while select1 stays 1.
        assertEquals("0", server.registrations.get("An@member").get("select2"));
        assertEquals("1", server.registrations.get("An@member").get("select1"));
    }

    @Test
    public void refusedRegistrationShowsTheErrorAndKeepsTheScreen() throws Exception {
        storeMember(true);
        PushSettingActivity screen = pushSettings();
        String error = app.getString(R.string.dialog_message_pushseterror);
        await(() -> error.equals(dialogMessage()));
        assertEquals(error, dialogMessage());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pushMessagePostsTheNotification() throws Exception {
        // Extras map onto the notification: category becomes the title, message the text, url is
        // appended to the home domain for the tap intent, and collapse_key builds the tag.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("collapse_key", "news")
                .putExtra("message", "試合開始").putExtra("url", "/live/1.html").putExtra("category", "速報")
                .putExtra("sound", "tora");
        Robolectric.buildService(FcmMessagingService.class, event).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification tag is the package name followed by collapse_key, with id 0.
        Notification posted = shadowOf(nm).getNotification(app.getPackageName() + "news", 0);
        assertEquals("速報", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("試合開始", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("FCM_CHANNEL_ID", posted.getChannelId());
        assertEquals(R.drawable.stsbar_icon, posted.getSmallIcon().getResId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(app.getString(R.string.home_domain) + "/live/1.html", tap.getDataString());
        assertEquals(HvdActivity.class.getName(), tap.getComponent().getClassName());

        // An event with only a collapse key posts nothing, so the manager still holds exactly one
        // notification.
        Intent empty = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("collapse_key", "other");
        Robolectric.buildService(FcmMessagingService.class, empty).create().startCommand(0, 2);
        assertEquals(1, shadowOf(nm).size());
    }
}
