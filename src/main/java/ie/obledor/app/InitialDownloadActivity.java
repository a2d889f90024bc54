/*
 * Runs the first-time setup. A button starts a background task that copies three map databases,
 * reads the JSON feed, stores the categories, the feed and its parsed posts, and then fetches
 * every post thumbnail through the image loader. Any failure along the way clears the shared
 * downloadOk flag. onDownloadFinished reads that flag on the UI thread once the task ends and
 * either records success in preferences or clears the database, then opens the next screen.
 */
package ie.obledor.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class InitialDownloadActivity extends Activity {
	private DatabaseConnector databaseConnector;
	private String feed;
	private Context context;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private static final String DATABASE_NAME = "ObleDorDataBase";
	/**
	 * Starts true and is only ever set to false: by a failed map database copy, a missing feed or
	 * a failed thumbnail load.
	 */
	boolean downloadOk = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initial_download_layout);
		context = this;
		databaseConnector = new DatabaseConnector(context);
		// Declared final so the anonymous click listener can hide it.
		final Button initialDownloadButton = (Button) findViewById(R.id.initialDownLoadButton);
		initialDownloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An invisible view gets no clicks, so the task cannot be started a second time.
				initialDownloadButton.setVisibility(View.INVISIBLE);
				new Downloader().execute();
			}
		});
	}

	public void onDownloadFinished() {
		if (downloadOk) {
			pref = getSharedPreferences(getString(R.string.obleDor), 0);
			editor = pref.edit();
			editor.putBoolean(getString(R.string.initialised), true);
			// Gives an eight-digit year, month, day string that is stored as the modification
			// date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String currentDate = sdf.format(new Date());

			editor.putString(getString(R.string.dateModified), currentDate);
			// commit writes synchronously, so the flag is saved before the next activity starts.
			editor.commit();
			Intent intent = new Intent(InitialDownloadActivity.this, HomeActivity.class);
			startActivity(intent);
			finish();
		} else {
			// On failure this calls the helper's delete on the writable database and stores
			// initialised as false, so the launcher sends the user back through this download.
			DatabaseHelper databaseOpenHelper = new DatabaseHelper(context,
					DATABASE_NAME);
			SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
			databaseOpenHelper.delete(db);
			pref = getSharedPreferences(getString(R.string.obleDor), 0);
			editor = pref.edit();
			editor.putBoolean(getString(R.string.initialised), false);
			editor.commit();
			Intent intent = new Intent(InitialDownloadActivity.this,
					DownloadFailedActivity.class);
			startActivity(intent);
			finish();
		}
	}

	class Downloader extends AsyncTask<Object, Integer, Void> {
		/**
		 * The dialog is built when the task is constructed, using the activity as its context.
		 */
		ProgressDialog progress = new ProgressDialog(context);
		@Override
		protected void onPreExecute() {
			progress.setMessage(getString(R.string.initialDownloadDialog));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Together with the empty onBackPressed, this keeps the user on this screen until the
			// download ends.
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			progress.show();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progress.isShowing()) {
				progress.dismiss();
			}
			// onPostExecute runs on the UI thread, which is why the screen change is made from
			// here.
			onDownloadFinished();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The steps add 5 after the map copies, 5 after the feed is stored, 1 after parsing
			// and 1 per thumbnail, so three thumbnails give 14 in total.
			progress.incrementProgressBy(values[0]);
		}

		@Override
		protected Void doInBackground(Object... params) {
			// set up map databases
			setUpMapDatabases(getString(R.string.DB_ObleDorTiles), getString(R.string.DB_PATH));
			setUpMapDatabases(getString(R.string.DB_CarrowteigeLoopWalks), getString(R.string.DB_PATH));
			setUpMapDatabases(getString(R.string.DB_ErrisHeadLoopWalk), getString(R.string.DB_PATH));
			publishProgress(5);

			feed = DataImporter.readFeed(getResources().getString(
					R.string.jsonFeed));

			// A null feed skips parsing altogether and marks the download as failed.
			if (feed != null) {
				// set up category default images
				databaseConnector.insertCategories();

				// insert feed into database
				databaseConnector.insertFeed(feed);

				publishProgress(5);

				// The parser opens and closes the connector itself.
				JSONParser jsonParser = new JSONParser(feed, databaseConnector);
				jsonParser.parse();
				ArrayList<String> thumbnails = jsonParser.getThumbnails();
				publishProgress(1);
				ImageLoader imageLoader = ImageLoader.getInstance();
				Iterator<String> it = thumbnails.iterator();
				while (it.hasNext()) {
					String imageURL = it.next();
					// loadImageSync fetches each image inside the background task and gives null
					// when loading fails. The listener on the second load clears downloadOk too.
					if (imageLoader.loadImageSync(imageURL) == null) {
						downloadOk = false;
					}
					imageLoader.loadImage(imageURL,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									super.onLoadingFailed(imageUri, view,
											failReason);
									downloadOk = false;
								}
							});
					publishProgress(1);
				}
			} else {
				downloadOk = false;
			}
			return null;
		}
	}
	
	/**
	 * Left empty so that the back button does nothing during setup.
	 */
	@Override
	public void onBackPressed(){
	}
	
	/**
	 * An IOException only clears the flag, so the remaining databases are still copied.
	 */
	private void setUpMapDatabases(String databaseName, String databasePath) {
		MapDataBaseHelper myDbHelper = new MapDataBaseHelper(this, databaseName, databasePath);
		try {
			myDbHelper.createDataBase();
		} catch (IOException ioe) {
			downloadOk = false;
        }
	}

}
