/*
 * Robolectric tests of HomeActivity: its buttons start the category, gallery, Irish-language and
 * map screens with the right extras, declining the update offer leaves a refresh icon that starts
 * DownloadUpdateActivity for a result, and a later resume changes the gallery thumbnail.
 */
package ie.obledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@After
	public void tearDown() {
		FeedServer.stop();
	}

	/**
	 * Clicks the view and returns the intent it started.
	 */
	private Intent tap(HomeActivity home, int id) {
		home.findViewById(id).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void buttonsOpenTheirScreens() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// Each row pairs a button with the slug and title resources CategoriesActivity must
		// receive as categorySlug and categoryTitle.
		int[][] buttons = { { R.id.pointsOfInterestButton, R.string.pointsOfInterest, R.string.PointsofInterest },
				{ R.id.amenitiesButton, R.string.amenities, R.string.Amenities },
				{ R.id.accomodationFoodButton, R.string.accomomdationFood, R.string.AccomodationFood },
				{ R.id.activitiesButton, R.string.activities, R.string.Activities } };
		for (int[] button : buttons) {
			Intent categories = tap(home, button[0]);
			assertEquals(CategoriesActivity.class.getName(), categories.getComponent().getClassName());
			assertEquals(home.getString(button[1]), categories.getStringExtra("categorySlug"));
			assertEquals(home.getString(button[2]), categories.getStringExtra("categoryTitle"));
		}
		assertEquals(GalleryActivity.class.getName(), tap(home, R.id.galleryImageView).getComponent().getClassName());
		assertEquals(GaeilgeActivity.class.getName(), tap(home, R.id.gailgeButton).getComponent().getClassName());
		assertEquals(BrowseMapActivity.class.getName(), tap(home, R.id.browseMapImage).getComponent().getClassName());
	}

	@Test
	public void decliningUpdateLeavesRefreshControl() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// After noButton the prompt shows the updateSuggested text, the yes frame is gone and
		// updateImage stays as the way to update.
		home.findViewById(R.id.noButton).performClick();

		assertEquals(home.getString(R.string.updateSuggested),
				((TextView) home.findViewById(R.id.updateTextView)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.frameLayoutUpdateYes).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.updateImage).getVisibility());
		home.findViewById(R.id.updateImage).performClick();
		assertEquals(DownloadUpdateActivity.class.getName(),
				shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void laterResumeShowsGalleryThumbnail() throws Exception {
		FeedServer.download();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		ImageView gallery = (ImageView) controller.get().findViewById(R.id.galleryImageView);
		// The drawable shown after the first setup is kept for comparison.
		Drawable first = gallery.getDrawable();
		// The full pause to resume cycle runs onRestart and onResume again; the test then waits up
		// to 200 rounds of 20 ms for another drawable.
		controller.pause().stop().restart().start().resume();
		FeedServer.idleUntil(() -> gallery.getDrawable() != first);
		// assertNotSame compares identity, so any newly set drawable passes, even one that looks
		// the same.
		assertNotSame(first, gallery.getDrawable());
	}
}
