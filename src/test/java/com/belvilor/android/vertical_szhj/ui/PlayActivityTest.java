/*
 * Opens PlayActivity the way a caller does, through PlayActivity.invoke on a plain Robolectric
 * activity, then builds the real activity from the intent that was started for result. Each test
 * then drives the PlayFragment through playback, history, related videos, the item menu,
 * orientation, errors or completion. Videos come from a synchronous server call, and offline
 * copies are written as a 2048-byte 0.mp4 next to a downloaded OfflineVideo record. setNetwork
 * sets the active network type first, because the wifi and mobile cases differ in the prompt shown
 * and in where related videos come from. Playing state and related lists arrive asynchronously and
 * are awaited.
 */
package com.belvilor.android.vertical_szhj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.content.VideosContent;
import com.belvilor.android.vertical_szhj.player.PlayFragment;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import io.vov.vitamio.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Playing through PlayActivity, PlayFragment and the player, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest extends WithStandInServer {

	/**
	 * Installs a connected NetworkInfo of the given type, with subtype 0 and available set to
	 * true, as the active network.
	 */
	private static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static ArrayList<Video> serverVideos() {
		// Blocking call on the test thread for three videos; the datas of the parsed VideosContent
		// are copied into a new ArrayList, so callers can edit them and pass them to open.
		String json = ServiceManager.getNetworkService().getSync(WaquAPI.PREVIOUS_VIDEOS + "?size=3");
		return new ArrayList<Video>(JsonUtil.fromJson(json, VideosContent.class).datas);
	}


	/**
	 * invoke needs a caller activity and starts PlayActivity for result, so
	 * getNextStartedActivityForResult yields the intent carrying the list, the position and the
	 * "phome" source.
	 */
	private static PlayActivity open(ArrayList<? extends Video> videos, int position) {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PlayActivity.invoke(caller, videos, position, "phome", "");
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
	}

	/**
	 * Pre-order search that returns the first TextView whose text equals the string exactly, or
	 * null; the instanceof test in the loop condition keeps leaf views out of the loop.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * True only once the related list exists and has at least one entry.
	 */
	private static boolean hasRelated(PlayActivity play) {
		return play.getRelationVideos() != null && !play.getRelationVideos().isEmpty();
	}

	@Test
	public void playsChosenVideoSavesHistoryLoadsRelatedAndReturnsIt() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		ArrayList<Video> videos = serverVideos();
		final PlayActivity play = open(videos, 1);
		final PlayFragment fragment = play.mPlayer.getPlayer().getPlayFragment();

		// Playback of index 1 is awaited; by then the loading icon must be gone and a history
		// record for that wid saved.
		await(() -> fragment.getVideoView().isPlaying());
		assertEquals(videos.get(1).wid, fragment.getCurVideo().wid);
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.iv_loading).getVisibility());
		assertTrue(HisVideoDao.getInstance().getForEq(HisVideo.class, "wid", videos.get(1).wid) != null);
		await(() -> hasRelated(play));

		// the action bar's "more" opens the item menu, whose offline entry records the video
		withText(play.findViewById(R.id.vda_action_bar), play.getString(R.string.play_action_more)).performClick();
		withText(shadowOf(play.getApplication()).getLatestPopupWindow().getContentView(), play.getString(R.string.action_offline)).performClick();
		assertNotNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", videos.get(1).wid));

		// back in landscape only returns to portrait
		fragment.switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, false);
		play.onBackPressed();
		assertFalse(play.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, fragment.getPlayMode());

		// The second back press finishes with RESULT_OK and an extra_video whose wid is the played
		// video's.
		play.onBackPressed();
		assertTrue(play.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
		Video returned = (Video) shadowOf(play).getResultIntent().getSerializableExtra("extra_video");
		assertEquals(videos.get(1).wid, returned.wid);
	}

	/**
	 * Writes 2048 zero bytes to offlineDir/wid/0.mp4 so the file is non-empty, then saves an
	 * OfflineVideo copied from video, marked downloaded and given the passed updateTime.
	 */
	private static OfflineVideo storeOffline(Video video, long updateTime) throws Exception {
		File dir = new File(FileHelper.getOfflineDir(), video.wid);
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "0.mp4"));
		out.write(new byte[2048]);
		out.close();
		OfflineVideo ov = new OfflineVideo(video);
		ov.updateTime = updateTime;
		ov.downloadStatus = DownloadableVideo.STATUS_DOWNLOADED;
		OfflineVideoDao.getInstance().save(ov);
		return ov;
	}

	@Test
	public void withoutWifiPlaysStoredVideoWithLocalRelatedAndEndsWithoutReturningIt() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		ArrayList<Video> videos = serverVideos();
		long now = System.currentTimeMillis();
		// The older copy is stored 60000 ms (one minute) before now and left out of the played
		// list; on mobile data it must be the only related video.
		Video older = storeOffline(videos.get(1), now - 60000);
		ArrayList<OfflineVideo> list = new ArrayList<OfflineVideo>();
		// a video without a size plays at the screen's width
		videos.get(0).videoSize = "";
		list.add(storeOffline(videos.get(0), now));
		final PlayActivity play = open(list, 0);
		final PlayFragment fragment = play.mPlayer.getPlayer().getPlayFragment();

		await(() -> fragment.getVideoView().isPlaying());
		// On mobile data, playing the stored copy must not raise any alert dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ScreenUtil.getScreenWidth(play), fragment.getVideoView().getLayoutParams().width);
		await(() -> hasRelated(play));
		assertEquals(1, play.getRelationVideos().size());
		assertEquals(older.wid, play.getRelationVideos().get(0).wid);

		// Idling for the duration plus 1000 ms runs playback to its end. Completion must then set
		// maxWatchDuration above zero, and unlike back in the wifi test, finish leaves out
		// extra_video.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fragment.getVideoView().getDuration() + 1000));
		assertTrue(fragment.isCompletion());
		assertTrue(HisVideoDao.getInstance().getForEq(HisVideo.class, "wid", videos.get(0).wid).maxWatchDuration > 0);
		play.finish();
		assertFalse(shadowOf(play).getResultIntent().hasExtra("extra_video"));
	}

	@Test
	public void preloadedVideoFailingLocallyThenOnlineShowsTheErrorDialog() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		ArrayList<OfflineVideo> list = new ArrayList<OfflineVideo>();
		list.add(storeOffline(serverVideos().get(0), System.currentTimeMillis()));
		// predl marks the stored copy; the fragment then gets two errors, so the first falls back
		// to online playback and the second ends in the dialog.
		list.get(0).predl = true;
		final PlayActivity play = open(list, 0);
		final PlayFragment fragment = play.mPlayer.getPlayer().getPlayFragment();
		// Errors are injected only after a current video is loaded, so onError acts on it.
		await(() -> fragment.getCurVideo() != null);

		// the local copy fails, so it plays online, and that fails too
		fragment.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		fragment.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// Running queued main-looper work lets the dialog show before the latest alert dialog is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(play.getString(R.string.VideoView_error_text_unknown),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void relatedVideoStartsFromItsBeginningNotTheSavedPosition() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// The extra 5000 is a start position in milliseconds for the chosen video; the related
		// video must not inherit it, so its position must stay below 5000.
		PlayActivity.invoke(caller, serverVideos(), 1, "phome", "", 5000);
		final PlayActivity play = Robolectric.buildActivity(PlayActivity.class,
				shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
		final PlayFragment fragment = play.mPlayer.getPlayer().getPlayFragment();
		await(() -> fragment.getVideoView().isPlaying());
		await(() -> hasRelated(play));
		final String related = play.getRelationVideos().get(0).wid;

		// the header takes list position 0
		play.onItemClick(null, null, 1, 1);
		// Idling 200 ms lets the posted switch run before the new video is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		await(() -> related.equals(fragment.getCurVideo().wid) && fragment.getVideoView().isPlaying());
		assertTrue(fragment.getVideoView().getCurrentPosition() < 5000);
	}
}
