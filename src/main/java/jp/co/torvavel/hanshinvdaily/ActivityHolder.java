package jp.co.torvavel.hanshinvdaily;

/**
 * HvdActivityのインスタンスを保持するクラス。
 */
public final class ActivityHolder {

    /** HvdActivity instance */
    public static HvdActivity activity;
}
