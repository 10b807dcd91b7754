/*
 * Turns each incoming push message into a system notification. The data fields supply the body
 * text, a link path, a category and a sound name, and a missing category or sound gets a default.
 * The message is dropped when its text or collapse key is absent. Tapping the notification opens
 * HvdActivity with the home domain plus the link path as its data. On Android O and later the
 * notification channel is created before every post. Each post first cancels and then notifies
 * under a tag made of the package name plus the collapse key, so a later message with the same key
 * replaces the earlier one.
 */
package jp.co.torvavel.hanshinvdaily;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import notice.LongTextStyle;
import notice.NotificationAssembler;
import notice.NotificationBuilder;

public class FcmMessagingService extends FirebaseMessagingService {
    public AudioAttributes audioAttributes = null;
    public NotificationChannel channel = null;

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        if (null == message.getData()) {
            return;
        }
        // The collapse key is read from the message's raw bundle and later forms the notification
        // tag.
        final String from = message.bundle.getString("collapse_key");
        // メッセージ
        final String title = message.getData().get("message");
        // URL
        final String url = message.getData().get("url");
        // チャンネル
        String channel = message.getData().get("category");
        if (null == channel || channel.equals("")) {
            channel = "情報";
        }
        // 通知音が登録されているかどうかチェックする
        String soundName = message.getData().get("sound");
        if (null == soundName || soundName.equals("")) {
            // "0" means no custom sound and is tested again below to choose the default system
            // sound.
            soundName = "0";
        }
        if (title == null || from == null)
            return;

        // 通知オーディオ
        final StringBuilder sb = new StringBuilder("android.resource://");
        sb.append(getPackageName());
        sb.append("/raw/");
        sb.append(soundName);
        final Uri audio = Uri.parse(sb.toString());
        // 通知NMの取得
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // URL生成
        final String urlStr = getResources().getString(R.string.home_domain) + (url == null ? "" : url);
        final Uri uri = Uri.parse(urlStr);
        // HvdActivity起動
        final PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HvdActivity.class).setData(uri), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HvdActivity.class).setData(uri), 0);
        }
        if (channel.equals("")) {
            channel = "情報";
        }
        final String appName = getResources().getString(R.string.app_name);
        // 受信内容
        final String receivedText = " : " + channel + "を受信しました。";
        // With app name X and the default category, the ticker reads "X : 情報を受信しました。".
        final String tickerText = appName + receivedText;
        // 通知の生成
        final NotificationBuilder notification = new NotificationBuilder(this, "FCM_CHANNEL_ID");
        notification.notification.icon = R.drawable.stsbar_icon;
        // The message text is the body and the category is the title, both passed through
        // limitLength, as are the ticker and the expanded-style text.
        notification.contentText = NotificationBuilder.limitLength(title);
        notification.contentTitle = NotificationBuilder.limitLength(channel);
        notification.notification.tickerText = NotificationBuilder.limitLength(tickerText);
        notification.setAutoCancel(true);
        long when = System.currentTimeMillis();
        notification.notification.when = when;
        final LongTextStyle style = new LongTextStyle();
        style.longText = NotificationBuilder.limitLength(title);
        notification.setStyle(style);
        // 警告音
        if (!soundName.equals("0")) {
            // 指定された音がrawリソースにあるか調べる
            boolean registered = true;
            // Reflection on the generated R.raw class tells whether a raw resource of that name
            // exists. Any exception, such as NoSuchFieldException for an unknown name, counts as
            // not registered.
            try {
                R.raw.class.getField(soundName);
            } catch (Exception e) {
                registered = false;
            }
            if (registered) {
                notification.setSound(audio);
                // Without DEFAULT_SOUND, the custom sound is kept.
                notification.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            } else {
                // An unknown sound name falls back to the system default sound, the same as the
                // "0" case.
                notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }
        } else {
            notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }
        // チャンネル作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // 通知オーディオ
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            //NotificationManagerはcontext経由
            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
            this.channel = new NotificationChannel("FCM_CHANNEL_ID", "サンプルアプリ通知", importance);
            final StringBuilder s = new StringBuilder("android.resource://");
            s.append(getPackageName());
            s.append("/raw/tora");
            final Uri channelSound = Uri.parse(s.toString());
            this.channel.setSound(channelSound, audioAttributes);
            mNotificationManager.createNotificationChannel(this.channel);
        }
        // 起動用
        notification.contentIntent = pendingIntent;
        // 通知部表示
        Bitmap largeBmp = BitmapFactory.decodeResource(getResources(), R.drawable.applogo72);
        notification.setLargeIcon(largeBmp);
        // This must match the channel ID created above and passed to the builder.
        notification.channelId = "FCM_CHANNEL_ID";
        // Every notification uses id 0, so only the tag tells notifications from different
        // collapse keys apart.
        nm.cancel(getPackageName() + from, 0);
        nm.notify(getPackageName() + from, 0, new NotificationAssembler(notification).assemble());
    }
}
