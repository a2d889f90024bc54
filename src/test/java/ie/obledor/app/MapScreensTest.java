/*
 * Exercises the osmdroid map screens after a full download: the category browse map, the
 * sub-category and single-pin maps, and the cycle route and walk maps. setUp calls
 * FeedServer.download() to fill the database, mounts external storage and grants location
 * permissions. The helpers find the MapView, collect its Marker overlays and read the drawable
 * resource each icon was made from. They also tap a marker and then its bubble's more info button.
 * Most asserts follow FeedServer.idle(), so background loads have finished.
 */
package ie.obledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import microsoft.mappoint.TileSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	@Before
	public void setUp() throws Exception {
		FeedServer.download();
		// a device with its storage mounted, whose user allows location
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown() {
		FeedServer.stop();
	}

	/**
	 * The map is the first child of the activity's content view. The cast fails if the layout puts
	 * another view first.
	 */
	private static MapView contentMap(Activity activity) {
		return (MapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Only Marker overlays count, and path or other overlays are skipped, so the sizes asserted
	 * below are pin counts.
	 */
	private static List<Marker> markers(MapView map) {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof Marker) {
				markers.add((Marker) overlay);
			}
		}
		return markers;
	}

	private static int icon(Marker marker) {
		Drawable icon = marker.getIcon();
		// Robolectric records which resource a drawable was created from, so icons can be compared
		// with R.drawable ids.
		return shadowOf(icon).getCreatedFromResId();
	}

	// a tile of the map's own database around the point comes through the tile provider
	private static void assertTileLoads(MapView map, double lat, double lon, int zoom) throws Exception {
		// Tiles are 256 pixels square, so a tile's index is its pixel coordinate divided by 256 at
		// the same zoom. For example, pixel x 1000 falls in tile column 3. The method then waits
		// until the provider returns that tile.
		Point pixel = TileSystem.LatLongToPixelXY(lat, lon, zoom, null);
		MapTile tile = new MapTile(zoom, pixel.x / 256, pixel.y / 256);
		FeedServer.idleUntil(() -> map.getTileProvider().getMapTile(tile) != null);
		assertTrue(map.getTileProvider().getMapTile(tile) != null);
	}

	// once laid out, the map shows the point in its middle
	static void assertCentre(MapView map, double lat, double lon) {
		FeedServer.idle();
		assertTrue(map.getWidth() > 0);
		// A tolerance of 5e-4 degrees allows for rounding when the centre is set and read back.
		assertEquals(lat, map.getMapCenter().getLatitude(), 5e-4);
		assertEquals(lon, map.getMapCenter().getLongitude(), 5e-4);
	}

	/**
	 * Puts one string extra into the screen's intent and lets pending work settle before
	 * returning. The controller is returned so callers can drive the lifecycle further.
	 */
	private static ActivityController<? extends Activity> open(Class<? extends Activity> screen, String extra, String value) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
				new Intent().putExtra(extra, value)).setup();
		FeedServer.idle();
		return controller;
	}

	// taps the marker's icon and then its bubble's "more info" button
	private static Intent openDetails(Activity activity, MapView map, Marker marker) {
		// Projects the marker to pixels, then subtracts the screen rect's origin, because
		// Marker.onSingleTapConfirmed adds it back. The icon's bottom edge sits on the point and
		// Rect.contains excludes the bottom row, so the tap is lifted 4 pixels to land inside the
		// icon.
		Point point = map.getProjection().toPixels(marker.getPosition(), null);
		Rect screen = map.getProjection().getIntrinsicScreenRect();
		long now = SystemClock.uptimeMillis();
		MotionEvent tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
				point.x - screen.left, point.y - screen.top - 4, 0);
		assertTrue(marker.onSingleTapConfirmed(tap, map));
		// The moreinfo button belongs to the bubble the tap added to the map, so it is looked up
		// through the map view.
		map.findViewById(R.id.moreinfo).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void browseMapShowsEachCategoryAsPins() throws Exception {
		BrowseMapActivity activity = Robolectric.setupActivity(BrowseMapActivity.class);
		MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.map)).getChildAt(0);
		// The browse map opens at zoom 11 on a fixed centre, and a tile from its own database must
		// load there.
		assertEquals(11, map.getZoomLevel());
		assertCentre(map, 54.272393, -9.988976);
		assertTileLoads(map, 54.272393, -9.988976, 11);

		View legend = activity.findViewById(R.id.scroll);
		activity.findViewById(R.id.legendButton).performClick();
		assertEquals(View.VISIBLE, legend.getVisibility());
		activity.findViewById(R.id.legendButton).performClick();
		assertEquals(View.GONE, legend.getVisibility());

		// Each row holds a button id, the expected pin count and the expected pin drawable. Each
		// press is checked on its own, so every category's pins must replace those of the previous
		// one.
		int[][] categories = { { R.id.accomButton, 2, R.drawable.pin_accom }, { R.id.walksButton, 2, R.drawable.pinwalk },
				{ R.id.atlanticButton, 2, R.drawable.pinatlanticway }, { R.id.picnicButton, 2, R.drawable.pinpicnic },
				{ R.id.viewButton, 2, R.drawable.pinview }, { R.id.centresButton, 1, R.drawable.pininfo },
				{ R.id.lighthouseButton, 1, R.drawable.pin_lighthouse }, { R.id.fishingButton, 1, R.drawable.pinfishing },
				{ R.id.foodButton, 3, R.drawable.pinfood }, { R.id.pubButton, 1, R.drawable.pinpub },
				{ R.id.sculpturesButton, 1, R.drawable.pinsculpture }, { R.id.shopButton, 3, R.drawable.pinretail },
				{ R.id.fuelButton, 1, R.drawable.pinfuel } };
		for (int[] category : categories) {
			activity.findViewById(category[0]).performClick();
			FeedServer.idle();
			assertTrue(activity.findViewById(category[0]).isSelected());
			assertEquals(category[1], markers(map).size());
			for (Marker marker : markers(map)) {
				assertEquals(category[2], icon(marker));
			}
		}
		// Pressing the already selected fuel button again clears every pin and leaves one overlay
		// that is not a Marker.
		activity.findViewById(R.id.fuelButton).performClick();
		assertEquals(0, markers(map).size());
		assertEquals(1, map.getOverlays().size());

		// blue flag beaches first, with their own icon, and every beach once
		activity.findViewById(R.id.beachesButton).performClick();
		FeedServer.idle();
		List<Marker> beaches = markers(map);
		// The two blue flag beaches come first with pinblueflag, and Cross Beach follows with the
		// plain beach pin.
		assertEquals(3, beaches.size());
		assertEquals(R.drawable.pinblueflag, icon(beaches.get(0)));
		assertEquals(R.drawable.pinblueflag, icon(beaches.get(1)));
		assertEquals(R.drawable.pinbeach, icon(beaches.get(2)));
		assertEquals("Cross Beach", beaches.get(2).getTitle());
		Intent details = openDetails(activity, map, beaches.get(2));
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen receives the tapped post's slug as the postSlug extra.
		assertEquals("cross-beach", details.getStringExtra("postSlug"));

		activity.findViewById(R.id.atlanticButton).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.waw).getVisibility());
		activity.findViewById(R.id.close_waw_button).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.waw).getVisibility());

		// a load still waiting when its category is changed or dropped adds no pins
		List<Runnable> loads = new ArrayList<Runnable>();
		// Sends AsyncTask work into the list instead of running it, so every load stays queued
		// until loads.forEach runs them. After food, walks, accom, accom again and walks, only the
		// walks load may add pins, which leaves its 2 pinwalk pins.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		activity.findViewById(R.id.foodButton).performClick();
		activity.findViewById(R.id.walksButton).performClick();
		activity.findViewById(R.id.accomButton).performClick();
		activity.findViewById(R.id.accomButton).performClick();
		activity.findViewById(R.id.walksButton).performClick();
		loads.forEach(Runnable::run);
		FeedServer.idle();
		assertEquals(2, markers(map).size());
		for (Marker marker : markers(map)) {
			assertEquals(R.drawable.pinwalk, icon(marker));
		}
	}

	@Test
	public void subCategoryMapPinsOnlyLocatedPosts() {
		Activity shops = open(ShowOnMapActivity.class, "subCategory", "shops").get();
		MapView map = contentMap(shops);
		// Three shops have a location, and tapping the first pin leads to the details screen.
		assertEquals(3, markers(map).size());
		Intent details = openDetails(shops, map, markers(map).get(0));
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());

		Activity bikeHire = open(ShowOnMapActivity.class, "subCategory", "bike-hire").get();
		// No bike-hire post gets a pin.
		assertEquals(0, markers(contentMap(bikeHire)).size());

		// a post with a longitude but no latitude gets no pin, and the rest still do
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("ObleDorDataBase", 0, null);
		// Blanking one shop's latitude should drop the shop pins from 3 to 2.
		db.execSQL("UPDATE POSTS SET geolatitude = '' WHERE slug = ?", new Object[] { "main-street-stores" });
		db.close();
		shops = open(ShowOnMapActivity.class, "subCategory", "shops").get();
		assertEquals(2, markers(contentMap(shops)).size());
	}

	@Test
	public void singlePinStandsOnThePost() {
		Activity activity = Robolectric.buildActivity(ShowSinglePinActivity.class,
				new Intent().putExtra("postSlug", "blacksod-lighthouse")).setup().get();
		List<Marker> markers = markers(contentMap(activity));
		assertEquals(1, markers.size());
		// The pin stands on the post's stored coordinates, within 1e-6 degrees, and carries its
		// title.
		assertEquals(54.0984, markers.get(0).getPosition().getLatitude(), 1e-6);
		assertEquals(-10.0606, markers.get(0).getPosition().getLongitude(), 1e-6);
		assertEquals("Blacksod Lighthouse", markers.get(0).getTitle());
	}

	@Test
	public void cycleRouteDrawsLineStartAndPlacesByCategory() {
		ActivityController<? extends Activity> controller = open(MapCyclesActivity.class, "cycleTrail", "Cycle1GeoJson.geojson");
		Activity activity = controller.get();
		MapView map = contentMap(activity);
		// The route is the first overlay, a PathOverlay of 6 points painted in R.color.blue.
		PathOverlay route = (PathOverlay) map.getOverlays().get(0);
		assertEquals(6, route.getNumberOfPoints());
		assertEquals(activity.getResources().getColor(R.color.blue), route.getPaint().getColor());

		List<Marker> markers = markers(map);
		Marker start = markers.get(0);
		assertEquals("Start", start.getTitle());
		assertEquals(54.262, start.getPosition().getLatitude(), 1e-6);
		assertEquals(-9.745, start.getPosition().getLongitude(), 1e-6);
		// the route's places, by title: Pullathomas B&B, Cafe, Picnic Site, Pier, Shop
		int[] icons = { R.drawable.pin_accom, R.drawable.pinfood, R.drawable.pinpicnic, R.drawable.pin, R.drawable.pinretail };
		// One start pin followed by one pin for each of the five places.
		assertEquals(icons.length + 1, markers.size());
		for (int i = 0; i < icons.length; i++) {
			// The marker's title is the assert message, so a failure names the place.
			assertEquals(markers.get(i + 1).getTitle(), icons[i], icon(markers.get(i + 1)));
		}
		Intent details = openDetails(activity, map, markers.get(1));
		assertEquals("pullathomas-bb", details.getStringExtra("postSlug"));

		// back on the screen, the route and its pins are there once
		controller.pause().stop().restart().resume();
		FeedServer.idle();
		assertEquals(8, map.getOverlays().size());
	}

	@Test
	public void walksOpenTheirOwnBoundedTiles() throws Exception {
		Activity errisHead = Robolectric.buildActivity(MapWalksActivity.class,
				new Intent().putExtra("walkSlug", "erris-head-loop-walk")).setup().get();
		MapView map = contentMap(errisHead);
		assertEquals(16, map.getZoomLevel());
		assertCentre(map, 54.288627, -9.988632);
		assertEquals(16, map.getMinZoomLevel());
		// The scroll limit is built from north, east, south and west in degrees, and the test
		// compares its string form.
		assertEquals(new BoundingBoxE6(54.312267, -9.978933, 54.283266, -10.016356).toString(),
				map.getScrollableAreaLimit().toString());
		assertTileLoads(map, 54.288627, -9.988632, 16);

		Activity carrowteige = Robolectric.buildActivity(MapWalksActivity.class,
				new Intent().putExtra("walkSlug", "ceathru-thaidhg-loop-walks")).setup().get();
		map = contentMap(carrowteige);
		// The Carrowteige walks open at zoom 15 and can zoom in only as far as 16.
		assertEquals(15, map.getZoomLevel());
		assertEquals(16, map.getMaxZoomLevel());
		assertTileLoads(map, 54.3162, -9.8408, 15);
	}
}
