/*
 * Checks how LocalVideoUtils gathers, orders and expires local videos, and how Keeper turns a
 * video into a kept one, using the shared DAO singletons and preferences. The static helpers build
 * the records. stored fills the download fields, kept adds the keep flag, segment puts a file on
 * disk, and wids reduces a result to its ordered ids. Because of wids, one assertEquals checks
 * both membership and order. Each test saves its records first, then calls the code under test,
 * then reads back the DAOs, files or shadows.
 */
package com.belvilor.android.vertical_szhj.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local videos as LocalVideoUtils and Keeper read and write them in the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalVideoUtilsTest {

	/**
	 * Sets the fields that the local-video queries filter and sort on, then returns the same
	 * object, so a record is built and saved in one expression. The tests pass status 1 for the
	 * record still downloading and 3 for the others.
	 */
	private static <T extends DownloadableVideo> T stored(T v, String wid, long time, int status) {
		v.wid = wid;
		v.updateTime = time;
		v.downloadStatus = status;
		return v;
	}

	/**
	 * Fixes downloadStatus at 3 and varies only keepDownload; the record with 2 is expected in the
	 * result and the one with 1 is not.
	 */
	private static KeepVideo kept(String wid, long time, int keepDownload) {
		KeepVideo kv = stored(new KeepVideo(), wid, time, 3);
		kv.keepDownload = keepDownload;
		return kv;
	}

	private static List<String> wids(List<? extends Video> videos) {
		List<String> wids = new ArrayList<String>();
		for (Video v : videos) {
			wids.add(v.wid);
		}
		return wids;
	}

	/**
	 * Creates an empty dir/wid/0.mp4, making the wid folder first; FileHelper.downloadOfflineVideo
	 * is then checked against that file's presence.
	 */
	private static void segment(String dir, String wid) throws Exception {
		File f = new File(dir, wid + "/0.mp4");
		f.getParentFile().mkdirs();
		f.createNewFile();
	}

	@Test
	public void localVideosOfAZeromVideoComeNewerZeromsFirstAndOnceEach() {
		ZeromVideoDao.getInstance().save(stored(new ZeromVideo(), "z1", 100, 3));
		ZeromVideo current = stored(new ZeromVideo(), "z2", 200, 3);
		ZeromVideoDao.getInstance().save(current);
		ZeromVideoDao.getInstance().save(stored(new ZeromVideo(), "z3", 300, 3));
		// still downloading
		ZeromVideoDao.getInstance().save(stored(new ZeromVideo(), "z4", 400, 1));
		OfflineVideoDao.getInstance().save(stored(new OfflineVideo(), "o1", 150, 3));
		// z3 offlined as well
		OfflineVideoDao.getInstance().save(stored(new OfflineVideo(), "z3", 250, 3));
		KeepVideoDao.getInstance().save(kept("k1", 50, 2));
		// the kept file was deleted
		KeepVideoDao.getInstance().save(kept("k2", 60, 1));

		// z2 is missing because it is the video passed in, z4 because of status 1, and k2 because
		// of keepDownload 1; z3 is stored as both zerom and offline but appears once. The order is
		// not by time alone: z3 (300, newer than the current 200) comes first, then o1 and k1,
		// then z1 (100, older).
		List<Video> videos = LocalVideoUtils.getLocalVideosForTime(current);
		assertEquals(Arrays.asList("z3", "o1", "k1", "z1"), wids(videos));
	}

	@Test
	public void sortingByUpdateTimePutsNewerFirstAndKeepsTiesInOrder() {
		// a and b share time 100 and c has 200; the expected c, a, b means newest first, with ties
		// kept in insertion order.
		List<Video> videos = new ArrayList<Video>(Arrays.asList(stored(new OfflineVideo(), "a", 100, 3),
				stored(new OfflineVideo(), "b", 100, 3), stored(new OfflineVideo(), "c", 200, 3)));
		LocalVideoUtils.sortVideosByUpdateTime(videos);
		assertEquals(Arrays.asList("c", "a", "b"), wids(videos));
	}

	@Test
	public void clearOfflineDataDropsExpiredOfflineVideosAndTheirFiles() throws Exception {
		// With a 60000 ms window, "old" (120000 ms since update) must go with its file and "new"
		// (1000 ms) must stay.
		PrefsUtil.saveLongPrefs("flag_offline_expire", 60000L);
		long now = System.currentTimeMillis();
		OfflineVideoDao.getInstance().save(stored(new OfflineVideo(), "old", now - 120000L, 3));
		OfflineVideoDao.getInstance().save(stored(new OfflineVideo(), "new", now - 1000L, 3));
		segment(FileHelper.getOfflineDir(), "old");
		segment(FileHelper.getOfflineDir(), "new");

		LocalVideoUtils.clearOfflineData();

		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", "old"));
		assertFalse(FileHelper.downloadOfflineVideo("old"));
		assertNotNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", "new"));
		assertTrue(FileHelper.downloadOfflineVideo("new"));
	}

	@Test
	public void keepingTheLinkStoresTheKeepAndTopicsAndDropsTheLocalCopies() {
		ScanVideo video = new ScanVideo();
		video.wid = "w1";
		video.title = "煎蛋";
		Topic topic = new Topic();
		topic.cid = "1001";
		topic.name = "美食";
		video.topics = new ArrayList<Topic>(Arrays.asList(topic));
		ZeromVideoDao.getInstance().save(new ZeromVideo(video));
		OfflineVideoDao.getInstance().save(new OfflineVideo(video));
		Activity activity = Robolectric.setupActivity(Activity.class);

		// Clicking the dialog's negative button and idling the main looper lets the keep complete:
		// keepDownload 0, topics stored with the keep, zerom and offline rows deleted.
		Keeper.keep(activity, null, video, "ptop", false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		KeepVideo kv = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", "w1");
		assertEquals(0, kv.keepDownload);
		assertEquals("美食", kv.getTopics().get(0).name);
		assertNull(ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", "w1"));
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", "w1"));

		// kept already: no second dialog
		ShadowAlertDialog.reset();
		// Once a KeepVideo for w1 exists, keep shows no dialog, only the toast.
		Keeper.keep(activity, null, video, "ptop", false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
	}
}
