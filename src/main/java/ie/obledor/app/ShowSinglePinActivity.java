package ie.obledor.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.concurrent.ExecutionException;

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
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import osmdroid.tileprovider.MBTileProvider;

/**
 * ShowSinglePinActivity Class
 * 
 * This class provides functionality to show a single post on 
 * a map view
 * 
 **/
public class ShowSinglePinActivity extends Activity implements IRegisterReceiver {
	/** Map view */
	private MapView mapView;
	
	/** Application context */
	private Context context;
	
	/** Minimum zoom level of the erris.beo map */
	int minZoom;
	/** Maximum zoom level of the erris.beo map */
	int maxZoom;
	
	/** Slug of the post displayed in the map */
	private String postSlug;
	/** GPS listener */
	private GpsMyLocationProvider imlp;
	/** Map overlay */
	private MyLocationNewOverlay mMyLocationOverlay;
	

	/**
	 * Order matters: setZoom fills the zoom limits read by setupMapView, which creates the mapView
	 * used by the overlay and the marker.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		context = this;
		
		// Obtain passed in information from previous activity
	    Bundle extras = getIntent().getExtras(); 
	    
	    // Extract required information from the intent
	    if (extras != null) {
	    	// With no extras, postSlug stays null and reaches the task as params[0].
	    	postSlug = extras.getString(getString(R.string.postSlug));
	    }

		// Adjust the maximum and minimum zoom level of the erris.beo map
		// according to the screen size
	    setZoom();
        
        // Set up the map view
        setupMapView();
	    
        // Set up the phones GPS overlay
        setMyLocationOverlay();
	    // Added before the marker, so the location overlay comes first in the overlay list.
	    mapView.getOverlays().add(mMyLocationOverlay); 
	    
	
	    // Add the map marker of the post in a separate thread
	    try {
			// get() blocks until the marker is added, so setContentView shows the map with it.
			// Errors are only printed, and the map is still shown.
			new LoadBubbleInfoTask()
				.execute(postSlug)
				.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	    
        // Display the map view to the user
        setContentView(this.mapView);      
	}
	
	
	/**
	 * Set up the map view
	 * 
	 **/
	private void setupMapView() {
		// Set up directory that the erris.beo map tiles are located in
		final File f = new File(getString(R.string.DB_PATH), 
				getString(R.string.DB_ObleDorTiles));
		
		// Set up resource proxies to provide OSMDroid access to assets
		DefaultResourceProxyImpl resProxy = 
				new DefaultResourceProxyImpl(getApplicationContext());
		ResourceProxyImpl resourceProxy = new ResourceProxyImpl (this);
				
		// Set up register receiver for the tile provider
		IRegisterReceiver sr = new SimpleRegisterReceiver(this);
		
        // Form the tile provider to display the erris.beo map tiles
		MBTileProvider provider= new MBTileProvider(sr, f);

		// Set up the map view
		mapView = new MapView(ShowSinglePinActivity.this, 256, resProxy, provider);
		
		// Specify bounding box for Erris.beo map: top-right corner, bottom-
		// left corner
        final BoundingBoxE6 bBox = new BoundingBoxE6(54.632056 , -9.115906, 
        		53.888154, -10.46997);
        
        // Set the zoom level for the erris.beo map
        final IMapController mapController = mapView.getController();
        // The start zoom equals the lower limit, so it is within range.
        mapController.setZoom(minZoom);
        
        // Set the minimum and maximum zoom levels
        mapView.setMinZoomLevel(minZoom);
        mapView.setMaxZoomLevel(maxZoom);
        
        // Add erris.beo map controls
        mapView.setMultiTouchControls(true);
        
        // Set the bounding box for the erris.beo map
        mapView.setScrollableAreaLimit(bBox);
        
        // Centre the map on the Erris/Belmullet area
        final GeoPoint startPoint = new GeoPoint(54.272393, -9.988976);
        // The map is centred on the area, not on the post's pin. The point lies inside the
        // bounding box above.
        mapController.setCenter(startPoint);


        // Adjust layout to show map view in full screen
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        		   RelativeLayout.LayoutParams.MATCH_PARENT,
        		   RelativeLayout.LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(layoutParams);
	}
	
	
	
	/**
	 * Adjust the maximum and minimum zoom level of the erris.beo map according 
	 * to the screen size
	 * 
	 **/
	private void setZoom() {
		// Set zoom level for large screens
		if ((getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) == 
					Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// Only small screens get 10. All other sizes get 11, and the maximum is always 13.
			minZoom = 11;
		// Set zoom level for normal screens
		} else if ((getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) == 
					Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			minZoom = 11;
		// Set zoom level for small screens
		} else if ((getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) == 
					Configuration.SCREENLAYOUT_SIZE_SMALL) {
			minZoom = 10;
		// Set zoom level for all others
		} else {
			minZoom = 11;
		}
		
		// Set maximum zoom level
		maxZoom = 13;
	}
	
	
	
	/** 
	 * Method that is called on activity destroy to clear tiles 
	 * 
	 **/
	@Override
	protected void onDestroy() {
		super.onDestroy();
				
		// Tile clearing runs 3000 ms after destruction, and exceptions are ignored.
		mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                	mapView.getTileProvider().clearTileCache();
                	System.gc();
                } catch (Exception e) {
                	// do nothing
                }
            };
		}, 3000);
	}
	
	
	
	/**
	 * Set up GPS overlay to mark the map user current location
	 * 
	 **/
	private void setMyLocationOverlay() {
		// Register a receiver for location updates from GpsLocationProvider
		imlp = new GpsMyLocationProvider(getBaseContext());
		
		// Set minimum distance between location updates
	    imlp.setLocationUpdateMinDistance(1000);
	    
	    // Set GPS overlay
		mMyLocationOverlay = new MyLocationNewOverlay(context, imlp, mapView);
		// Location updates start here and fire after moves of at least 1000 metres.
		mMyLocationOverlay.enableMyLocation();
		mMyLocationOverlay.setUseSafeCanvas(false);
		mMyLocationOverlay.setDrawAccuracyEnabled(true);
	}
	
	
	
	/**
	 * LoadBubbleInfoTask Class.  
	 * 
	 * This class loads the map marker in separate thread.
	 * 
	 **/
	private class LoadBubbleInfoTask extends AsyncTask<String, Object, Void> {
		/**
		 * Created on the thread that constructs the task. It is opened and closed inside
		 * addMarker.
		 */
		DatabaseConnector databaseConnector = new DatabaseConnector(context);
		
		/**
		 * Add a map marker for the given post.
		 * 
		 * @param params Slug of the post as first element
		 *
		 **/
		@Override
		protected Void doInBackground(final String... params) {
			// Only the first slug is used. It is the postSlug passed to execute.
			addMarker(params[0]);
			return null;
		}

		
		/**
		 * Set up and add a map marker
		 * 
		 * @param aSlug Slug of the post
		 * 
		 **/
		protected void addMarker(final String aSlug) {
			// Open connection to the erris.beo database
			databaseConnector.open();
		
			// Query the erris.beo database for the current post
			 final Cursor cursor = databaseConnector.getOnePost(aSlug);
			 // Only the first row for the slug is read.
			 cursor.moveToFirst();
				
		     // Extract title from the post
			 int titleIndex = 
					 cursor.getColumnIndex(getString(R.string.title));
			 // Html.fromHtml strips markup, e.g. "A &amp; B" becomes "A & B".
			 final String markerTitle = 
					 String.valueOf(Html.fromHtml(cursor.getString(titleIndex)));
		        
			 // Extract the longitude of the post to be added
			 int longitudeIndex = 
			 		cursor.getColumnIndex(getString(R.string.geoLongitude));
			 final String longitude =  cursor.getString(longitudeIndex);
			 
			 // Extract the latitude of the post to be added
			 int latitudeIndex = 
	 				cursor.getColumnIndex(getString(R.string.geoLatitude));
			 // Parsed with Double.parseDouble below, once neither is found empty.
			 final String latitude = cursor.getString(latitudeIndex);
	     			 
   
			// Ensure that the post has information on its geographic location
			// to display on the map
			if(!longitude.equalsIgnoreCase("") && !latitude.equalsIgnoreCase("")) {
				// Hold the geographic location of the post in a GeoPoint object
				final GeoPoint startPoint = new GeoPoint(Double.parseDouble(latitude), 
						 Double.parseDouble(longitude));
				
				// Form a map marker and set its geographic location, icon and title
				final Marker startMarker = new Marker(mapView);
				startMarker.setPosition(startPoint);
				startMarker.setIcon(getResources().getDrawable(R.drawable.pin));
				startMarker.setTitle(markerTitle);
				
			    // Add bubble info to the map marker
				final MarkerInfoWindow infoWindow = new MarkerInfoWindow(R.layout.bubble_layout, mapView);
				// A plain MarkerInfoWindow on bubble_layout. Unlike ShowOnMapActivity, no click
				// handler is attached to any button in it.
				startMarker.setInfoWindow(infoWindow);
				
				// Add map marker to mapView
				mapView.getOverlays().add(startMarker);
			}
			
		    // Close cursor and connection to the erris.beo database
			cursor.close();
			databaseConnector.close();
		}

	};// end LoadBubbleInfoTask;
}
