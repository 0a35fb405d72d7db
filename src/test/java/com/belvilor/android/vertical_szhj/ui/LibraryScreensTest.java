/*
 * Seeds the offline, kept and history tables through their DAOs, builds each list screen with
 * Robolectric and drives it through its list, search field, edit bar and per-row popup menu.
 * Records are saved before the activity is built, so the first row count already includes them.
 * Shared static helpers fill the common video fields, create an empty first-segment file, count
 * adapter rows, tap a row and unpack the PlayActivity intent it starts, and open a row's menu to
 * find an entry by its text. Row order in every screen is checked against updateTime, with the
 * larger value first.
 */
package com.belvilor.android.vertical_szhj.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.belvilor.android.framework.store.dao.*;
import com.belvilor.android.framework.store.model.*;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.vertical_szhj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.time.Duration;

/**
 * The offline, kept and history lists over the database and the video files.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

	/**
	 * Generic so the caller keeps the subclass type and can pass the result straight to that
	 * subclass's DAO. The time goes into updateTime, which the tests use for ordering: a record
	 * saved with 2 is expected at row 0, ahead of one saved with 1.
	 */
	static <T extends Video> T video(T v, String wid, String title, long time) {
		v.wid = wid;
		v.title = title;
		v.updateTime = time;
		return v;
	}

	/**
	 * Creates dir/wid/0.mp4 as an empty file after making its parent directories; the kept test
	 * later checks that this exact file is gone.
	 */
	static File segment(String dir, String wid) throws IOException {
		File f = new File(dir, wid + "/0.mp4");
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
		return f;
	}

	/**
	 * Reads the adapter count rather than visible children, so it reflects the current filter and
	 * needs no layout pass.
	 */
	static int rows(Activity a) {
		return ((ListView) a.findViewById(R.id.lv_owner)).getAdapter().getCount();
	}

	/** The video a tap on row i starts PlayActivity with. */
	static Video tap(Activity a, int i) {
		// The item click uses a null view; the activity must answer by starting PlayActivity with
		// a "videos" list and a "position" index. The returned video is the list entry at that
		// index, and the -1 default makes a missing extra fail in get.
		ListView list = (ListView) a.findViewById(R.id.lv_owner);
		list.performItemClick(null, i, i);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		return (Video) ((java.util.List<?>) play.getSerializableExtra("videos")).get(play.getIntExtra("position", -1));
	}

	@Test
	public void offlineListSearchesAndPlays() {
		OfflineVideoDao.getInstance().save(video(new OfflineVideo(), "vd100001", "家常红烧肉做法", 1));
		OfflineVideoDao.getInstance().save(video(new OfflineVideo(), "vd100002", "三分钟学会煎蛋", 2));
		OfflineActivity a = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		assertEquals(2, rows(a));
		// Only the second title contains the searched text, so 2 rows drop to 1 and tapping that
		// row yields vd100002.
		a.mSearchEt.setText("煎蛋");
		assertEquals(1, rows(a));
		assertEquals("vd100002", tap(a, 0).wid);

		// The row menu's delete drops the record and that row only.
		a.mSearchEt.setText("");
		// With the filter cleared, row 0 is vd100002, the one with the larger updateTime, so that
		// is the record expected to disappear.
		menuItem(a, 0, R.string.action_delete).performClick();
		assertEquals(1, rows(a));
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", "vd100002"));
		assertEquals("vd100001", tap(a, 0).wid);
	}

	@Test
	public void keptListDeletesSelectedFiles() throws IOException {
		KeepVideo kept = video(new KeepVideo(), "vd100003", "街头小吃大集合", 1);
		// keepDownload 2 with STATUS_DOWNLOADED marks this record as holding a downloaded file;
		// the second kept video has neither and so cannot be selected for file deletion.
		kept.keepDownload = 2;
		kept.downloadStatus = DownloadableVideo.STATUS_DOWNLOADED;
		KeepVideoDao.getInstance().save(kept);
		KeepVideoDao.getInstance().save(video(new KeepVideo(), "vd100004", "猫咪洗澡", 2));
		File file = segment(FileHelper.getRealDownloadsDir(), "vd100003");
		KeepedActivity a = Robolectric.buildActivity(KeepedActivity.class).setup().get();
		assertEquals(2, rows(a));
		// vd100004 sits at row 0 because its updateTime of 2 is larger.
		assertEquals("vd100004", tap(a, 0).wid);

		// The title bar action enters edit mode, which shows the delete container; mSelectTv then
		// selects every selectable row.
		a.mTitleBar.mAction.performClick();
		assertEquals(View.VISIBLE, a.mDeleteContainer.getVisibility());
		a.mSelectTv.performClick();
		// Only the downloaded video can be selected.
		assertEquals(a.getString(R.string.owner_delete_count, 1), a.mDeleteTv.getText().toString());
		a.mDeleteTv.performClick();
		// Deleting removes the file but keeps the record with keepDownload lowered from 2 to 1, so
		// both rows remain and edit mode closes.
		assertFalse(file.exists());
		assertEquals(1, KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", "vd100003").keepDownload);
		assertEquals(2, rows(a));
		assertEquals(View.GONE, a.mDeleteContainer.getVisibility());

		// The row menu's unkeep drops the record and the row.
		menuItem(a, 0, R.string.action_un_keep).performClick();
		assertEquals(1, rows(a));
		assertNull(KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", "vd100004"));
	}

	@Test
	public void historyPlaysAndDeletesFromRowMenu() {
		HisVideoDao.getInstance().save(video(new HisVideo(), "vd100005", "足球集锦", 1));
		HisVideoDao.getInstance().save(video(new HisVideo(), "vd100006", "篮球扣篮", 2));
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// vd100006 has updateTime 2, so it is row 0 and row 1 is vd100005.
		assertEquals(2, rows(a));
		// Last played first.
		assertEquals("vd100006", tap(a, 0).wid);

		// History rows offer share and delete, not keep.
		assertEquals(View.GONE, menuItem(a, 1, R.string.action_keep).getVisibility());
		TextView delete = menuItem(a, 1, R.string.action_delete);
		delete.performClick();
		assertEquals(1, rows(a));
		assertNull(HisVideoDao.getInstance().getForEq(HisVideo.class, "wid", "vd100005"));
	}

	/** Opens a row's item menu and returns its entry with that text. */
	private static TextView menuItem(Activity a, int row, int text) {
		// A fresh row view is built with a null convertView and its menu icon clicked. The popup
		// is taken from the application shadow, and the main looper idles one second so posted
		// work runs before the menu is read. Every child of v_menu_container is cast to TextView
		// and matched by exact text against the resource string; if nothing matches, an
		// AssertionError names the missing entry.
		ListView list = (ListView) a.findViewById(R.id.lv_owner);
		list.getAdapter().getView(row, null, list).findViewById(R.id.iv_video_menu).performClick();
		PopupWindow menu = shadowOf(a.getApplication()).getLatestPopupWindow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewGroup items = (ViewGroup) menu.getContentView().findViewById(R.id.v_menu_container);
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView item = (TextView) items.getChildAt(i);
			if (item.getText().toString().equals(a.getString(text))) {
				return item;
			}
		}
		throw new AssertionError("no menu entry " + a.getString(text));
	}
}
