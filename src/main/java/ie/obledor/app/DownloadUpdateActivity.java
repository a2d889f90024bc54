package ie.obledor.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Full refresh: the feed is fetched, stored and parsed, and thumbnails are cached. Ends with
 * RESULT_OK only if nothing failed.
 */
public class DownloadUpdateActivity extends Activity {

	/**
	 * Set false by the background thread or by image-load callbacks on any failure, and never
	 * reset.
	 */
	boolean downloadOk=true;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	private DatabaseConnector databaseConnector;

	private Context context;

	private String feed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set layout
		setContentView(R.layout.activity_update);

		//set context before
		context = this;


		//get a reference to the database connector
		databaseConnector= new DatabaseConnector(context);

		//launch downloader
		new Downloader().execute();			

	}

	class Downloader extends AsyncTask<Object, Integer, Void>
	{
		/**
		 * Built when the task is constructed in onCreate, so it uses the activity context on the
		 * UI thread.
		 */
		ProgressDialog progress = new ProgressDialog(context); 

		@Override
		protected void onPreExecute() {
			progress.setMessage(getString(R.string.updateDialog)); 
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
			// Not dismissable. With back disabled too, the user waits for the task to end.
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);

			progress.show();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(progress.isShowing())
			{
				progress.dismiss();
			}

			//notify the activity that the download has finished
			onDownloadFinished();

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Steps of 1+10+1+5+5 plus one per thumbnail. The bar stops at its max of 100.
			progress.incrementProgressBy(values[0]);
		}

		@Override
		protected Void doInBackground(Object... params) {

			publishProgress(1);

			//read the json feed into a String
			feed = DataImporter.readFeed(getResources().getString(R.string.jsonFeed));

			// Null means the feed read failed. The database is then left untouched.
			if(feed!=null){

				publishProgress(10);
				//open the database connection
				databaseConnector.open();

				//clear the database
				databaseConnector.deleteData();

				databaseConnector.insertFeed(feed);

				//close db
				databaseConnector.close();


				//increase progress bar for big step
				publishProgress(1);

				publishProgress(5);


				//start json parser
				JSONParser jsonParser = new JSONParser(feed, databaseConnector);
				//start parsing of input
				jsonParser.parse();


				publishProgress(5);

				//get the thumbnail urls found by the parser
				ArrayList<String> thumbnails=jsonParser.getThumbnails();

				ImageLoader imageLoader = ImageLoader.getInstance();


				//for each thumbnail
				Iterator<String> it = thumbnails.iterator();
				while(it.hasNext()){

					final String imageURL=it.next();

					//download synchronously, a failure gives null
					if(imageLoader.loadImageSync(imageURL)==null){
						downloadOk=false;
					}

					//and asynchronously
					imageLoader.loadImage(imageURL, new SimpleImageLoadingListener()
					{
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);

							downloadOk=false;
						}
					});
					
					//advance by 1
					publishProgress(1);


				}

			}else{

				downloadOk=false;
			}

			return null;
		}
	}

	/**
	 * This method should be called when the downloader thread has finished executing.
	 * If all data was downloaded it stores the current date in the shared preferences
	 * and returns RESULT_OK, otherwise it returns RESULT_CANCELED. The activity is
	 * finished in both cases.
	 */
	public void onDownloadFinished() {

		// The date is stored as eight digits in yyyyMMdd form, and only on success.
		if(downloadOk){
			//return okay to main
			Intent resultIntent = new Intent();


			//store today's date in the shared preferences
			SharedPreferences pref = getSharedPreferences(getString(R.string.obleDor),MODE_PRIVATE);

			// apply editor on preferences to change anything
			editor = pref.edit();

			// get the current date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");


			String currentDate= sdf.format(new Date());

			//add a string entry 

			editor.putString(getString(R.string.dateModified), currentDate);
			editor.commit();

			setResult(RESULT_OK, resultIntent);

			finish();

		}else{
			Intent resultIntent = new Intent();

			setResult(RESULT_CANCELED, resultIntent);
			finish();

		}

	}

	/**
	 * Back is swallowed, so the activity ends only through onDownloadFinished().
	 */
	@Override
	public void onBackPressed() {

		//do nothing, dont allow back, must initialise

	}



}
