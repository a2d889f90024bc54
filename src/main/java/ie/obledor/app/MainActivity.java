/*
 * Routes the app at launch: if the initialised flag in preferences is set, it opens HomeActivity,
 * otherwise InitialDownloadActivity, and it finishes itself either way.
 */
package ie.obledor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class MainActivity extends Activity {
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = getSharedPreferences(getString(R.string.obleDor), 0);
		// A missing flag defaults to false, so a fresh install goes to the download screen.
		boolean getStatus = pref.getBoolean(getString(R.string.initialised),
				false);
		if (getStatus) { // not first time
			Intent intent = new Intent(MainActivity.this, HomeActivity.class);
			startActivity(intent);
			finish();
		} else { // first time
			Intent intent = new Intent(MainActivity.this,
					InitialDownloadActivity.class);
			startActivity(intent);
			finish();
		}
	}

}
