package ie.obledor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Expects postSlug and headerColour arguments. Buttons for map, directions, call, website and
 * trail are shown only when the post has the matching data.
 */
public class DetailsFragment extends Fragment {

	private ViewGroup detailsHeader;

	private WebView contentWebView;
	private AutoResizeTextView titleTextView;
	private ImageView imageView;

	//details 

	private ImageView directionsButton;
	private ImageView mapButton;
	private ImageView callButton;
	private ImageView websiteButton;
	private ImageView trailButton;
	private ImageView showOnMapButton;



	private String postSlug;
	private AutoResizeTextView subtitleTextView;

	private int headerColour;

	//animations control
	private boolean isAnimateWebsite = false;
	private boolean isAnimateCall = false;
	private boolean isAnimateDirections = false;
	private boolean isAnimateTrail = false;
	private boolean isAnimateMap = false;

	


	public DetailsFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// Retained across configuration changes, so the isAnimate flags keep their values.
		setRetainInstance(true);
		
		//get the arguments passed to the fragment.
		Bundle args = getArguments();
		// getArguments() must be non-null or this line throws.
		postSlug = args.getString(getString(R.string.postSlug));
		headerColour = args.getInt(getString(R.string.headerColour));

		//inflate fragment layout
		View view=inflater.inflate(R.layout.details_layout, container, false);
		setHasOptionsMenu(true);
		
		//get a reference to the TextView for the title.
		titleTextView = (AutoResizeTextView)view.findViewById(R.id.titleTextView);
		
		//get a reference to the webview.
		contentWebView = (WebView)view.findViewById(R.id.contentWebView);
		
		//get reference to the imageview for the thumbnail.
		imageView=(ImageView)view.findViewById(R.id.thumbnailImageView);

		//subtitle
		subtitleTextView = (AutoResizeTextView)view.findViewById(R.id.subTitleTextView);

		//header
		detailsHeader = (ViewGroup)view.findViewById(R.id.detailsHeader);
		// A missing headerColour arrives as 0, and setBackgroundResource(0) clears the background.
		detailsHeader.setBackgroundResource(headerColour);

		//get reference to buttons
		directionsButton = (ImageView)view.findViewById(R.id.directionsButton);

		mapButton = (ImageView)view.findViewById(R.id.mapButton);

		callButton=(ImageView)view.findViewById(R.id.callButton);

		websiteButton=(ImageView)view.findViewById(R.id.websiteButton);

		trailButton=(ImageView)view.findViewById(R.id.trailButton);

		showOnMapButton=(ImageView)view.findViewById(R.id.showOnMapButton);

		// Wired unconditionally here. It is hidden later when the post has no longitude.
		showOnMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(getActivity(),ShowSinglePinActivity.class);
				i.putExtra(
						getString(R.string.postSlug), postSlug);
				startActivity(i);
		
				
			}
		});


		return view; 



	}

	@Override
	public void onStart() {
		super.onStart();

		//launch task to load the post details
		new LoadDetailTask().execute(postSlug);	

		//animate buttons
		Animation mapAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rail2);
		Animation directionsAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rail2);
		Animation callAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rail2);
		Animation websiteAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rail2);
		Animation trailAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rail2);

		// Staggered starts 200 ms apart, e.g. directions 500, map 700, call 900, website 1100 when
		// all are shown.
		int duration = 500;

		if(isAnimateDirections){
			directionsAnim.setDuration(duration);
			directionsButton.startAnimation(directionsAnim);
			duration+=200;
		}

		if(isAnimateMap){
			mapAnim.setDuration(duration);
			mapButton.startAnimation(mapAnim);
			duration+=200;
		}

		if(isAnimateCall){
			callAnim.setDuration(duration);
			callButton.startAnimation(callAnim);
			duration+=200;
		}

		if(isAnimateWebsite){
			websiteAnim.setDuration(duration);
			websiteButton.startAnimation(websiteAnim);
			duration+=200;
		}

		if(isAnimateTrail){
			trailAnim.setDuration(duration);
			trailButton.startAnimation(trailAnim);
			duration+=200;
		}



	}



	@Override
	public void onResume() {
		super.onResume();



	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);


	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


		super.onCreateOptionsMenu(menu, inflater);

		//inflate the menu, this adds items to the action bar if it is present.
		inflater.inflate(R.menu.fragment_details_menu, menu);



	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	//load the post details from the database
	private class LoadDetailTask extends AsyncTask<String, Object, Cursor>
	{

		/**
		 * Created when the task is constructed, on the UI thread, from the activity attached at
		 * that moment.
		 */
		DatabaseConnector databaseConnector= new DatabaseConnector(getActivity());


		@Override
		protected Cursor doInBackground(String... params)
		{
			//open the database connection
			databaseConnector.open();

			//return a cursor containing the post for that slug
			return databaseConnector.getOnePost(params[0]);
		}



		@Override
		protected void onPostExecute(Cursor result)
		{


			super.onPostExecute(result);
			// Left before the post arrived: the screen is gone, so only close what the task opened.
			if(!isAdded()){
				result.close();
				databaseConnector.close();
				return;
			}
			// Expects at least one row for the slug. With none, the getString calls below throw.
			result.moveToFirst();

			//get the title and about column indexes,
			int titleIndex=result.getColumnIndex(getString(R.string.title));
			int aboutIndex=result.getColumnIndex(getString(R.string.content));

			//get thumbnail and set the image view
			//first column index
			int thumbnailIndex = result.getColumnIndex(getString(R.string.thumbnail));
			//then get the uri fo the thumbnail
			String thumbnailUri = result.getString(thumbnailIndex);
			//load image

			if(thumbnailUri!=null){
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(thumbnailUri, imageView);

			}else{
				imageView.setVisibility(View.GONE);
			}


			//set the titleTextView's text to a String formatted as HTML
			titleTextView.setText( Html.fromHtml(result.getString(titleIndex)));

			String content= result.getString(aboutIndex);

			//add htm styling to the content.
			//if content exists.
			if(result.getString(aboutIndex)!=null){
				content = "<html> \n<head> \n<style type=\"text/css\"> \n" +
						"body {padding: 20px; font-family: \"Apple SD Gothic Neo\"," +
						"\"HDevanagari Sangam MN\"; font-size: 14px; line-height: 20px;" +
						" color:#4c4a49} strong{font-family: \"Trebuchet MS\"; font-size:" +
						" 14px; color:black; font-weight:bold} a:link{font-family: \"Trebuchet MS\"; font-size:" +
						" 14px; color:black; font-weight:bold}\n</style> \n</head> \n<body> "
						+content+"</body> \n";


				//load styled content into webview
				contentWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
			}else{
				contentWebView.setVisibility(View.GONE);
			}



			//get the Latitude and Longitude index for this place. 

			int longitudeIndex=result.getColumnIndex(getString(R.string.geoLongitude));
			String longitude = result.getString(longitudeIndex);

			int latitudeIndex=result.getColumnIndex(getString(R.string.geoLatitude));
			String latitude = result.getString(latitudeIndex);

			//check if geodata exists
			if(longitude==null || longitude.equalsIgnoreCase("")){

				showOnMapButton.setVisibility(View.GONE);

			}else{
				//set up map button

				setupMapButtonListener();
				mapButton.setVisibility(View.VISIBLE);
				isAnimateMap = true;

				//setup directionsButton

				setupDirectionsButtonListener(latitude,longitude);
				directionsButton.setVisibility(View.VISIBLE);
				isAnimateDirections = true;
			}

			//get phone
			int callIndex=result.getColumnIndex(getString(R.string.phone));

			String call = result.getString(callIndex);

			//check if phone exists
			if(call!=null){
				if(!call.equalsIgnoreCase("")){
					//set up call button listener

					setupCallButtonListener(call);
					callButton.setVisibility(View.VISIBLE);
					isAnimateCall = true;



				}
			}

			//get website
			int websiteIndex=result.getColumnIndex(getString(R.string.website));

			String website = result.getString(websiteIndex);



			//check if website exists
			if(website!=null){
				if(!website.equalsIgnoreCase("")){
					//set up website button

					setupWebsiteButtonListener(website);
					websiteButton.setVisibility(View.VISIBLE);
					isAnimateWebsite = true;



				}
			}



			int indexSubTitle=result.getColumnIndex(getString(R.string.subtitle));

			String subTitle = result.getString(indexSubTitle);

			if(subTitle!=null){
				if(!subTitle.equalsIgnoreCase("")){

					subtitleTextView.setText(subTitle);
					subtitleTextView.setVisibility(View.VISIBLE);

				}
			}


			//check post and set trail button visibilty
			if(postSlug.equalsIgnoreCase(getString(R.string.ceathruthaidhgloopwalks))
					|| postSlug.equalsIgnoreCase(getString(R.string.errisheadloopwalk))){




				setupTrailButtonListener();
				isAnimateTrail = true;
				trailButton.setVisibility(View.VISIBLE);

			} 

			//close cursor 
			result.close();

			//close db
			databaseConnector.close();


		}

		private void setupWebsiteButtonListener(final String website) {
			websiteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {


					Uri webpage = Uri.parse(website);

					Intent intent = new Intent(Intent.ACTION_VIEW, webpage);


					// With no app to handle the URI, the tap does nothing.
					if(intent.resolveActivity(getActivity().getPackageManager()) != null){
						startActivity(intent);

					}


				}
			});
		}

		private void setupMapButtonListener() {
			mapButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					//show a single pin on map
					Intent i = new Intent(getActivity(),ShowSinglePinActivity.class);
					i.putExtra(
							getString(R.string.postSlug), postSlug);
					startActivity(i);

				}
			});
		}

		private void setupCallButtonListener(final String phoneNo) {
			callButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					//call here 
					Intent intent = new Intent(Intent.ACTION_DIAL);
					// The stored number is appended as-is after "tel:".
					intent.setData(Uri.parse("tel:" +phoneNo));

					//check to see that the call activity is installed.

					if(intent.resolveActivity(getActivity().getPackageManager()) != null){
						startActivity(intent);

					}



				}

			});
		}
		
		private void setupTrailButtonListener(){
			trailButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(getActivity(),MapWalksActivity.class);
					i.putExtra(
									getString(R.string.walkSlug), postSlug);
					startActivity(i);

				}
			});

		}

		private void setupDirectionsButtonListener(String latitude,
				String longitude) {

			// Built once per listener setup. daddr is the destination as "latitude,longitude",
			// e.g. daddr=54.2,-9.9.
			final String dirUri ="http://maps.google.com/maps?daddr="+latitude+","+longitude; 
			
			directionsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {


					//try the google maps app first

					Intent intent = new Intent(

							android.content.Intent.ACTION_VIEW, 

							Uri.parse(dirUri));

					// Targets the Maps app explicitly first. If that is missing, any viewer of the
					// URI is tried, then a toast is shown.
					intent.setClassName("com.google.android.apps.maps",

					"com.google.android.maps.MapsActivity");
					try{
						startActivity(intent);
					}catch(ActivityNotFoundException ex){

					
						try{

							//fall back to any app that can open the uri
							Intent unrestrictedIntent = new Intent(
									Intent.ACTION_VIEW, 
									Uri.parse(dirUri));
							
							startActivity(unrestrictedIntent);
						}catch(ActivityNotFoundException innerEx){
							//Toast google maps installation

							Toast.makeText(getActivity(), getString(R.string.mapsInstallInstruction), Toast.LENGTH_LONG).show();
						}
					}


				}
			});
		}


	}




}
