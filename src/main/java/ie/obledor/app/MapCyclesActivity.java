/*
 * Shows one cycle trail on an offline map whose tiles are read from an MBTiles database file.
 * onCreate turns the trail asset name from the intent into a path colour and a post slug, builds
 * the map view with zoom limits taken from the screen size, and adds a GPS location overlay. Each
 * onStart clears the overlays and runs two background tasks. One reads the trail's GeoJSON asset
 * into a coloured path with a start pin. The other queries the database for posts under the slug
 * and adds a pin for each, with a bubble that opens DetailsActivity.
 */
package ie.obledor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import osmdroid.tileprovider.MBTileProvider;

public class MapCyclesActivity extends Activity implements IRegisterReceiver {
	private GpsMyLocationProvider imlp;
	private MyLocationNewOverlay mMyLocationOverlay;

	/**
	 * Set by getPin for the post being processed and read straight after by addMarker, so the two
	 * calls must stay in that order for each slug.
	 */
	int pinDrawable;

	private Context context;
	private String cycleTrail;
	private int trailColour;
	private MapView mapView;
	private String postSlug;
	/**
	 * Set by setZoom, which must run before setupMapView reads them.
	 */
	int maxZoom, minZoom;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context =this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			cycleTrail = extras.getString(getString(R.string.cycleTrail));
			// The trail asset name picks both the path colour and the slug used to query pins; any
			// other name gets white and an empty slug.
			if (cycleTrail.equalsIgnoreCase(getString(R.string.Cycle1GeoJsongeojson))){
				trailColour= R.color.blue;
				postSlug=getString(R.string.cyclepullathomas);
			}
			else if (cycleTrail.equalsIgnoreCase(getString(R.string.Cycle2GeoJSONgeojson))){
				trailColour= R.color.green;
				postSlug=getString(R.string.cyclecarrowmorelake);

			}
			else if (cycleTrail.equalsIgnoreCase(getString(R.string.Cycle3GeoJSONgeojson))){
				trailColour= R.color.pink;
				postSlug=getString(R.string.cycleglinskrossport);

			}
			else if (cycleTrail.equalsIgnoreCase(getString(R.string.Cycle4GeoJSONgeojson))){
				trailColour= R.color.yellow;
				postSlug=getString(R.string.cyclenorthmayo);

			}
			else {trailColour= R.color.white;
				postSlug="";}
		}

		// Order matters: setupMapView reads the zoom limits, and the location overlay needs the
		// map view that setupMapView creates.
		setZoom();
		setupMapView();
		setMyLocationOverlay();

		mapView.getOverlays().add(this.mMyLocationOverlay);

		setContentView(mapView);


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the tile cache 3000 ms later on the view's message queue, after the activity is
		// gone; any exception from it is swallowed.
		mapView.postDelayed(new Runnable() {
			public void run() {
				try {
					mapView.getTileProvider().clearTileCache();
					System.gc();
				} catch (Exception e) {
				}
			}
		}, 3000);
	}

	private void setupMapView() {
		// Tile database path is built from a directory resource and a file name resource.
		final File dbFile = new File(getString(R.string.DB_PATH),getString(R.string.DB_ObleDorTiles));
		DefaultResourceProxyImpl resProxy =new DefaultResourceProxyImpl(getApplicationContext());
		new ResourceProxyImpl(this);
		SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(this);
		MBTileProvider provider = new MBTileProvider(receiver,dbFile);


		// 256 is the tile size in pixels.
		this.mapView = new MapView(this,256,resProxy,provider);

		// Arguments are north, east, south, west; scrolling is held inside this box, and the
		// centre set below (54.27, -9.99) lies within it.
		final BoundingBoxE6 bBox = new BoundingBoxE6(54.632056, -9.115906, 53.888154, -10.469970);

		final IMapController mapController = this.mapView.getController();
		mapController.setZoom(minZoom);
		mapView.setMinZoomLevel(minZoom);
		mapView.setMaxZoomLevel(maxZoom);
		mapView.setMultiTouchControls(true);
		mapView.setScrollableAreaLimit(bBox);
		mapController.setCenter(new GeoPoint(54.272393,-9.988976));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mapView.setLayoutParams(layoutParams);


	}
	private void setZoom(){
		// Small screens start one level further out (10); normal, large and any other size get 11,
		// and every size can zoom in to 13.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			minZoom =11;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			minZoom =11;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			minZoom =10;
		}else {minZoom =11;}
		maxZoom=13;
	}

	private void setMyLocationOverlay()
	{
		this.imlp = new GpsMyLocationProvider(this.getBaseContext());
		// Distance is in metres, so a new fix is only reported after about 1 km of movement.
		this.imlp.setLocationUpdateMinDistance(1000);
		this.mMyLocationOverlay = new MyLocationNewOverlay(context, imlp, this.mapView);
		this.mMyLocationOverlay.enableMyLocation();
		this.mMyLocationOverlay.setUseSafeCanvas(false);

		this.mMyLocationOverlay.setDrawAccuracyEnabled(true);

	}
	/**
	 * Bubble for post pins; its button opens DetailsActivity with the pin's slug under the
	 * postSlug extra key.
	 */
	class CustomInfoWindow extends MarkerInfoWindow {
		public CustomInfoWindow(MapView mapView,final String slug) {
			super(R.layout.bubble_layout, mapView);

			Button btn = (Button)mView.findViewById(R.id.moreinfo);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i =new Intent(context, DetailsActivity.class);
					i.putExtra(getString(R.string.postSlug), slug);
					startActivity(i);
				}
			});
		}

		@Override
		public void onOpen(Object item) {
			super.onOpen(item);

			mView.findViewById(R.id.moreinfo).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both tasks run on every start, so each return to the activity loads the route and the
		// pins again, in place of those loaded before.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(mMyLocationOverlay);
		LoadRouteOntoMapTask runner = new LoadRouteOntoMapTask();
		LoadBubbleInfoTask loader =new LoadBubbleInfoTask();
		runner.execute();
		loader.execute(postSlug);

		this.mapView.invalidate();
	}

	/**
	 * Reads the cycleTrail asset off the UI thread and returns its route as points; building the
	 * overlay waits for onPostExecute on the UI thread.
	 */
	private class LoadRouteOntoMapTask extends AsyncTask<Void, Void,ArrayList<GeoPoint>> {



		@Override
		protected ArrayList<GeoPoint> doInBackground(Void... params ) {

			final ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

			try



			{
				StringBuilder buf=new StringBuilder();

				InputStream json= getResources().getAssets().open(cycleTrail);
				BufferedReader in =
						new BufferedReader(new InputStreamReader(json,"UTF-8"));
				String str;

				while ((str=in.readLine()) != null) {
					buf.append(str);
				}
				in.close();

				JSONObject pJsonObject = new JSONObject(buf.toString());
				JSONArray pJsonArray = pJsonObject.getJSONArray("features");
				// Only the first feature is used, and its coordinates are read as a list of
				// positions, one point each.
				JSONObject firstFeature = pJsonArray.getJSONObject(0);
				JSONObject geometry=firstFeature.getJSONObject("geometry");
				JSONArray coordinates = geometry.getJSONArray("coordinates");


				for(int lc = 0;lc < coordinates.length();lc++) {
					JSONArray c = coordinates.getJSONArray(lc);

					// GeoJSON positions are [longitude, latitude]
					GeoPoint gp = new GeoPoint(c.getDouble(1), c.getDouble(0));



					points.add(gp);
				}
			}
			catch (final IOException ioEx)
			{
				Log.e(LoadRouteOntoMapTask.class.getName(),"Error Reading JSON Data", ioEx);
			}
			catch (final JSONException jsonEx)
			{
				Log.e(LoadRouteOntoMapTask.class.getName(),"Error Converting GeoJSON To GeoPoints", jsonEx);
			}

			// After an IO or JSON error this returns whatever points were read before it, possibly
			// none.
			return points;

		}

		@Override
		protected void onPostExecute(final ArrayList<GeoPoint> geoPoints)
		{
			super.onPostExecute(geoPoints);


			final PathOverlay myPath = new PathOverlay(getResources().getColor(trailColour),getApplication().getApplicationContext());
			final Paint pPaint = myPath.getPaint();

			// Stroke width is in pixels.
			pPaint.setStrokeWidth(5);


			myPath.setPaint(pPaint);
			for(GeoPoint gp : geoPoints)
			{
				myPath.addPoint(gp);
			}


			// Index 0 puts the path first in the list, so it is drawn under the location overlay
			// and the pins.
			mapView.getOverlays().add(0, myPath);
			// A route with no points gets no start pin.
			if(geoPoints.isEmpty()){
				return;
			}
			// The start pin sits on the first coordinate of the route.
			Marker startPin=new Marker(mapView);
			startPin.setPosition(geoPoints.get(0));

			startPin.setIcon(getResources().getDrawable(R.drawable.pin));
			startPin.setTitle("Start");
			CustomStartInfoWindow infoWindow = new CustomStartInfoWindow(mapView);
			startPin.setInfoWindow(infoWindow);
			mapView.getOverlays().add(startPin);


		}
	}
	/**
	 * Same bubble layout as post pins, but no button handler is attached.
	 */
	class CustomStartInfoWindow extends MarkerInfoWindow {
		public CustomStartInfoWindow(MapView mapView) {
			super(R.layout.bubble_layout, mapView);



		}}

	/**
	 * Takes the post slug, walks the matching rows, picks an icon for each post, then builds its
	 * marker and hands it to the UI thread through publishProgress. The fields index, pin,
	 * pinPoint and infoWindow are reused across calls and hold only the latest values.
	 */
	private class LoadBubbleInfoTask extends AsyncTask<String, Object,Void> {
		int index;
		CustomInfoWindow infoWindow;
		/**
		 * Created with the task in onStart; opened and closed around the whole pass in addPins.
		 */
		DatabaseConnector databaseConnector = new DatabaseConnector(context);
		Marker pin;
		ImageLoader imageLoader =ImageLoader.getInstance();
		ImageSize imageSize =  new ImageSize(65,65);
		GeoPoint pinPoint;
		@Override
		protected void onPostExecute(final Void v)
		{
			super.onPostExecute(v);
			mapView.invalidate();}
		@Override
		protected void onProgressUpdate(Object... values) {
			// Pins join the overlay list on the UI thread.
			mapView.getOverlays().add((Marker) values[0]);
		}
		protected Void doInBackground(String... params) {
			addPins(params[0]);

			return null;
		}
		protected void addPins(String params) {

			databaseConnector.open();
			Cursor cursor = databaseConnector.getSubCategories(params);
			// With an empty cursor the cursor is already after last, so no pins are added.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				index = cursor.getColumnIndex(getString(R.string.postSlug));
				final String slug = cursor.getString(index);
				getPin(slug);
				addMarker(slug);
				cursor.moveToNext();
			}
			cursor.close();
			databaseConnector.close();
		}


		protected void getPin(String slug){
			Cursor cursor = databaseConnector.getPostCategories(slug);
			Set<String> categories= new HashSet<String>();
			// A fresh cursor starts before the first row, so moveToNext visits every row.
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex(getString(R.string.categorySlug));
				String cat = cursor.getString(index);
				categories.add(cat);
			}

			// First match wins in this order: shop, accommodation, picnic areas, food. A post in
			// both food and shop gets the retail pin; a post with none of these gets the default
			// pin.
			if(categories.contains(getString(R.string.shop))){pinDrawable=R.drawable.pinretail;}
			else if(categories.contains(getString(R.string.accommodation))){pinDrawable=R.drawable.pin_accom;}
			else if(categories.contains(getString(R.string.picnicAreas))){pinDrawable=R.drawable.pinpicnic;}
			else if(categories.contains(getString(R.string.food))){pinDrawable=R.drawable.pinfood;}
			else{pinDrawable=R.drawable.pin;}
			cursor.close();

		}
		protected void addMarker(final String slug) {


			Cursor cursor = databaseConnector.getOnePost(slug);

			cursor.moveToFirst();

			index = cursor.getColumnIndex(getString(R.string.title));
			// Html.fromHtml turns the stored title into plain text for the marker.
			final String title =String.valueOf(Html.fromHtml(cursor.getString(index)));


			index =  cursor.getColumnIndex(getString(R.string.geoLongitude));
			String longitude= cursor.getString(index);

			index =  cursor.getColumnIndex(getString(R.string.geoLatitude));
			String latitude = cursor.getString(index);
			// Posts with an empty longitude or latitude get no marker.
			if (!longitude.equalsIgnoreCase("") && !latitude.equalsIgnoreCase("")) {

				// Coordinates are stored as strings and parsed here; GeoPoint takes latitude
				// first.
				pinPoint =new GeoPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));
				pin =new Marker(mapView);
				pin.setPosition(pinPoint);

				pin.setIcon(getResources().getDrawable(pinDrawable));
				pin.setTitle(title);
				index =  cursor.getColumnIndex(getString(R.string.thumbnail));
				String thumbnail =cursor.getString(index);

				infoWindow = new CustomInfoWindow(mapView,slug);

				if (thumbnail!= null) {
					// The thumbnail is fetched synchronously at 65 by 65, which is allowed because
					// this runs on the background thread; a null thumbnail leaves the pin without
					// an image.
					pin.setImage(new BitmapDrawable(getResources(), imageLoader.loadImageSync(thumbnail, imageSize)));
				}
				pin.setInfoWindow(infoWindow);

				publishProgress(pin);
			}
			cursor.close();

		}}
}
