/*
 * Drives the first-run download screen under Robolectric and checks what it leaves behind: row
 * counts in the app's SQLite tables, map database files under the configured path, flags in shared
 * preferences, and which screen it starts next. Each test taps the download button through
 * tapDownload, then reads the database through count and the preferences through prefs. setUp and
 * tearDown wrap every test in FeedServer calls. Tests that want a reachable feed call
 * FeedServer.start() before tapping. The failure cases check that a partial download leaves the
 * feed tables empty and opens DownloadFailedActivity.
 */
package ie.obledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitialDownloadActivityTest {

	@Before
	public void setUp() {
		FeedServer.runTasksInline();
	}

	@After
	public void tearDown() {
		FeedServer.stop();
	}

	/**
	 * Builds the activity through its whole lifecycle and clicks the download button. It then
	 * calls FeedServer.idle() before returning, so the asserts that follow read the state after
	 * the download has run.
	 */
	private InitialDownloadActivity tapDownload() {
		InitialDownloadActivity activity = Robolectric.setupActivity(InitialDownloadActivity.class);
		activity.findViewById(R.id.initialDownLoadButton).performClick();
		FeedServer.idle();
		return activity;
	}

	/**
	 * Opens the same database file the app writes, by its name, and returns the single count(*)
	 * value. The cursor and the database are closed before returning, so each call opens them
	 * afresh.
	 */
	private int count(InitialDownloadActivity activity, String table) {
		SQLiteDatabase db = activity.openOrCreateDatabase("ObleDorDataBase", 0, null);
		Cursor cursor = db.rawQuery("SELECT count(*) FROM " + table, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}

	private SharedPreferences prefs(InitialDownloadActivity activity) {
		return activity.getSharedPreferences(activity.getString(R.string.obleDor), 0);
	}

	@Test
	public void downloadStoresFeedAndMapsThenOpensHome() throws Exception {
		FeedServer.start();
		InitialDownloadActivity activity = tapDownload();

		assertEquals(35, count(activity, "POSTS"));
		assertEquals(2, count(activity, "GALLERY"));
		assertEquals(1, count(activity, "FEED"));
		assertEquals(44, count(activity, "CATEGORYPOST"));
		assertEquals(27, count(activity, "CATEGORIES"));
		// Each of the three map tile databases must exist as a regular file inside the DB_PATH
		// directory.
		for (int db : new int[] { R.string.DB_ObleDorTiles, R.string.DB_CarrowteigeLoopWalks,
				R.string.DB_ErrisHeadLoopWalk }) {
			assertTrue(new File(activity.getString(R.string.DB_PATH), activity.getString(db)).isFile());
		}
		assertTrue(prefs(activity).getBoolean(activity.getString(R.string.initialised), false));
		// dateModified must hold today's date in yyyyMMdd form, the same format UpdateTest relies
		// on when it stores 20000101 to force a check.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()),
				prefs(activity).getString(activity.getString(R.string.dateModified), null));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void serverDownLeavesTablesEmptyAndOpensFailedScreen() {
		// FeedServer.start() is not called here, so the download finds no server.
		InitialDownloadActivity activity = tapDownload();

		for (String table : new String[] { "POSTS", "CATEGORYPOST", "GALLERY", "CATEGORIES", "FEED" }) {
			assertEquals(table, 0, count(activity, table));
		}
		assertFalse(prefs(activity).getBoolean(activity.getString(R.string.initialised), false));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadFailedActivity.class.getName(), next.getComponent().getClassName());

		// Builds the failure screen from the very intent the download screen started. Its button
		// must finish it.
		DownloadFailedActivity failed = Robolectric.buildActivity(DownloadFailedActivity.class, next).setup().get();
		failed.findViewById(R.id.failedButton).performClick();
		assertTrue(failed.isFinishing());
	}

	@Test
	public void missingThumbnailWipesStoredFeed() throws Exception {
		FeedServer.start();
		// Posts are stored before the thumbnails are fetched, so an empty POSTS table afterwards
		// shows that the rows written earlier were removed again.
		FeedServer.dropThumbnails();
		InitialDownloadActivity activity = tapDownload();
		assertEquals(0, count(activity, "POSTS"));
		assertEquals(DownloadFailedActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mapCopyFailureWipesStoredFeed() throws Exception {
		FeedServer.start();
		// a file where the databases directory should be makes every copy fail
		File dir = new File(RuntimeEnvironment.getApplication().getString(R.string.DB_PATH));
		// Deletes any map files first, because File.delete fails on a directory that is not empty.
		File[] maps = dir.listFiles();
		for (int i = 0; maps != null && i < maps.length; i++) {
			maps[i].delete();
		}
		dir.delete();
		// createNewFile must return true, which proves the path now names a plain file and not the
		// directory.
		assertTrue(dir.createNewFile());
		try {
			InitialDownloadActivity activity = tapDownload();
			assertEquals(0, count(activity, "POSTS"));
			assertEquals(0, count(activity, "CATEGORIES"));
			assertEquals(DownloadFailedActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Removes the plain file so that later tests can create the directory again.
			dir.delete();
		}
	}
}
