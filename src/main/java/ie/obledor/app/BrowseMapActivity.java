/*
 * Shows a pannable offline map whose tiles come from a local tile file, with a legend of category
 * buttons that put that category's pins on the map. A click on an unselected category button
 * clears the map down to the user's location overlay, records the category's pin icon in
 * pinDrawable and starts a LoadBubbleInfoTask. A click on the selected button cancels the running
 * load and clears the pins again. The task reads posts from the database on a background thread,
 * builds one Marker per post that has coordinates, and hands each to the UI thread through
 * publishProgress, which drops it once a newer load or a deselect has cancelled the task. loadTask
 * and pinDrawable are the state shared between the click handlers and the task, and a pin's bubble
 * can open DetailsActivity for the post's slug.
 */
package ie.obledor.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import osmdroid.tileprovider.MBTileProvider;

public class BrowseMapActivity extends Activity {

	private Context context;
	protected View mRootView;
	private LayoutInflater inflater;
	/**
	 * Legend sidebar and the scroll container around it; the legend button shows or hides both
	 * together.
	 */
	private ViewGroup mTrack;
	private ViewGroup mScroll;
	/**
	 * Container that receives the MapView built in setupMapView.
	 */
	private ViewGroup mMap;
	/**
	 * Text panel shown with the Atlantic category; clearButtonSelection and the close button hide
	 * it.
	 */
	private ViewGroup mWaw;
	private Animation mTrackAnim;
	/**
	 * True while the legend is on screen; the legend button flips it on each click.
	 */
	private boolean isLegendShow;
    private MyLocationNewOverlay mMyLocationOverlay;
    private GpsMyLocationProvider imlp;
    private MapView mapView;
    
    /**
     * Icon resource for the markers being built. Click handlers set it on the UI thread, and the
     * background task reads it (addBeachPins also changes it) as each marker is created. Each
     * marker gets whatever value it holds at that moment.
     */
    protected int pinDrawable;
	protected SQLiteDatabase database;
	protected ImageView legendButton;
	protected ImageButton accomButton;
	protected ImageButton walkButton;
	protected ImageButton atlanticButton;
	protected ImageButton picnicButton;
	protected ImageButton beachButton;
	protected ImageButton viewButton;
	protected ImageButton centreButton;
	protected ImageButton lighthouseButton;
	protected ImageButton fishingButton;
	protected ImageButton foodButton;
	protected ImageButton pubButton;
	protected ImageButton sculpturesButton;
	protected ImageButton shopButton;
	protected ImageButton fuelButton;
	protected ImageButton closeButton;
	
	/**
	 * Zoom bounds filled by setZoom and applied in setupMapView, so setZoom must run first.
	 */
	int minZoom;
	int maxZoom;
	/**
	 * The latest category load. Its pins are the only ones still wanted.
	 */
	private LoadBubbleInfoTask loadTask;
	
	
	/**
	 * The steps depend on each other. setZoom must precede setupMapView, and setRootViewId must
	 * precede setupButtonListeners because the listeners attach to the buttons it finds.
	 * mMap.addView needs both mMap and the map view, and the location overlay comes after the map
	 * view because its constructor takes it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		isLegendShow = false;
		pinDrawable = R.drawable.pin;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setZoom();
		setRootViewId(R.layout.browse_map_layout);
		setupButtonListeners();
		setupMapView();
		setupLegendAnim();
		mMap.addView(mapView);
		setMyLocationOverlay();
        // This overlay is the one layer kept whenever pins are cleared; every clearing path adds
        // it back after clear().
        mapView.getOverlays().add(this.mMyLocationOverlay);                      
	    mapView.invalidate();
	    mapView.getTileProvider().clearTileCache();
	}

	private void setupLegendAnim() {
		// slide-in animation for the legend sidebar
		mTrackAnim = AnimationUtils.loadAnimation(this, R.anim.rail);
		// The curve is -(1.55t - 1.1)^2 + 1.2. At t = 0 it gives -0.01, it peaks at 1.2 near t =
		// 0.71 (where 1.55t = 1.1), and it ends at 0.9975 for t = 1. The sidebar therefore goes
		// 20% past the animation's end value before settling back close to it.
		mTrackAnim.setInterpolator(new Interpolator() {
        
			@Override
			public float getInterpolation(float t) {
                float x = t * 1.55f - 1.1f;
                return - x * x + 1.2f;
            }
        });
	}

	/**
	 * MBTileProvider reads tiles from the file named by the two string resources, so the map shows
	 * only what that file holds. The MapView is built in code with a 256-pixel tile size and this
	 * provider.
	 */
	private void setupMapView() {
		File cacheDir = new File(getString(R.string.DB_PATH), getString(R.string.DB_ObleDorTiles));	
		DefaultResourceProxyImpl resProxy = new DefaultResourceProxyImpl(getApplicationContext());
		ResourceProxyImpl resource = new ResourceProxyImpl(this);
		SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(this);
		MBTileProvider mTileProvider = new MBTileProvider(simpleReceiver, cacheDir);	
		mapView = new MapView(this, 256, resProxy, mTileProvider);
						                      
		// Arguments are north, east, south and west in degrees. The centre set below (latitude
		// 54.272393, longitude -9.988976) falls inside it, between 53.888154 and 54.632056 and
		// between -10.469970 and -9.115906.
		BoundingBoxE6 bBox = new BoundingBoxE6(54.632056, -9.115906, 53.888154, -10.469970);
        IMapController mapController = mapView.getController();
        // Starting at minZoom shows the widest view allowed, and pinch zoom stays within minZoom
        // to maxZoom.
        mapController.setZoom(minZoom);
        mapView.setMinZoomLevel(minZoom);
        mapView.setMaxZoomLevel(maxZoom);
        mapView.setScrollableAreaLimit(bBox);
		mapView.setMultiTouchControls(true);
		mapController.setCenter(new GeoPoint(54.272393, -9.988976));
		// Fills the mMap container that onCreate adds the view to.
		RelativeLayout.LayoutParams layoutParams = 
	             new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                         ViewGroup.LayoutParams.MATCH_PARENT);
		mapView.setLayoutParams(layoutParams);
	}

	/**
	 * The screen size bucket picks the minimum zoom. Small screens get 10, while large, normal and
	 * every other bucket (xlarge or undefined included) get 11. The maximum is 13 for all, so a
	 * small screen spans 10 to 13 instead of 11 to 13.
	 */
	private void setZoom(){
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE){
			minZoom = 11;    	
		}
		else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_NORMAL){
			minZoom = 11;
		}
		else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_SMALL){
			minZoom = 10;
		}
		else{
			minZoom = 11;   
		}
		maxZoom = 13;
	}

	/**
	 * Location updates are requested with a minimum distance of 1000 m between them, so the
	 * location dot moves in coarse steps. The overlay also draws the accuracy circle.
	 */
	private void setMyLocationOverlay() {
		imlp = new GpsMyLocationProvider(this.getBaseContext());
		imlp.setLocationUpdateMinDistance(1000); // [m]
		this.mMyLocationOverlay = new MyLocationNewOverlay(this.context, imlp, mapView);
        this.mMyLocationOverlay.enableMyLocation();
        this.mMyLocationOverlay.setUseSafeCanvas(false);
        this.mMyLocationOverlay.setDrawAccuracyEnabled(true);        

	}	
	
	private void setupButtonListeners() {

		// Showing restarts the slide-in animation each time; hiding is immediate, with no
		// animation.
		legendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isLegendShow==false) {
					mScroll.setVisibility(View.VISIBLE);
					mTrack.setVisibility(View.VISIBLE);
					mTrack.startAnimation(mTrackAnim);
					isLegendShow = true;
				} else {
					mScroll.setVisibility(View.GONE);
					mTrack.setVisibility(View.GONE);
					isLegendShow = false;
				}
			}
		});
		
		// When unselected, clearButtonSelection empties the map and deselects every button, this
		// button is marked selected, pinDrawable is set, and a new LoadBubbleInfoTask gets the
		// category name; its onPreExecute cancels the previous load. When already selected, the
		// button is deselected, the current load is cancelled, and the map is reduced to the
		// location overlay. The other category listeners repeat this with their own icon and
		// string.
		accomButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(accomButton.isSelected()==false){
					clearButtonSelection();
					accomButton.setSelected(true);
					pinDrawable=R.drawable.pin_accom;
					new LoadBubbleInfoTask().execute(
							getString(R.string.accommodation));					
				}
				else{
					accomButton.setSelected(false);
					// cancel(false) does not interrupt doInBackground, which keeps reading, but
					// onProgressUpdate then drops its pins and onPostExecute is not called.
					loadTask.cancel(false);
					// Pins added before the cancel are removed here, and the location overlay is
					// put back because clear() removed it too.
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		walkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(walkButton.isSelected()==false){
					clearButtonSelection();
					walkButton.setSelected(true);
					pinDrawable=R.drawable.pinwalk;
					new LoadBubbleInfoTask().execute(
							getString(R.string.walks));					
				}
				else{
					walkButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		atlanticButton.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {	
				if(atlanticButton.isSelected()==false){
					clearButtonSelection();
					atlanticButton.setSelected(true);
					pinDrawable=R.drawable.pinatlanticway;
					// Shown after clearButtonSelection, which hides this panel; in the other order
					// the panel would stay hidden.
					mWaw.setVisibility(View.VISIBLE);					
					new LoadBubbleInfoTask().execute(
							getString(R.string.wildatlanticway));	
								
				}
				else{
					atlanticButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		picnicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(picnicButton.isSelected()==false){
					clearButtonSelection();
					picnicButton.setSelected(true);
					pinDrawable=R.drawable.pinpicnic;
					new LoadBubbleInfoTask().execute(
							getString(R.string.picnicAreas));					
				}
				else{
					picnicButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		beachButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(beachButton.isSelected()==false){
					clearButtonSelection();
					beachButton.setSelected(true);
					pinDrawable=R.drawable.pinbeach;
					// For beaches this icon is overridden, because addBeachPins sets its own icons
					// for blue-flag and other beaches.
					new LoadBubbleInfoTask().execute(
							getString(R.string.beaches));					
				}
				else{
					beachButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		viewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(viewButton.isSelected()==false){
					clearButtonSelection();
					viewButton.setSelected(true);
					pinDrawable=R.drawable.pinview;
					new LoadBubbleInfoTask().execute(
							getString(R.string.view));					
				}
				else{
					viewButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		centreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(centreButton.isSelected()==false){
					clearButtonSelection();
					centreButton.setSelected(true);
					pinDrawable=R.drawable.pininfo;
					new LoadBubbleInfoTask().execute(
							getString(R.string.generalTouristInfo));					
				}
				else{
					centreButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		lighthouseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(lighthouseButton.isSelected()==false){
					clearButtonSelection();
					pinDrawable=R.drawable.pin_lighthouse;
					lighthouseButton.setSelected(true);
					new LoadBubbleInfoTask().execute(
							getString(R.string.lighthouse));					
				}
				else{
					lighthouseButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		fishingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(fishingButton.isSelected()==false){
					clearButtonSelection();
					pinDrawable=R.drawable.pinfishing;
					fishingButton.setSelected(true);
					new LoadBubbleInfoTask().execute(
							getString(R.string.fishing));					
				}
				else{
					fishingButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		foodButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(foodButton.isSelected()==false){
					clearButtonSelection();
					pinDrawable=R.drawable.pinfood;
					foodButton.setSelected(true);
					new LoadBubbleInfoTask().execute(
							getString(R.string.food));					
				}
				else{
					foodButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		pubButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(pubButton.isSelected()==false){
					clearButtonSelection();
					pinDrawable=R.drawable.pinpub;
					pubButton.setSelected(true);
					new LoadBubbleInfoTask().execute(
							getString(R.string.pub));					
				}
				else{
					pubButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		sculpturesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(sculpturesButton.isSelected()==false){
					clearButtonSelection();
					pinDrawable=R.drawable.pinsculpture;
					sculpturesButton.setSelected(true);
					new LoadBubbleInfoTask().execute(
							getString(R.string.sculpture));					
				}
				else{
					sculpturesButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		shopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(shopButton.isSelected()==false){
					// Setting pinDrawable before clearButtonSelection has the same effect as the
					// order used elsewhere, since clearButtonSelection does not touch pinDrawable.
					pinDrawable=R.drawable.pinretail;
					clearButtonSelection();
					shopButton.setSelected(true);
					new LoadBubbleInfoTask().execute(
							getString(R.string.shop));					
				}
				else{
					shopButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		fuelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(fuelButton.isSelected()==false){
					pinDrawable=R.drawable.pinfuel;
					clearButtonSelection();
					fuelButton.setSelected(true);
					new LoadBubbleInfoTask().execute(
							getString(R.string.fuel));					
				}
				else{
					fuelButton.setSelected(false);
					loadTask.cancel(false);
					mapView.getOverlays().clear();
					mapView.getOverlays().add(mMyLocationOverlay);
					mapView.invalidate();
				}
			}
		});
		
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
					// Only hides the Atlantic panel; the Atlantic selection and its pins stay.
					mWaw.setVisibility(View.GONE);
			}
		});
			
	}
	
	/**
	 * Resets every category button, hides the Atlantic panel and strips the map to the location
	 * overlay. removeAllViews also detaches child views placed on the map, such as open bubbles.
	 * It does not stop a running load; the caller starts a new task whose onPreExecute does that.
	 */
	private void clearButtonSelection() {
		walkButton.setSelected(false);
		atlanticButton.setSelected(false);
		picnicButton.setSelected(false);
		beachButton.setSelected(false);
		viewButton.setSelected(false);
		centreButton.setSelected(false);
		lighthouseButton.setSelected(false);
		fishingButton.setSelected(false);
		accomButton.setSelected(false);
		foodButton.setSelected(false);
		pubButton.setSelected(false);
		sculpturesButton.setSelected(false);
		shopButton.setSelected(false);
		fuelButton.setSelected(false);
		mWaw.setVisibility(View.GONE);
		mapView.getOverlays().clear();
		mapView.removeAllViews();
		mapView.getOverlays().add(mMyLocationOverlay);
		mapView.invalidate();	
	}
	
	/**
	 * Looks up every view the other methods use, so it must run before setupButtonListeners and
	 * before mMap is used. setContentView comes last, with the inflated root.
	 */
	public void setRootViewId(int id) {
		mRootView = inflater.inflate(id, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mMap = (ViewGroup) mRootView.findViewById(R.id.map);
		mScroll = (ViewGroup) mRootView.findViewById(R.id.scroll);
		mWaw = (ViewGroup) mRootView.findViewById(R.id.waw);
		TextView wawTextView = (TextView)mWaw.findViewById(R.id.wawTextView);
		// The panel text is an HTML string resource, and LinkMovementMethod makes its links
		// tappable.
		wawTextView.setText(Html.fromHtml(getResources().getString(R.string.waw)));
		wawTextView.setMovementMethod(LinkMovementMethod.getInstance());
		closeButton = (ImageButton) mRootView.findViewById(R.id.close_waw_button);
		legendButton = (ImageView) mRootView.findViewById(R.id.legendButton);
		accomButton = (ImageButton) mRootView.findViewById(R.id.accomButton);
		walkButton = (ImageButton) mRootView.findViewById(R.id.walksButton);
		atlanticButton = (ImageButton) mRootView.findViewById(R.id.atlanticButton);
		picnicButton = (ImageButton) mRootView.findViewById(R.id.picnicButton);
		beachButton = (ImageButton) mRootView.findViewById(R.id.beachesButton);
		viewButton = (ImageButton) mRootView.findViewById(R.id.viewButton);
		centreButton = (ImageButton) mRootView.findViewById(R.id.centresButton);
		lighthouseButton = (ImageButton) mRootView.findViewById(R.id.lighthouseButton);
		fishingButton = (ImageButton) mRootView.findViewById(R.id.fishingButton);
		foodButton = (ImageButton) mRootView.findViewById(R.id.foodButton);
		pubButton = (ImageButton) mRootView.findViewById(R.id.pubButton);
		sculpturesButton = (ImageButton) mRootView.findViewById(R.id.sculpturesButton);
		shopButton = (ImageButton) mRootView.findViewById(R.id.shopButton);
		fuelButton = (ImageButton) mRootView.findViewById(R.id.fuelButton);		
		setContentView(mRootView);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		super.onDestroy();	
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Three seconds after destruction, the map's tile cache is cleared and a garbage
		// collection is requested; any exception from this is ignored.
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
	
	/* Async task to load the pins of a category from the Sqlite Database in the background */
	private class LoadBubbleInfoTask extends AsyncTask<String, Object, Void> {
		/**
		 * Each task makes its own DatabaseConnector, opened and closed within doInBackground, and
		 * shares the ImageLoader singleton. Thumbnails are requested at 60 by 60 pixels.
		 */
		DatabaseConnector databaseConnector = new DatabaseConnector(context);
		ImageLoader imageLoader = ImageLoader.getInstance();
	    ImageSize imageSize = new ImageSize(60, 60); 
	    /**
	     * Working fields reused for each marker the task builds; only the background thread writes
	     * them.
	     */
	    Marker pin;
	    GeoPoint pinPoint;
	    int index;
	    CustomInfoWindow infoWindow;
	    CustomAtlanticInfoWindow atlanticInfoWindow;

		/**
		 * Runs on the UI thread at execute time, before doInBackground, so loadTask always holds
		 * the task most recently started by a click.
		 */
		@Override
		protected void onPreExecute() {
			// A new category replaces the load still running for the previous one.
			if(loadTask!=null){
				loadTask.cancel(false);
			}
			loadTask = this;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Pins join the overlay list on the UI thread, while their category is still chosen.
			if(!isCancelled()){
				// values[0] is the single Marker passed to publishProgress by addMarker or
				// addAtlanticMarker.
				mapView.getOverlays().add((Marker) values[0]);
			}
		}
		
		/**
		 * Not called for a cancelled task, so only a load that is still current triggers this
		 * final redraw of the pins added so far.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mapView.invalidate();
		}

		/**
		 * Picks a reader by category name, compared case-insensitively with the string resources.
		 * The Atlantic category gets its own markers, beaches get two passes, and every other
		 * category gets one pass.
		 */
		@Override
		protected Void doInBackground(String... params) {
		
			databaseConnector.open();
			if(params[0].equalsIgnoreCase(getString(R.string.wildatlanticway))){
				addAtlanticPins(params[0]);
			}
			else if(params[0].equalsIgnoreCase(getString(R.string.beaches))){
				addBeachPins(params[0]);
			}
			else {
				addPins(params[0]);
			}
			databaseConnector.close();	
			return null;
		}
		
		/**
		 * Walks each subcategory row of the category from first to last and builds one marker per
		 * post slug; the slug column index is looked up on every row.
		 */
		protected void addPins(String params){
			Cursor cursor = databaseConnector.getSubCategories(params);
			cursor.moveToFirst();	
			while (!cursor.isAfterLast()) {
				index = cursor.getColumnIndex(getResources().getString(R.string.postSlug));
				String slug = cursor.getString(index);
				addMarker(slug);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		/**
		 * Blue-flag beaches go first with their own icon, and their slugs are kept in a set so the
		 * second pass over all beaches skips them. For example, a slug in both lists gets one
		 * blue-flag pin, because beaches.add returns false for it on the second pass. A slug
		 * repeated within the beach list also gets only one pin.
		 */
		protected void addBeachPins(String params){
			/* Blue Flag Beaches */
			Set<String> beaches = new HashSet<String>();
			// Set before each pass because addMarker reads it for every marker it creates.
			pinDrawable=R.drawable.pinblueflag;
			Cursor cursor = databaseConnector.getSubCategories(getString(R.string.blueFlag));
			cursor.moveToFirst();	
			while (!cursor.isAfterLast()) {
				index = cursor.getColumnIndex(getResources().getString(R.string.postSlug));
				String slug = cursor.getString(index);
				addMarker(slug);
				beaches.add(slug);
				cursor.moveToNext();
			}
			cursor.close();
			/* Other Beaches */
			cursor = databaseConnector.getSubCategories(getString(R.string.beaches));
			pinDrawable=R.drawable.pinbeach;
			cursor.moveToFirst();	
			while (!cursor.isAfterLast()) {
				index = cursor.getColumnIndex(getResources().getString(R.string.postSlug));
				String slug = cursor.getString(index);
				if(beaches.add(slug)){
					addMarker(slug);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
	
		/**
		 * Same walk as addPins, but each post becomes an Atlantic marker.
		 */
		protected void addAtlanticPins(String params){
			Cursor cursor = databaseConnector.getSubCategories(params);
			cursor.moveToFirst();	
			while (!cursor.isAfterLast()) {
				index = cursor.getColumnIndex(getResources().getString(R.string.postSlug));
				String slug = cursor.getString(index);
				addAtlanticMarker(slug);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		/**
		 * Loads one post by slug. The stored title is HTML, so fromHtml turns it into plain text.
		 */
		protected void addAtlanticMarker(String slug) {
			/* Get title and geo location */
			Cursor cursor = databaseConnector.getOnePost(slug);
			cursor.moveToFirst();
			index = cursor.getColumnIndex(getString(R.string.title));
			String title = String.valueOf(Html.fromHtml(cursor.getString(index)));
			index = cursor.getColumnIndex(getString(R.string.geoLongitude));
	    	String longitude = cursor.getString(index);
			index = cursor.getColumnIndex(getString(R.string.geoLatitude));
	    	String latitude = cursor.getString(index);
			
			// Same rule as addMarker: posts whose longitude or latitude is empty get no pin.
			if (!longitude.equalsIgnoreCase("") && !latitude.equalsIgnoreCase("")) {
				pinPoint = new GeoPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));
				pin = new Marker(mapView);
				pin.setPosition(pinPoint);
				pin.setIcon(getResources().getDrawable(pinDrawable));
				pin.setTitle(title);
				// This bubble uses the Atlantic layout with no details button wired up, and anchor
				// 0.5, 0.5 places it at the centre of the icon.
				MarkerInfoWindow infoWindow = new MarkerInfoWindow(R.layout.atlantic_bubble_layout, mapView);
				pin.setInfoWindowAnchor(0.5f, 0.5f);
				pin.setInfoWindow(infoWindow);
				publishProgress(pin);
			} 
			cursor.close();	
		}
		
		
		/**
		 * Builds the marker on the background thread and passes it on through publishProgress;
		 * only onProgressUpdate, on the UI thread, adds it to the map.
		 */
		protected void addMarker(String slug) {
			/* Get title, geo location and thumbnail */
			Cursor cursor = databaseConnector.getOnePost(slug);
			cursor.moveToFirst();
			
			/* Get Title and Geo Information */
			index = cursor.getColumnIndex(getString(R.string.title));
			String title = String.valueOf(Html.fromHtml(cursor.getString(index)));
			index = cursor.getColumnIndex(getString(R.string.geoLongitude));
			String longitude = cursor.getString(index);
			index = cursor.getColumnIndex(getString(R.string.geoLatitude));
			String latitude = cursor.getString(index);
			
			// An empty longitude or latitude marks a post with no location, and no marker is made
			// for it.
			if (!longitude.equalsIgnoreCase("") && !latitude.equalsIgnoreCase("")) {
				// GeoPoint takes latitude first; both strings are parsed as decimal degrees.
				pinPoint = new GeoPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));
				pin = new Marker(mapView);
				pin.setPosition(pinPoint);
				pin.setIcon(getResources().getDrawable(pinDrawable));
				pin.setTitle(title);
				// The thumbnail is loaded synchronously on this background thread, scaled for 60
				// by 60. A null thumbnail column leaves the marker with no image.
				index = cursor.getColumnIndex(getString(R.string.thumbnail));
			    String thumbnail = cursor.getString(index);
			    infoWindow = new CustomInfoWindow(mapView, slug);
			    if(thumbnail!=null){
			    	pin.setImage(new BitmapDrawable(getResources(), imageLoader.loadImageSync(thumbnail, imageSize)));
			    }
			    pin.setInfoWindow(infoWindow);
				publishProgress(pin);
			} 
			cursor.close();
		}	
	}
	
	/**
	 * Bubble for ordinary pins. It uses bubble_layout plus a more-info button that opens
	 * DetailsActivity, with the post's slug as an extra keyed by the postSlug string.
	 */
	class CustomInfoWindow extends MarkerInfoWindow
	{
	    public CustomInfoWindow(MapView mapView, final String slug) {
	        super(R.layout.bubble_layout, mapView);

	        Button btn = (Button)(mView.findViewById(R.id.moreinfo));

	        btn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	Intent intent = new Intent(context, DetailsActivity.class);
					intent.putExtra(getString(R.string.postSlug), slug);
					startActivity(intent);

	            }
	        });
	    }

	    /**
	     * After the base class fills the bubble, the button is set visible on every opening.
	     */
	    @Override 
	    public void onOpen(Object item){
	       super.onOpen(item);
	       mView.findViewById(R.id.moreinfo).setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * Same layout and button behaviour as CustomInfoWindow, built for a given slug.
	 */
	class CustomAtlanticInfoWindow extends MarkerInfoWindow
	{
	    public CustomAtlanticInfoWindow(MapView mapView, final String slug) {
	        super(R.layout.bubble_layout, mapView);

	        Button btn = (Button)(mView.findViewById(R.id.moreinfo));

	        btn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	Intent intent = new Intent(context, DetailsActivity.class);
					intent.putExtra(getString(R.string.postSlug), slug);
					startActivity(intent);

	            }
	        });
	    }
	    
	    @Override 
	    public void onOpen(Object item){
	       super.onOpen(item);
	       mView.findViewById(R.id.moreinfo).setVisibility(View.VISIBLE);
	    }
	}
}
