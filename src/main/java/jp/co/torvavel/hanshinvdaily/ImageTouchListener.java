/*
 * Touch handler that gives press feedback on the activity's toolbarButton: alpha 255 while a
 * finger is down, 128 after release or cancel.
 */
package jp.co.torvavel.hanshinvdaily;

import android.view.MotionEvent;
import android.view.View;

public final class ImageTouchListener implements View.OnTouchListener {

	public final HvdActivity activity;

	public ImageTouchListener(HvdActivity activity) {
		this.activity = activity;
	}

	// 画像タッチ処理(押下中は不透明、離したら半透明)
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		int alpha = 0;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			alpha = 255;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			alpha = 128;
		} else {
			// Other actions, such as moves, leave the alpha unchanged.
			return false;
		}
		this.activity.toolbarButton.setImageAlpha(alpha);
		// Returning false leaves the event unconsumed, so the view still handles it, including
		// clicks.
		return false;
	}
}
