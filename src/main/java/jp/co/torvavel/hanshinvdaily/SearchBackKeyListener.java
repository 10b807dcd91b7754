/*
 * Key filter for the fatal error dialog. Back and Search are consumed, so the user can leave only
 * through OK, which finishes the activity.
 */
package jp.co.torvavel.hanshinvdaily;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * エラーダイアログを制御するイベントリスナー
 *
 */
public final class SearchBackKeyListener implements DialogInterface.OnKeyListener {
	@Override
	public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		// 検索キーと戻るキーがおされたときは 何もしない
		return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
	}
}
