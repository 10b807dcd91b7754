/*
 * Collects notification settings in public fields and setters. Icon, time and ticker are kept in a
 * bare Notification object, which NotificationAssembler reads later. The constructor stamps the
 * time with the current clock. limitLength is a standalone helper that shortens text to at most
 * MAX_LENGTH characters.
 */
package notice;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * 通知の内容を保持する(NotificationAssemblerが通知を組み立てる)
 */
public final class NotificationBuilder {
    /** 通知文字列の上限 */
    public static final int MAX_LENGTH = 5 * 1024;

    public final Context context;
    /** icon, when, tickerText を保持する */
    public Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    /**
     * Used only on API 26 and later, where the assembler passes it to the Notification.Builder
     * constructor.
     */
    public String channelId;
    public boolean autoCancel;
    public LongTextStyle style;
    public Uri sound;
    public int defaults;
    public Bitmap largeIcon;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // The time defaults to construction time, and a caller can overwrite notification.when
        // before assembling.
        this.notification.when = System.currentTimeMillis();
    }

    public static CharSequence limitLength(CharSequence text) {
        // Counts chars, with a limit of 5 * 1024 = 5120. A 6000-char text keeps its first 5120
        // chars, while null and shorter text pass through unchanged.
        if (text != null && text.length() > MAX_LENGTH) {
            return text.subSequence(0, MAX_LENGTH);
        }
        return text;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public void setStyle(LongTextStyle style) {
        this.style = style;
    }

    public void setSound(Uri sound) {
        this.sound = sound;
    }

    public void setDefaults(int defaults) {
        this.defaults = defaults;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }
}
