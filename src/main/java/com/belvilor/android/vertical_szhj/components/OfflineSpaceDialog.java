/*
 * Shows a warning dialog that offers to open the offline list when the volume holding the offline
 * folder has less than 100 MB usable.
 */
package com.belvilor.android.vertical_szhj.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.OfflineActivity;

import java.io.File;

/**
 * 离线目录空间不足的提醒
 */
public class OfflineSpaceDialog {

	/** 可用空间低于100M时提醒 */
	private static final long MIN_SPACE = 100 * 1024 * 1024L;

	public static void check(final Activity activity) {
		long space = new File(FileHelper.getOfflineDir()).getUsableSpace();
		// Nothing is shown for a finishing activity. Example: 80 MB left is 83886080 bytes, which
		// is below the limit and is shown as "80.0M".
		if (space >= MIN_SPACE || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("存储空间仅剩" + FileHelper.formatFileSize(space) + ",离线视频可能无法下载,请清理离线视频");
		builder.setNegativeButton(R.string.action_cancel, null);
		// Cancel only dismisses the dialog, while this button opens OfflineActivity.
		builder.setPositiveButton("清理", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OfflineActivity.invoke(activity);
			}
		});
		builder.show();
	}
}
