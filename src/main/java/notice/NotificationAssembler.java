/*
 * Turns the fields gathered in a NotificationBuilder into a platform Notification. Each call to
 * assemble reads the builder's values as they are at that moment, so changes made to the builder
 * later show up in the next notification built.
 */
package notice;

import android.app.Notification;
import android.os.Build;

/**
 * NotificationBuilderの内容から通知を組み立てる
 */
public final class NotificationAssembler {
    public final NotificationBuilder source;

    public NotificationAssembler(NotificationBuilder source) {
        this.source = source;
    }

    @SuppressWarnings("deprecation")
    public Notification assemble() {
        NotificationBuilder b = source;
        // From API 26 the builder needs the channel ID. Older versions use the constructor without
        // one, so channelId has no effect there.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(b.context, b.channelId) : new Notification.Builder(b.context);
        // Icon, time and ticker come from the builder's embedded Notification object, and the
        // remaining settings come from its own fields.
        builder.setSmallIcon(b.notification.icon)
                .setWhen(b.notification.when)
                .setTicker(b.notification.tickerText)
                .setContentTitle(b.contentTitle)
                .setContentText(b.contentText)
                .setContentIntent(b.contentIntent)
                .setAutoCancel(b.autoCancel)
                .setDefaults(b.defaults)
                .setLargeIcon(b.largeIcon);
        // The sound is set only when one was given, so a null sound leaves whatever the defaults
        // flags select.
        if (b.sound != null) {
            builder.setSound(b.sound);
        }
        // A style is applied only when one was set, and its text becomes the expanded big-text
        // body.
        if (b.style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(b.style.longText));
        }
        return builder.build();
    }
}
