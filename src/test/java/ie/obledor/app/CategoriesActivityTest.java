/*
 * Robolectric tests of CategoriesActivity over the sample feed that setUp downloads through
 * FeedServer and tearDown stops serving. Each test opens the screen with a category slug and
 * title, taps rows through FeedServer.clickRow, and checks which fragment fills fragmentContainer,
 * what the lists bind, the thumbnails and the intents started. The fragments go from category list
 * to a subcategory's posts to a post's details, and back presses walk that stack down until the
 * activity finishes.
 */
package ie.obledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.nostra13.universalimageloader.core.ImageLoader;

@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {
	private ActivityController<CategoriesActivity> controller;
	private CategoriesActivity activity;

	@Before
	public void setUp() throws Exception {
		// Runs the app's own first-run download, so the database holds the sample feed before any
		// screen opens.
		FeedServer.download();
	}

	@After
	public void tearDown() {
		FeedServer.stop();
	}

	/**
	 * Both extras are resource strings, the slug under categorySlug and the display title under
	 * categoryTitle; idling after setup lets the queued loads fill the list.
	 */
	private void open(int slug, int title) {
		Intent intent = new Intent().putExtra("categorySlug", string(slug)).putExtra("categoryTitle", string(title));
		controller = Robolectric.buildActivity(CategoriesActivity.class, intent).setup();
		activity = controller.get();
		FeedServer.idle();
	}

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private ListView list(int id) {
		return (ListView) activity.findViewById(id);
	}

	/**
	 * Returns whichever fragment currently fills fragmentContainer.
	 */
	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsChildCategoriesUnderColouredHeader() {
		open(R.string.pointsOfInterest, R.string.PointsofInterest);
		ListView categories = list(android.R.id.list);
		// Position 0 is the header row, showing the category title over the pink nav bar drawable.
		View header = categories.getAdapter().getView(0, null, categories);
		assertEquals("Points of Interest", text(header, R.id.categoryHeader));
		assertEquals(R.drawable.nav_bar_pink, shadowOf(header.getBackground()).getCreatedFromResId());
		// header, seven children, footer
		assertEquals(9, categories.getAdapter().getCount());
		assertEquals("Beaches", text(categories.getAdapter().getView(1, null, categories), R.id.subCatTitle));

		// Taps on the header and on the footer at position 8 must leave the category list shown.
		FeedServer.clickRow(categories, 0);
		FeedServer.clickRow(categories, 8);
		assertTrue(shown() instanceof CategoryListFragment);

		// back on the screen, the list queries again and binds its shown rows again
		controller.pause().resume();
		FeedServer.idle();
		// getChildAt returns the row the ListView laid out itself, unlike getView, so this checks
		// the row bound after the resume; child 1 follows the header.
		View beaches = categories.getChildAt(1);
		assertEquals("Beaches", text(beaches, R.id.subCatTitle));
		// Clicking Beaches with the list's own id for that position opens its posts, where Cross
		// Beach is expected at position 1.
		categories.performItemClick(beaches, 1, categories.getItemIdAtPosition(1));
		FeedServer.idle();
		ListView posts = list(R.id.subCategoryList);
		assertEquals("Cross Beach", text(posts.getAdapter().getView(1, null, posts), R.id.postTitle));
	}

	@Test
	public void subCategoryShowsPostsMapAndDetailsAndBackWalksBack() throws Exception {
		open(R.string.amenities, R.string.Amenities);
		// Bike Hire: a post without thumbnail shows its category's placeholder
		FeedServer.clickRow(list(android.R.id.list), 1);
		ListView posts = list(R.id.subCategoryList);
		View bikeHire = posts.getAdapter().getView(1, null, posts);
		assertEquals("Erris Bike Hire", text(bikeHire, R.id.postTitle));
		assertEquals(R.drawable.placeholder_bike_hire, shadowOf(((ImageView) bikeHire
				.findViewById(R.id.postThumbnail)).getDrawable()).getCreatedFromResId());

		// Back returns to the category list, so the next tap on position 5 chooses another
		// subcategory.
		activity.onBackPressed();
		FeedServer.idle();
		// Tourist Information: a post with subtitle and thumbnail
		FeedServer.clickRow(list(android.R.id.list), 5);
		posts = list(R.id.subCategoryList);
		View office = posts.getAdapter().getView(1, null, posts);
		// With a subtitle, postTitle is gone and postTitleB carries the title.
		assertEquals(View.GONE, office.findViewById(R.id.postTitle).getVisibility());
		assertEquals("Belmullet Tourist Office", text(office, R.id.postTitleB));
		assertEquals("Open all year", text(office, R.id.postSubtitle));
		ImageView thumbnail = (ImageView) office.findViewById(R.id.postThumbnail);
		// Waits up to 200 rounds of 20 ms for the loaded bitmap to replace the placeholder;
		// getCreatedFromResId reads -1 for a drawable not made from a resource.
		FeedServer.idleUntil(() -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == -1);
		assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
		assertEquals(-1, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());

		// button1 opens the whole subcategory on ShowOnMapActivity, passing its slug under
		// subCategory.
		activity.findViewById(R.id.button1).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowOnMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("tourist-information", map.getStringExtra("subCategory"));

		// A tap on position 2 leaves SubCategoriesFragment on top, while position 1 replaces it
		// with DetailsFragment.
		FeedServer.clickRow(posts, 2);
		assertTrue(shown() instanceof SubCategoriesFragment);
		FeedServer.clickRow(posts, 1);
		assertTrue(shown() instanceof DetailsFragment);

		// Each back pops one fragment, details then posts, and a back on the category list
		// finishes the activity.
		activity.onBackPressed();
		FeedServer.idle();
		assertTrue(shown() instanceof SubCategoriesFragment);
		activity.onBackPressed();
		FeedServer.idle();
		assertTrue(shown() instanceof CategoryListFragment);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatedScreenKeepsOneListAndBackCloses() {
		open(R.string.amenities, R.string.Amenities);
		// recreate rebuilds the activity from saved state; one back stack entry shows the restored
		// list was not added a second time, so one back closes the screen.
		controller.recreate();
		activity = controller.get();
		FeedServer.idle();
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(shown() instanceof CategoryListFragment);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recycledRowShowsItsOwnPlaceholderAndEarlyBackIsSafe() throws Exception {
		open(R.string.amenities, R.string.Amenities);
		// Shops: Bangor Erris Shop has no thumbnail, Main Street Stores has one
		FeedServer.clickRow(list(android.R.id.list), 4);
		ListView posts = list(R.id.subCategoryList);
		// Clearing the memory cache makes the thumbnail load again, so that load is still running
		// when the row is reused.
		ImageLoader.getInstance().clearMemoryCache();
		// The view made for position 2, Main Street Stores with its thumbnail, is rebound to
		// position 1, Bangor Erris Shop without one.
		View row = posts.getAdapter().getView(2, null, posts);
		posts.getAdapter().getView(1, row, posts);
		// a later load of the same image ends after the one the row started
		ImageView later = (ImageView) posts.getAdapter().getView(2, null, posts).findViewById(R.id.postThumbnail);
		// Waiting for the second view's bitmap and then idling lets the first load finish too; the
		// reused row must still show the generic placeholder, not that bitmap.
		FeedServer.idleUntil(() -> later.getDrawable() instanceof BitmapDrawable);
		FeedServer.idle();
		assertEquals("Bangor Erris Shop", text(row, R.id.postTitle));
		assertEquals(R.drawable.placeholder, shadowOf(((ImageView) row
				.findViewById(R.id.postThumbnail)).getDrawable()).getCreatedFromResId());

		// back before the chosen post has loaded
		posts.performItemClick(posts.getAdapter().getView(1, null, posts), 1, 0);
		// Running the pending transaction puts the details fragment in the container at once, so
		// back is pressed before idling lets its post load.
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.onBackPressed();
		FeedServer.idle();
		assertTrue(shown() instanceof SubCategoriesFragment);
	}

	@Test
	public void cycleRoutePostOpensCycleMap() {
		open(R.string.activities, R.string.Activities);
		// Cycle Routes, then Carrowmore Lake Loop
		FeedServer.clickRow(list(android.R.id.list), 1);
		FeedServer.clickRow(list(R.id.subCategoryList), 1);

		// A cycle route post opens MapCyclesActivity directly, naming its GeoJSON file under
		// cycleTrail.
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapCyclesActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("Cycle2GeoJSON.geojson", map.getStringExtra("cycleTrail"));
	}
}
