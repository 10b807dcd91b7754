/*
 * Listener for the exit dialog's No button; it does nothing, so the click only closes the dialog.
 */
package jp.co.torvavel.hanshinvdaily;

import android.content.DialogInterface;

/**
 * 終了時ボタンの「いいえ」リスナー
 *
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// ボタンを押したときは何もしない
	}
}
