/*
 * Shows one of two loop walks on an offline map whose tiles come from an MBTiles file picked by
 * the walk slug in the intent. The Erris Head slug gets zoom 16, its own box, centre and database.
 * Any other slug, or no extras at all, gets the Carrowteige setup at zoom 15. setupMapView must
 * run before setMyLocationOverlay, because the overlay is built on the map view.
 */
package ie.obledor.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.io.File;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import osmdroid.tileprovider.MBTileProvider;

public class MapWalksActivity extends Activity implements IRegisterReceiver {
	private GpsMyLocationProvider imlp;
	private MyLocationNewOverlay mMyLocationOverlay;

	private Context context;

	private MapView mapView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context =this;
		String walkSlug ="";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			walkSlug = extras.getString(getString(R.string.walkSlug));}
		// walkSlug defaults to empty, so without extras the else branch is taken.
		if (walkSlug.equalsIgnoreCase(getString(R.string.errisheadloopwalk))) {
			 final BoundingBoxE6 bBox = new BoundingBoxE6(54.312267, -9.978933, 54.283266, -10.016356);
			GeoPoint center =new GeoPoint(54.288627,-9.988632);
			setupMapView(16,bBox,center, R.string.DB_ErrisHeadLoopWalk);}
		else{
			final BoundingBoxE6 bBox = new BoundingBoxE6(54.341298, -9.797401, 54.290280, -9.870701);
			GeoPoint center =new GeoPoint(54.3162,-9.8408);
			setupMapView(15,bBox,center, R.string.DB_CarrowteigeLoopWalks);}
		setMyLocationOverlay();
		mapView.getOverlays().add(this.mMyLocationOverlay);
		mapView.invalidate();
		setContentView(mapView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unlike the cycle map, the tile cache is cleared at once rather than after a delay.
		mapView.getTileProvider().clearTileCache();
		System.gc();
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.mapView.invalidate();
	}
	@Override
	protected void onRestart(){
		super.onRestart();
		this.mapView.invalidate();
	}


	private void setMyLocationOverlay()
	{
		this.imlp = new GpsMyLocationProvider(this.getBaseContext());
		this.imlp.setLocationUpdateMinDistance(1000);
		this.mMyLocationOverlay = new MyLocationNewOverlay(context, imlp, this.mapView);
		this.mMyLocationOverlay.enableMyLocation();
		this.mMyLocationOverlay.setUseSafeCanvas(false);

		this.mMyLocationOverlay.setDrawAccuracyEnabled(true);

	}
	/**
	 * The zoom passed in is both the start and the minimum level, with 16 as the maximum. Erris
	 * Head passes 16, so its map cannot zoom at all; Carrowteige can move between 15 and 16.
	 */
	private void setupMapView(int zoom, BoundingBoxE6 bBox,GeoPoint center, int db) {
		// db is a string resource id naming the tile file inside the DB_PATH directory.
		final File dbFile = new File(getString(R.string.DB_PATH),getString(db));

		DefaultResourceProxyImpl resProxy =new DefaultResourceProxyImpl(getApplicationContext());
		new ResourceProxyImpl(this);
		SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(this);
		MBTileProvider provider = new MBTileProvider(receiver,dbFile);
		mapView = new MapView(this,256,resProxy,provider);

		final IMapController mapController = mapView.getController();
		mapController.setZoom(zoom);

		mapView.setMinZoomLevel(zoom);
		mapView.setMaxZoomLevel(16);
		mapView.setMultiTouchControls(true);



		mapView.setScrollableAreaLimit(bBox);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mapView.setLayoutParams(layoutParams);
		mapController.setCenter(center);
		mapView.invalidate();
		mapController.animateTo(center);


	}

}
