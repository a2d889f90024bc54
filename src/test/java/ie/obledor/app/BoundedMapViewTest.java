/*
 * Robolectric test that copies the tile database out of the assets, builds a 320 by 400
 * BoundedMapView at zoom 12 on it, and checks that a scroll limit holds the centre on the box's
 * corners and that computeScroll applies a finished scroll.
 */
package ie.obledor.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.View.MeasureSpec;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import osmdroid.tileprovider.MBTileProvider;

@RunWith(RobolectricTestRunner.class)
public class BoundedMapViewTest {

	@Test
	public void scrollingPastTheBoxStopsWithTheCentreOnItsEdge() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = context.getString(R.string.DB_PATH);
		String tiles = context.getString(R.string.DB_ObleDorTiles);
		// The provider opens the file at path/tiles, so the asset copy must run first; it does
		// nothing when the file already exists.
		new MapDataBaseHelper(context, tiles, path).createDataBase();
		BoundedMapView map = new BoundedMapView(context, new DefaultResourceProxyImpl(context),
				new MBTileProvider(new SimpleRegisterReceiver(context), new File(path, tiles)));
		map.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		map.layout(0, 0, 320, 400);
		map.getController().setZoom(12);
		// BoundingBoxE6 takes north, east, south, west, so the box spans 54.10 to 54.40 north and
		// -10.10 to -9.80 east, with 54.25, -9.95 at its middle.
		map.setScrollableAreaLimit(new BoundingBoxE6(54.40, -9.80, 54.10, -10.10));
		map.getController().setCenter(new GeoPoint(54.25, -9.95));
		MapScreensTest.assertCentre(map, 54.25, -9.95);

		// dragged far to the north-east, then far to the south-west
		map.scrollBy(10000, -10000);
		// A move far past the box leaves the centre on its north-east corner rather than beyond
		// it.
		MapScreensTest.assertCentre(map, 54.40, -9.80);
		map.scrollBy(-20000, 20000);
		MapScreensTest.assertCentre(map, 54.10, -10.10);

		// a fling's last step takes the map to where the fling ends
		map.getController().setCenter(new GeoPoint(54.25, -9.95));
		int x = map.getScrollX();
		int y = map.getScrollY();
		// The scroll lasts 100 ms; sleeping 200 ms on the clock the scroller reads puts it past
		// its end, so computeScroll lands 40 right and 30 down.
		map.getScroller().startScroll(x, y, 40, 30, 100);
		SystemClock.sleep(200);
		map.computeScroll();
		assertEquals(x + 40, map.getScrollX());
		assertEquals(y + 30, map.getScrollY());
	}
}
