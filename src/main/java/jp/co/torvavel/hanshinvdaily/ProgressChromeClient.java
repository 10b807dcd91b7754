/*
 * Forwards the web view's page-load progress to the activity's progress indicator.
 */
package jp.co.torvavel.hanshinvdaily;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ProgressChromeClient extends WebChromeClient {

	public final HvdActivity activity;

	public ProgressChromeClient(HvdActivity activity) {
		super();

		this.activity = activity;
	}

	// プログレスバー処理
	@Override
	public final void onProgressChanged(WebView view, int progress) {
		// WebView reports 0 to 100, and multiplying by 100 gives the activity's 0 to 10000 scale,
		// so 45 becomes 4500.
		this.activity.setProgress(progress * 100);
	}
}
