package ie.obledor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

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
 * ShowOnMapActivity Class
 * 
 * This class provides functionality to browse all items of a sub-category on 
 * a map view
 * 
 **/
public class ShowOnMapActivity extends Activity implements IRegisterReceiver {
	/** Map view */
	private MapView mapView;
	
	/** Application context */
	private Context context;
	
	/** Minimum zoom level of the erris.beo map */
	int minZoom;
	/** Maximum zoom level of the erris.beo map */
	int maxZoom;
	
	/** Name of the sub-category displayed in the map */
	private String subCategory;
	/** GPS listener */
	private GpsMyLocationProvider imlp;
	/** Map overlay */
	private MyLocationNewOverlay mMyLocationOverlay;
	

	/**
	 * Order matters: setZoom fills minZoom and maxZoom, which setupMapView reads, and setupMapView
	 * creates mapView, which the location overlay and the markers need.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		context = this;
		
		// Obtain passed in information from previous activity
	    Bundle extras = getIntent().getExtras(); 
	    
	    // Extract required information from the intent
	    if (extras != null) {
	    	// With no extras, subCategory stays null and is still passed to the marker task.
	    	subCategory = extras.getString(getString(R.string.subCategory));
	    }

		// Adjust the maximum and minimum zoom level of the erris.beo map
		// according to the screen size
	    setZoom();
        
        // Set up the map view
        setupMapView();
	    
        // Set up the phones GPS overlay
        setMyLocationOverlay();
	    // The location overlay is added before the task runs, so it comes ahead of every post
	    // marker in the overlay list.
	    mapView.getOverlays().add(mMyLocationOverlay); 
	    
	
	    // Add map markers for each post in a separate thread. The map is shown at once, and
	    // each marker appears as the task adds it.
		new LoadBubbleInfoTask()
			.execute(subCategory);
	    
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
		mapView = new MapView(ShowOnMapActivity.this, 256, resProxy, provider);
		
		// Specify bounding box for Erris.beo map: top-right corner, bottom-
		// left corner
        final BoundingBoxE6 bBox = new BoundingBoxE6(54.632056 , -9.115906, 
        		53.888154, -10.46997);
        
        // Set the zoom level for the erris.beo map
        final IMapController mapController = mapView.getController();
        // The start zoom equals the lower limit set below, so it always lies inside the allowed
        // range (10..13 or 11..13).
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
        // The centre lies inside the scroll limit: 54.272393 is between 53.888154 and 54.632056,
        // and -9.988976 is between -10.46997 and -9.115906.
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
			// Only small screens get 10. Large, normal and every other size, such as xlarge or
			// undefined, get 11, so the zoom range is 10..13 or 11..13.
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
		// Updates start at once and arrive only after a move of at least 1000 metres, the minimum
		// distance set on the provider above.
		mMyLocationOverlay.enableMyLocation();
		mMyLocationOverlay.setUseSafeCanvas(false);
		mMyLocationOverlay.setDrawAccuracyEnabled(true);
	}
	
	
	
	/** 
	 * Method that is called on activity destroy to clear tiles 
	 * 
	 **/
	@Override
	protected void onDestroy() {
		super.onDestroy();
				
		// Clearing waits 3000 ms on the map view's queue after the activity is destroyed. Any
		// exception while clearing is swallowed.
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
	 * CustomInfoWindow class. Info window of a map marker with a button 
	 * that opens the details of the post.
	 * 
	 **/
	class CustomInfoWindow extends MarkerInfoWindow {

		/**
		 * The button opens DetailsActivity with the post's slug under the R.string.postSlug key.
		 * The layout bubble_layout must contain R.id.moreinfo.
		 */
		public CustomInfoWindow(final MapView mapView, final String slug, 
				final String markerTitle) {
			 super(R.layout.bubble_layout, mapView);
			 
			 final Button btn = (Button)(mView.findViewById(R.id.moreinfo));
			 btn.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {
				 Intent i = new Intent(context, DetailsActivity.class);               
                 i.putExtra(getString(R.string.postSlug), slug);
                 startActivity(i);
			 }
			 });
		}
		
		/**
		* Overrides the onOpen method to display the
		* 'read more' button.
		*/
		@Override
		public void onOpen(Object item) {
			super.onOpen(item);
			// Runs after super.onOpen, so the button is made visible every time the window opens.
			mView.findViewById(R.id.moreinfo).setVisibility(View.VISIBLE);
		}
	
	}// End CustomInfoWindow
	
	
	
	/**
	 * LoadBubbleInfoTask Class.  
	 * 
	 * This class loads the map markers in separate thread.
	 * 
	 **/
	private class LoadBubbleInfoTask extends AsyncTask<String, Object, Void> {
		/**
		 * These fields are created when the task is constructed in onCreate, before doInBackground
		 * runs.
		 */
		DatabaseConnector databaseConnector = 
				new DatabaseConnector(context);
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		/**
		 * Obtain all posts of the sub-category and add a map marker for 
		 * each of them.
		 * 
		 * @param params Not used
		 *
		 **/
		@Override
		protected Void doInBackground(final String... params) {
			// Open connection to the erris.beo database
			databaseConnector.open();
			
			// Get cursor containing the posts of the sub-category
			Cursor cursor = databaseConnector.getSubCategories(subCategory);
			
			// Get a post from the cursor and add a marker to the map 
			// describing that post
	        cursor.moveToFirst();
	        
	        // For an empty cursor, isAfterLast is already true after moveToFirst, so no marker is
	        // added.
	        while (!cursor.isAfterLast()) {
		        // Get hold of the post slug
		        int slugIndex = cursor.getColumnIndex(getString(R.string.postSlug));
		        final String slug = cursor.getString(slugIndex);
		        addMarker(slug);
		        cursor.moveToNext();
	        }
	        cursor.close();
	        	 
			// Close connection to the erris.beo database
			databaseConnector.close();
			return null;
		}

		
		/**
		 * Set-up and add a map marker
		 * 
		 * @param aSlug Slug of the post being iterated on
		 * 
		 **/
		protected void addMarker(final String aSlug) {
			// Query the erris.beo database for the current post
			 final Cursor cursor = databaseConnector.getOnePost(aSlug);
			 // Only the first row for the slug is used.
			 cursor.moveToFirst();
				
		     // Extract title from the post
			 int titleIndex = 
					 cursor.getColumnIndex(getString(R.string.title));
			 // Html.fromHtml turns the stored HTML title into plain text, e.g. "A &amp; B" becomes
			 // "A & B".
			 final String markerTitle = 
					 String.valueOf(Html.fromHtml(cursor.getString(titleIndex)));
		        
			 // Extract the longitude of the post to be added
			 int longitudeIndex = 
			 		cursor.getColumnIndex(getString(R.string.geoLongitude));
			 final String longitude =  cursor.getString(longitudeIndex);
			 
			 // Extract the latitude of the post to be added
			 int latitudeIndex = 
	 				cursor.getColumnIndex(getString(R.string.geoLatitude));
			 // Both coordinates are parsed with Double.parseDouble below, e.g. "54.27" becomes
			 // 54.27, once the check that follows has found neither empty.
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
				
			    // Extract thumnail filename
				int thumbnailIndex = cursor.getColumnIndex(getString(R.string.thumbnail));
				// A null thumbnail leaves the marker without an image.
				String thumbnail = cursor.getString(thumbnailIndex);
				
			    // Add bubble info to the map marker
				final CustomInfoWindow infoWindow = new CustomInfoWindow(mapView, aSlug, markerTitle);
				
				// Adjust thumbnail size
				ImageSize imageSize = new ImageSize(60, 60);
			
		    	// If there is information on the thumbnail for the current post,
		      	// display that image in the marker's info window
				if (thumbnail != null) {
					// The image is loaded synchronously on the task thread, with 60x60 as the
					// target size.
					startMarker.setImage(new BitmapDrawable(getResources(), 
							 imageLoader.loadImageSync(thumbnail, imageSize)));
				}
				
				// Add info window
				startMarker.setInfoWindow(infoWindow);
				
				// Add map marker to mapView, on the UI thread
				publishProgress(startMarker);
			}	        
			cursor.close();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			mapView.getOverlays().add((Marker) values[0]);
			mapView.invalidate();
		}

	};// end LoadBubbleInfoTask;
}
