/*
 * Drives SettingsActivity, FeedbackCenterActivity and MenuPopupWindow through Robolectric, with
 * their HTTP calls answered by the server that WithStandInServer provides. Each test acts through
 * clicks and touches, then checks what is left behind: PrefsUtil flags, OfflineVideoDao rows,
 * offline segment files, dialogs and started intents. The network-bound tests use await to poll
 * until the asynchronous answer shows, because the result does not arrive in the same step as the
 * click.
 */
package com.belvilor.android.vertical_szhj.ui;

import static com.belvilor.android.vertical_szhj.ui.LibraryScreensTest.segment;
import static com.belvilor.android.vertical_szhj.ui.LibraryScreensTest.video;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.popwindow.MenuPopupWindow;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Settings, feedback against the stand-in server, and the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFeedbackTest extends WithStandInServer {

	/**
	 * Sends ACTION_DOWN and then ACTION_UP at horizontal offset x and vertical offset 5, in the
	 * view's own coordinates, with downTime, eventTime and metaState all 0. Only x differs between
	 * calls, so x alone decides which part of the switch is hit.
	 */
	static void tap(View v, float x) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
	}

	@Test
	public void switchesSaveTheirFlags() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// All six rows are on the screen, the last one too.
		View last = a.findViewById(R.id.v_check_update);
		// The row must have a real height and its bottom must lie within its parent's height. A
		// row that was laid out but pushed below the visible area fails this check.
		assertTrue(last.getHeight() > 0 && last.getBottom() <= ((View) last.getParent()).getHeight());
		// The knob's left half switches off, the right half on.
		tap(a.findViewById(R.id.sb_pre_view_mute), 5);
		tap(a.findViewById(R.id.sb_pre_auto_rotate), 5);
		// Both tapped switches read false even with a default of true, which proves the value was
		// written. The untouched auto-play flag only shows it was not switched off.
		assertFalse(PrefsUtil.getBooleanPrefs("flag_pre_view_mute", true));
		assertFalse(PrefsUtil.getBooleanPrefs("flag_pre_auto_rotate", true));
		assertTrue(PrefsUtil.getBooleanPrefs("flag_auto_play_next", true));
		tap(a.findViewById(R.id.sb_pre_view_mute), 90);
		// The default is now false, so true can only come from the value stored by the right-half
		// tap.
		assertTrue(PrefsUtil.getBooleanPrefs("flag_pre_view_mute", false));
	}

	@Test
	public void expiryAndClearActOnOfflineVideos() throws Exception {
		// The two videos differ only in the time passed to video: two days back (2 * 86400000 ms)
		// and now. A one-day expiry therefore separates them.
		long now = System.currentTimeMillis();
		for (OfflineVideo ov : new OfflineVideo[] {video(new OfflineVideo(), "vd100001", "旧的", now - 2 * 86400000L),
				video(new OfflineVideo(), "vd100002", "新的", now)}) {
			ov.downloadStatus = DownloadableVideo.STATUS_DOWNLOADED;
			OfflineVideoDao.getInstance().save(ov);
		}
		// A segment file is created for each wid, so the checks can tell whether expiry and
		// clearing remove the files as well as the rows.
		File old = segment(FileHelper.getOfflineDir(), "vd100001");
		File fresh = segment(FileHelper.getOfflineDir(), "vd100002");
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("3天", ((TextView) a.findViewById(R.id.tv_offline_expire)).getText().toString());

		a.findViewById(R.id.v_offline_expire).performClick();
		// Item 0 of the expiry list stores 86400000 ms, one day. It removes the two-day-old
		// video's file and DAO row before the next line runs, and the new video stays.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertEquals(86400000L, PrefsUtil.getLongPrefs("flag_offline_expire", 0));
		assertFalse(old.exists());
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", "vd100001"));
		assertTrue(fresh.exists());

		a.findViewById(R.id.v_clear_offline).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending tasks, so that work posted by the confirmed clear has
		// finished before the file and DAO are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(fresh.exists());
		assertTrue(OfflineVideoDao.getInstance().getDownloadVideos().isEmpty());
		// The result intent is read only after finish(). Its has_clear extra must be true once the
		// offline videos were cleared.
		a.finish();
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("has_clear", false));
	}

	@Test
	public void updateCheckShowsTheNewVersion() throws Exception {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		a.findViewById(R.id.v_check_update).performClick();
		// The update check answers asynchronously, so the test polls for a dialog. The server's
		// /m/and route offers a version only when the sent versionCode is below the one in its
		// data.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("升级提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void feedbackRoundTrip() throws Exception {
		FeedbackCenterActivity a = Robolectric.buildActivity(FeedbackCenterActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_feedback_content)).setText("播放卡顿");
		((EditText) a.findViewById(R.id.et_feedback_contact)).setText("qq 123");
		a.findViewById(R.id.btn_feedback_send).performClick();
		ListView list = (ListView) a.findViewById(R.id.lv_feedback);
		// The server's /send.json stores two messages for each send, the sent one and a reply, so
		// a count of 2 means the round trip has finished.
		await(() -> list.getAdapter().getCount() == 2);
		// The typed contact is saved as the flag_feedback_contact preference when the message is
		// sent.
		assertEquals("qq 123", PrefsUtil.getStringPrefs("flag_feedback_contact", ""));
		assertTrue(list.getAdapter().getItem(1).toString().contains("播放卡顿"));
	}

	@Test
	public void menuOpensEveryScreen() {
		// items[i] must open screens[i]. The two arrays are paired by index, so reordering one
		// needs the same change in the other.
		int[] items = {R.id.v_history, R.id.v_keeped, R.id.v_offline, R.id.v_settings, R.id.v_feedback, R.id.v_share};
		Class<?>[] screens = {HistoryActivity.class, KeepedActivity.class, OfflineActivity.class, SettingsActivity.class,
				FeedbackCenterActivity.class, BlutoothShareActivity.class};
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		MenuPopupWindow menu = new MenuPopupWindow(a);
		for (int i = 0; i < items.length; i++) {
			// The popup is shown anew on each round, and the item is looked up in the latest popup
			// window's content view.
			menu.showPopMenu(a.mTitleBar);
			shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(items[i]).performClick();
			// getNextStartedActivity removes the intent from the shadow's queue, so each round
			// sees only the intent its own tap started.
			Intent next = shadowOf(a).getNextStartedActivity();
			assertNotNull(next);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}
}
