package com.belvilor.android.vertical_szhj.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.belvilor.android.vertical_szhj.R;

/**
 * Confirm dialogs.
 */
public class MAlertDialog {

	/**
	 * Shows message with confirm and cancel buttons; only confirm calls listener. An empty title
	 * shows none.
	 */
	public static void showAlert(Context context, String title, int message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(R.string.action_confirm, listener);
		builder.setNegativeButton(R.string.action_cancel, null);
		builder.show();
	}
}
