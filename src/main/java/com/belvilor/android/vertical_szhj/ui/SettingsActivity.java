/*
 * Lets the user set three play switches stored as boolean preferences, pick how many days offline
 * videos are kept, clear all offline videos, and ask for an update check. onCreate binds each
 * switch to its preference key, then shows the saved expiry label and the size of the offline
 * directory. The expiry dialog and the clear confirmation both act on the stored data and then
 * refresh those two labels. Either action sets mHasClear, which finish returns to the caller with
 * RESULT_OK.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.LocalVideoUtils;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.dialog.MAlertDialog;
import com.belvilor.android.vertical_szhj.ui.widget.SlipButton;
import com.belvilor.android.vertical_szhj.utils.UpdateUtil;

import java.io.File;

/**
 * 设置: play switches, how long offline videos are kept, clearing them, and the update check.
 * Tells the caller in "has_clear" whether offline videos may have been removed.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Offline expiry choices in days, in the order of R.array.settings_offline_expire_names.
	 */
	private static final int[] EXPIRE_DAYS = {1, 3, 7};
	/**
	 * One day in milliseconds, 86,400,000; the L keeps the product long. A stored expiry is days
	 * times this, so 7 days is 604,800,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private TextView mExpireTv;
	private TextView mOfflineSizeTv;
	/**
	 * Starts false, so a screen closed without changes reports that nothing was cleared.
	 */
	private boolean mHasClear;

	public static void invoke(Activity context) {
		// The caller must handle REQUEST_FLAG_SETTINGS in onActivityResult to read the flag that
		// finish puts in the result.
		context.startActivityForResult(new Intent(context, SettingsActivity.class), Constants.REQUEST_FLAG_SETTINGS);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.layer_settings);
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.menu_settings);
		// The preview mute and auto play next keys are the same ones AutoPlayListView reads, so
		// these switches change list playback.
		initSwitch(R.id.sb_pre_view_mute, Constants.FLAG_PRE_VIEW_MUTE);
		initSwitch(R.id.sb_pre_auto_rotate, Constants.FLAG_PRE_AUTO_ROTATE);
		initSwitch(R.id.sb_auto_play_next, Constants.FLAG_AUTO_PLAY_NEXT);
		mExpireTv = (TextView) findViewById(R.id.tv_offline_expire);
		mOfflineSizeTv = (TextView) findViewById(R.id.tv_offline_size);
		((TextView) findViewById(R.id.tv_settings_version)).setText("V" + Application.getInstance().getVersionName());
		findViewById(R.id.v_offline_expire).setOnClickListener(this);
		findViewById(R.id.v_clear_offline).setOnClickListener(this);
		findViewById(R.id.v_check_update).setOnClickListener(this);
		// Both labels are refreshed again after each expiry choice or clear, since those change
		// the stored value and the directory size.
		showExpire();
		showOfflineSize();
	}

	/**
	 * Shows the saved flag (on when unset) and saves each change of the switch.
	 */
	private void initSwitch(int id, final String flag) {
		SlipButton sb = (SlipButton) findViewById(id);
		sb.setChecked(PrefsUtil.getBooleanPrefs(flag, true));
		sb.setOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void onChanged(View v, boolean checkState) {
				PrefsUtil.saveBooleanPrefs(flag, checkState);
			}
		});
	}

	/**
	 * Maps the stored expiry in milliseconds back to its index in EXPIRE_DAYS by exact match. For
	 * example, 259,200,000 equals 3 × DAY and gives index 1; an unset 0, or any value that is not
	 * 1, 3 or 7 days, gives -1.
	 */
	private int getExpireIndex() {
		long expire = PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0);
		for (int i = 0; i < EXPIRE_DAYS.length; i++) {
			if (EXPIRE_DAYS[i] * DAY == expire) {
				return i;
			}
		}
		return -1;
	}

	private void showExpire() {
		int index = getExpireIndex();
		// When nothing matches, the label is left blank instead of reading the name array at -1.
		mExpireTv.setText(index < 0 ? "" : getResources().getStringArray(R.array.settings_offline_expire_names)[index]);
	}

	private void showOfflineSize() {
		// The size is measured from the files under the offline directory, not from the stored
		// records.
		mOfflineSizeTv.setText(FileHelper.formatFileSize(FileHelper.getDirSize(new File(FileHelper.getOfflineDir()))));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_offline_expire:
			chooseExpire();
			break;
		case R.id.v_clear_offline:
			// Clearing runs only after the user confirms in the alert.
			MAlertDialog.showAlert(this, "", R.string.settings_clear_offline_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clearOffline();
				}
			});
			break;
		case R.id.v_check_update:
			UpdateUtil.checkBackgroundDate(this, true);
			break;
		}
	}

	/**
	 * A new expiry takes effect at once: offline videos older than it are removed.
	 */
	private void chooseExpire() {
		// The saved choice is preselected; -1 from getExpireIndex leaves no row checked.
		new AlertDialog.Builder(this).setTitle(R.string.settings_offline_expire)
				.setSingleChoiceItems(R.array.settings_offline_expire_names, getExpireIndex(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row, with the same index as EXPIRE_DAYS; row 2
						// stores 7 × DAY = 604,800,000.
						PrefsUtil.saveLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, EXPIRE_DAYS[which] * DAY);
						LocalVideoUtils.clearOfflineData();
						mHasClear = true;
						showExpire();
						showOfflineSize();
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Removes every downloaded offline video, record and files.
	 */
	private void clearOffline() {
		// Each video's record is deleted first, then its files under the offline directory by wid.
		// The cast relies on getDownloadVideos yielding OfflineVideo objects.
		for (Video video : OfflineVideoDao.getInstance().getDownloadVideos()) {
			OfflineVideoDao.getInstance().delete((OfflineVideo) video);
			FileHelper.deleteVideoForDir(video.wid, FileHelper.getOfflineDir());
		}
		mHasClear = true;
		// Only the size label needs refreshing, because the expiry setting is unchanged.
		showOfflineSize();
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		// Set on every close, including the back key, since that ends in finish. The caller
		// therefore always gets RESULT_OK, with false when nothing was cleared.
		data.putExtra("has_clear", mHasClear);
		setResult(RESULT_OK, data);
		super.finish();
	}

	@Override
	public String getRefer() {
		return "pset";
	}
}
