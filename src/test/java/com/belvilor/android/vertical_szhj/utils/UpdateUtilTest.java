/*
 * Writes an old-version app database directly with SQLiteDatabase, runs UpdateUtil.updateBefore on
 * it, and checks the result through the DAOs. The checks cover two things: old favourite and
 * download rows must have become KeepVideo rows, and columns added by later versions must exist.
 * oldDatabase writes the file at Config.DEFAULT_DATABASE's database path and stamps its
 * user_version; it must run before updateBefore.
 */
package com.belvilor.android.vertical_szhj.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.utils.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UpdateUtil.updateBefore's steps run on a database of an older version when it is opened.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class UpdateUtilTest {

	/** The video columns of version 35, before hotness, ctag, predl, loop and slow. */
	private static final String OLD_VIDEO = "(wid VARCHAR PRIMARY KEY, title VARCHAR, duration INTEGER, url VARCHAR,"
			+ " createTime BIGINT, watchCount INTEGER, sourceType INTEGER, videoSize VARCHAR, updateTime BIGINT)";

	/** Leaves a database of that version, with the old ldw table and the statements run on it. */
	private static void oldDatabase(int version, String... statements) {
		Context context = RuntimeEnvironment.getApplication();
		File path = context.getDatabasePath(Config.DEFAULT_DATABASE);
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		// The ldw table is created without a position column, so the position check in
		// assertColumnsOfVersion42 fails unless the upgrade adds that column.
		old.execSQL("CREATE TABLE ldw (id INTEGER PRIMARY KEY AUTOINCREMENT, wid VARCHAR, ctag VARCHAR,"
				+ " hash INTEGER, refer VARCHAR, isSend INTEGER)");
		for (String sql : statements) {
			old.execSQL(sql);
		}
		// setVersion writes SQLite's user_version, the number SQLiteOpenHelper compares against
		// when it opens the database.
		old.setVersion(version);
		old.close();
	}

	/** The ldw table takes the view's position, and the topic tables have their headline. */
	private static void assertColumnsOfVersion42() {
		LdwEvent event = new LdwEvent("w1", "c1", 1, "ptop");
		event.position = 7;
		// saveCountOf returns the stored rows, and reading position 7 back shows the column exists
		// and holds values.
		assertEquals(7, LdwEventDao.getInstance().saveCountOf(event).get(0).position);
		SQLiteDatabase db = ServiceManager.getDatabaseManager().openDatabase(Config.DEFAULT_DATABASE).getReadableDatabase();
		// rawQuery throws when headline is not a column, so each of these queries fails the test
		// for a table without it.
		db.rawQuery("SELECT headline FROM v_topic", null).close();
		db.rawQuery("SELECT headline FROM my_topic", null).close();
	}

	@Test
	public void upgradeFrom35MovesFavouritesAndDownloadsIntoKeepAndAddsColumns() throws Exception {
		oldDatabase(35, "CREATE TABLE v_fav " + OLD_VIDEO, "CREATE TABLE v_downloads " + OLD_VIDEO,
				"INSERT INTO v_fav (wid, title, updateTime) VALUES ('f1', 'fav one', 1)",
				"INSERT INTO v_downloads (wid, title, updateTime) VALUES ('d1', 'downloaded', 2)",
				"INSERT INTO v_downloads (wid, title, updateTime) VALUES ('d2', 'file gone', 3)");
		// Only d1 gets a segment file in the real downloads dir. d2 has none, so the two downloads
		// are moved differently.
		File segment = new File(FileHelper.getRealDownloadsDir(), "d1/0.mp4");
		segment.getParentFile().mkdirs();
		segment.createNewFile();

		UpdateUtil.updateBefore();
		List<KeepVideo> kept = new ArrayList<KeepVideo>(KeepVideoDao.getInstance().getAll(KeepVideo.class));

		List<String> wids = new ArrayList<String>();
		for (KeepVideo kv : kept) {
			wids.add(kv.wid + ":" + kv.keepDownload + ":" + kv.downloadStatus);
		}
		Collections.sort(wids);
		// The entries are sorted wid:keepDownload:downloadStatus strings. d1, whose file exists,
		// gets 2 and 3. d2, whose file is gone, and f1, from the favourites, both get 0 and 0.
		assertEquals("[d1:2:3, d2:0:0, f1:0:0]", wids.toString());
		// the old tables read with the columns the upgrade added
		assertEquals("fav one", FavVideoDao.getInstance().getAll(FavVideo.class).get(0).title);
		assertColumnsOfVersion42();
	}

	@Test
	public void upgradeFrom30AddsTheColumnsOfLaterVersions() {
		// Version 30 with only the ldw table: there are no favourite or download rows to move, yet
		// the later columns must still appear.
		oldDatabase(30);
		UpdateUtil.updateBefore();
		assertColumnsOfVersion42();
	}
}
