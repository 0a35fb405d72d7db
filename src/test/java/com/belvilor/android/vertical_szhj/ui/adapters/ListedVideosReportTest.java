/*
 * Checks how the list adapters record each listed video as an LdwEvent, and how recorded views are
 * reported as "ldw" lines in the events file under the app's files dir. It also checks the
 * adapters' offline icon and the recorded topic ids. Tests bind rows through getView, call
 * analyticsScanedWids directly, or seed LdwEventDao and take MainActivity through its lifecycle.
 * They then match the written lines against the "wids:...","refer:..." layout. Tests that read the
 * events file through ldwEvents run with @Config(application = Application.class), since it takes
 * the files dir from Application.getInstance().
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.MainActivity;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listed-video views stored by the adapters and reported as "ldw" events, and the list adapters'
 * row actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ListedVideosReportTest extends WithStandInServer {

	/** The recorded "ldw" events. */
	private static List<String> ldwEvents() throws Exception {
		// Keeps every line of the "events" file that contains the quoted token "ldw". A missing
		// file makes readAllLines throw, which fails the test.
		List<String> events = new ArrayList<String>();
		File store = new File(Application.getInstance().getFilesDir(), "events");
		for (String line : Files.readAllLines(store.toPath(), StandardCharsets.UTF_8)) {
			if (line.contains("\"ldw\"")) {
				events.add(line);
			}
		}
		return events;
	}

	@Test
	@Config(application = Application.class)
	public void everyFifthListedVideoReportsTheUnsentOnes() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		SearchAdapter adapter = new SearchAdapter(activity, "psr");
		List<Object> videos = new ArrayList<Object>();
		// Six ScanVideos, vd100000 to vd100005, all with ctag s and refer psr.
		for (int i = 0; i < 6; i++) {
			ScanVideo v = new ScanVideo();
			v.wid = "vd10000" + i;
			v.ctag = "s";
			v.title = "video " + i;
			videos.add(v);
		}
		adapter.setList(videos);
		FrameLayout parent = new FrameLayout(activity);
		// Binding rows 0 to 5 one by one: the report fires on the fifth bind, leaving the sixth
		// unsent.
		for (int i = 0; i < 6; i++) {
			adapter.getView(i, null, parent);
		}

		List<String> events = ldwEvents();
		// One event only, since six views make one full batch of five.
		assertEquals(1, events.size());
		// the five unsent views, each as wid#ctag#attr~
		assertTrue(events.get(0), events.get(0).matches(".*\"wids:(vd10000[0-4]#s#[0-9_]+~){5}\",\"refer:psr.*"));
		// the sixth waits for the next report
		assertEquals(1, LdwEventDao.getInstance().getBySend("psr").size());
	}

	@Test
	public void leavingTheHomeReportsTheUnsentViewsOfEachRefer() throws Exception {
		// Two unsent rows of refer pt1 and one of refer pt2 whose position is 2. The report must
		// group rows by refer and write the position as the first attr field.
		LdwEventDao.getInstance().saveCountOf(new LdwEvent("a1", "c", 1, "pt1"));
		LdwEventDao.getInstance().saveCountOf(new LdwEvent("a2", "c", 2, "pt1"));
		LdwEvent other = new LdwEvent("b1", "d", 3, "pt2");
		other.position = 2;
		LdwEventDao.getInstance().saveCountOf(other);

		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		home.pause().stop().destroy();

		String all = ldwEvents().toString();
		// a1 and a2 have no position set, so their attr is 0_0_0_0. b1's position 2 gives 2_0_0_0.
		assertTrue(all, all.contains("wids:a1#c#0_0_0_0~a2#c#0_0_0_0~\",\"refer:pt1"));
		assertTrue(all, all.contains("wids:b1#d#2_0_0_0~\",\"refer:pt2"));
		// After destroy, no group of unsent views remains.
		assertTrue(LdwEventDao.getInstance().getBySendGroupByRefer().isEmpty());
	}

	@Test
	@Config(application = Application.class)
	public void eachReportedViewKeepsItsOwnPositionAndFlags() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		TopicVideoListAdapter list = new TopicVideoListAdapter(activity, "pl");
		TopicVideoListBigModelAdapter big = new TopicVideoListBigModelAdapter(activity, "pb");
		SearchAdapter small = new SearchAdapter(activity, "ps");
		// For i = 0 to 4, the fourth argument 2 - i % 2 gives 2,1,2,1,2, and the big adapter's
		// last argument i % 2 gives 0,1,0,1,0. For i = 1 the list adapter therefore writes
		// 1_1_1_0, the big one 1_1_1_1, and SearchAdapter, which gets no flags, 1_0_0_0.
		for (int i = 0; i < 5; i++) {
			ScanVideo v = new ScanVideo();
			v.wid = "vd20000" + i;
			v.ctag = "s";
			list.analyticsScanedWids(v, "pl", i, 2 - i % 2, 1);
			big.analyticsScanedWids(v, "pb", i, 2 - i % 2, 1, i % 2);
			small.analyticsScanedWids(v, "ps", i);
		}
		String all = ldwEvents().toString();
		// Only the first three entries of each five-video batch are matched, as a substring of the
		// written wids.
		assertTrue(all, all.contains("wids:vd200000#s#0_2_1_0~vd200001#s#1_1_1_0~vd200002#s#2_2_1_0~"));
		assertTrue(all, all.contains("wids:vd200000#s#0_2_1_0~vd200001#s#1_1_1_1~vd200002#s#2_2_1_0~"));
		assertTrue(all, all.contains("wids:vd200000#s#0_0_0_0~vd200001#s#1_0_0_0~vd200002#s#2_0_0_0~"));
	}

	/** A listed video whose segment file is in the folder. */
	private static ScanVideo stored(String wid, String dir) throws Exception {
		ScanVideo v = new ScanVideo();
		v.wid = wid;
		v.title = wid;
		// Creates an empty <dir>/<wid>/0.mp4, so a file for the video is present in that folder.
		File f = new File(dir, wid + "/0.mp4");
		f.getParentFile().mkdirs();
		f.createNewFile();
		return v;
	}

	/** Binds the video as the adapter's only row and taps the row's offline icon. */
	private static <T> void tapOfflineIcon(AbsListAdapter<T> adapter, T video, Activity activity) {
		adapter.setList(new ArrayList<T>(Arrays.asList(video)));
		ListView lv = new ListView(activity);
		// The adapter is given the ListView before getView builds the row, and the click then goes
		// to that row's img_offline view.
		adapter.setAbsView(lv);
		adapter.getView(0, null, lv).findViewById(R.id.img_offline).performClick();
	}

	@Test
	@Config(application = Application.class)
	public void offlineIconOnAKeptFileOfflinesNothing() throws Exception {
		// The file sits in the real downloads dir and the video is kept in KeepVideoDao, so the
		// tap must create no OfflineVideo row.
		ScanVideo v = stored("vd300001", FileHelper.getRealDownloadsDir());
		KeepVideoDao.getInstance().save(new KeepVideo(v));
		Activity activity = Robolectric.setupActivity(Activity.class);
		tapOfflineIcon(new HotsVideoListAdapter(activity, "phome"), v, activity);
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", "vd300001"));
	}

	@Test
	@Config(application = Application.class)
	public void offlineIconOnAnUnkeptLocalFileAsksHowToKeep() throws Exception {
		// The file sits in the offline dir and there is no KeepVideo row, so the tap must show a
		// dialog.
		ScanVideo v = stored("vd300002", FileHelper.getOfflineDir());
		Activity activity = Robolectric.setupActivity(Activity.class);
		tapOfflineIcon(new TopicVideoListBigModelAdapter(activity, "pto"), v, activity);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void topicsRecordAShortCidAfterALongerOne() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		TopicsAdapter adapter = new TopicsAdapter(activity);
		List<Topic> topics = new ArrayList<Topic>();
		// "23" is a substring of "1023". Views of rows 0, 1 and 0 must still record each cid once,
		// in first-view order, which gives "1023~23~".
		for (String cid : new String[] {"1023", "23"}) {
			Topic t = new Topic();
			t.cid = cid;
			t.name = cid;
			topics.add(t);
		}
		adapter.setList(topics);
		FrameLayout parent = new FrameLayout(activity);
		for (int i : new int[] {0, 1, 0}) {
			adapter.getView(i, null, parent);
		}
		assertEquals("1023~23~", adapter.getScanedCids());
	}
}
