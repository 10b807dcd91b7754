/*
 * Click handler that asks the held activity to reload its own webView through reloadPage on every
 * click.
 */
package jp.co.torvavel.hanshinvdaily;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {

	public final HvdActivity activity;

	public ButtonClickListener(HvdActivity activity) {
		this.activity = activity;
	}

	// ボタン押下処理(リロード)
	@Override
	public final void onClick(View view) {
		this.activity.reloadPage(this.activity.webView);
	}
}
