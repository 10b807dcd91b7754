/*
 * Key filter for the exit confirmation dialog. Back and Search are reported as handled, so neither
 * one closes or cancels the dialog; every other key returns false and keeps its default handling.
 */
package jp.co.torvavel.hanshinvdaily;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 終了ダイアログを制御するイベントリスナー
 *
 */
public final class EndDialogKeyListener implements DialogInterface.OnKeyListener {
	@Override
	public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		if(KeyEvent.KEYCODE_SEARCH == keyCode) {
			return true;
		}
		return KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode;
	}
}
