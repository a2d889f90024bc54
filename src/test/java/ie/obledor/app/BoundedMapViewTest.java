package ie.obledor.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;

import java.io.File;

import microsoft.mappoint.TileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import osmdroid.tileprovider.MBTileProvider;

@RunWith(RobolectricTestRunner.class)
public class BoundedMapViewTest {

	@Test
	public void scrollingPastTheBoxStopsAtItsEdge() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = context.getString(R.string.DB_PATH);
		String tiles = context.getString(R.string.DB_ObleDorTiles);
		new MapDataBaseHelper(context, tiles, path).createDataBase();
		BoundedMapView map = new BoundedMapView(context, new DefaultResourceProxyImpl(context),
				new MBTileProvider(new SimpleRegisterReceiver(context), new File(path, tiles)));
		map.getController().setZoom(12);
		map.setScrollableAreaLimit(new BoundingBoxE6(54.632056, -9.115906, 53.888154, -10.469970));
		Point northWest = TileSystem.LatLongToPixelXY(54.632056, -10.469970, 12, null);
		Point southEast = TileSystem.LatLongToPixelXY(53.888154, -9.115906, 12, null);

		// east and north of the box
		map.scrollTo(600000, 100000);
		assertEquals(southEast.x, map.getScrollX(), 1);
		assertEquals(northWest.y, map.getScrollY(), 1);
		// west and south of the box
		map.scrollTo(300000, 500000);
		assertEquals(northWest.x, map.getScrollX(), 1);
		assertEquals(southEast.y, map.getScrollY(), 1);
	}
}
