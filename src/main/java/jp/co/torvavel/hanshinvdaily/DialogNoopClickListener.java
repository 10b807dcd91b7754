/*
 * Dialog click handler whose empty body ignores both the dialog and the button index.
 */
package jp.co.torvavel.hanshinvdaily;

import android.content.DialogInterface;

public final class DialogNoopClickListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
