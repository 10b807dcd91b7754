/*
 * Carries the long text that NotificationAssembler puts into a BigTextStyle.
 */
package notice;

/**
 * 通知の長文表示スタイル
 */
public final class LongTextStyle {
    public CharSequence longText;
}
