package com.belvilor.android.vertical_szhj.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.vertical_szhj.ui.MainActivity;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Listed-video views stored by the adapters and reported as "ldw" events.
 */
@RunWith(RobolectricTestRunner.class)
public class ListedVideosReportTest extends WithStandInServer {

	/** The recorded "ldw" events. */
	private static List<String> ldwEvents() throws Exception {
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
		for (int i = 0; i < 6; i++) {
			ScanVideo v = new ScanVideo();
			v.wid = "vd10000" + i;
			v.ctag = "s";
			v.title = "video " + i;
			videos.add(v);
		}
		adapter.setList(videos);
		FrameLayout parent = new FrameLayout(activity);
		for (int i = 0; i < 6; i++) {
			adapter.getView(i, null, parent);
		}

		List<String> events = ldwEvents();
		assertEquals(1, events.size());
		// the five unsent views, each as wid#ctag#attr~
		assertTrue(events.get(0), events.get(0).matches(".*\"wids:(vd10000[0-4]#s#[0-9_]+~){5}\",\"refer:psr.*"));
		// the sixth waits for the next report
		assertEquals(1, LdwEventDao.getInstance().getBySend("psr").size());
	}

	@Test
	public void leavingTheHomeReportsTheUnsentViewsOfEachRefer() throws Exception {
		LdwEventDao.getInstance().saveCountOf(new LdwEvent("a1", "c", 1, "pt1"));
		LdwEventDao.getInstance().saveCountOf(new LdwEvent("a2", "c", 2, "pt1"));
		LdwEvent other = new LdwEvent("b1", "d", 3, "pt2");
		other.position = 2;
		LdwEventDao.getInstance().saveCountOf(other);

		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		home.pause().stop().destroy();

		String all = ldwEvents().toString();
		assertTrue(all, all.contains("wids:a1#c#0_0_0_0~a2#c#0_0_0_0~\",\"refer:pt1"));
		assertTrue(all, all.contains("wids:b1#d#2_0_0_0~\",\"refer:pt2"));
		assertTrue(LdwEventDao.getInstance().getBySendGroupByRefer().isEmpty());
	}
}
