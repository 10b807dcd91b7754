/*
 * Returns true for back and search key events on a dialog, marking them handled; every other key
 * returns false for default handling.
 */
package jp.co.torvavel.hanshinvdaily;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean hit = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_BACK:
			hit = true;
		}

		return hit;
	}
}
