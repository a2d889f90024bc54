/*
 * Covers the update path: Home's check through UpdateService, the status line Home shows, and the
 * DownloadUpdateActivity result Home receives. setUp runs a full download and stores an old
 * dateModified so that Home starts a check. openHomeAndCheck runs the started service by hand.
 * runUpdate taps yes, runs the update screen and hands its result back to Home.
 */
package ie.obledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Update check (UpdateService and Home's status line) and update download.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The HomeActivity under test. Each test or openHomeAndCheck sets it, and status reads its
	 * update line.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		FeedServer.download();
		// a date other than today makes Home check the feed
		RuntimeEnvironment.getApplication().getSharedPreferences("ObleDor", 0).edit()
				.putString("dateModified", "20000101").commit();
	}

	@After
	public void tearDown() {
		FeedServer.stop();
	}

	private SQLiteDatabase database() {
		return RuntimeEnvironment.getApplication().openOrCreateDatabase("ObleDorDataBase", 0, null);
	}

	private String status() {
		return ((TextView) home.findViewById(R.id.updateTextView)).getText().toString();
	}

	private void openHomeAndCheck() {
		home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals(home.getString(R.string.checkingUpdate), status());
		Intent check = shadowOf(home).getNextStartedService();
		assertEquals(UpdateService.class.getName(), check.getComponent().getClassName());
		// Robolectric only records started services, so the test builds UpdateService from the
		// same intent and calls onHandleIntent itself.
		Robolectric.buildService(UpdateService.class, check).create().get().onHandleIntent(check);
		FeedServer.idle();
	}

	@Test
	public void changedFeedOffersUpdate() {
		SQLiteDatabase db = database();
		// Replacing the stored feed with an empty post list makes it differ from the served feed,
		// so the check must offer the update.
		db.execSQL("UPDATE FEED SET feed = ?", new Object[] { "{\"posts\": []}" });
		db.close();
		openHomeAndCheck();
		assertEquals(home.getString(R.string.updateAvailable), status());
		assertEquals(View.VISIBLE, home.findViewById(R.id.frameLayoutUpdateYes).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.frameLayoutUpdateNo).getVisibility());
	}

	@Test
	public void sameFeedIsUpToDate() {
		openHomeAndCheck();
		assertEquals(home.getString(R.string.updateToDate), status());
		assertEquals(View.VISIBLE, home.findViewById(R.id.updateImage).getVisibility());
	}

	private Activity runUpdate() {
		home.findViewById(R.id.yesButton).performClick();
		// Yes starts the update screen for a result, and its intent is reused to build that
		// screen.
		Intent update = shadowOf(home).getNextStartedActivityForResult().intent;
		Activity activity = Robolectric.buildActivity(DownloadUpdateActivity.class, update).setup().get();
		FeedServer.idle();
		assertTrue(activity.isFinishing());
		// receiveResult passes the update screen's result code and data back to Home, the way
		// onActivityResult would.
		shadowOf(home).receiveResult(update, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		return activity;
	}

	@Test
	public void updateReplacesPostsAndStoresDate() {
		home = Robolectric.setupActivity(HomeActivity.class);
		SQLiteDatabase db = database();
		// Deleting one post leaves 34 rows, so a count of 35 after the update shows that the posts
		// were rewritten from the feed.
		db.execSQL("DELETE FROM POSTS WHERE slug = ?", new Object[] { "elly-bay" });
		db.close();
		Activity update = runUpdate();

		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		db = database();
		Cursor posts = db.rawQuery("SELECT slug FROM POSTS", null);
		assertEquals(35, posts.getCount());
		posts.close();
		db.close();
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), home
				.getSharedPreferences("ObleDor", 0).getString("dateModified", null));
		assertEquals(home.getString(R.string.updateToDate), status());
	}

	@Test
	public void unreachableFeedCancelsUpdateAndHomeShowsFailure() {
		home = Robolectric.setupActivity(HomeActivity.class);
		// Stopping the server after Home has opened makes the update's fetch fail.
		FeedServer.stop();
		Activity update = runUpdate();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
		assertEquals(home.getString(R.string.updateFailed), status());
	}

	@Test
	public void missingThumbnailCancelsUpdate() {
		home = Robolectric.setupActivity(HomeActivity.class);
		// With thumbnails dropped, the update must end with RESULT_CANCELED.
		FeedServer.dropThumbnails();
		Activity update = runUpdate();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
	}
}
