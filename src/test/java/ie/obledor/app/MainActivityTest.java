/*
 * Launches MainActivity from the package's launcher intent, as the device does. It checks that the
 * app routes to InitialDownloadActivity until the initialised preference is true, and to
 * HomeActivity after that. launch builds a fresh MainActivity on each call and returns the intent
 * it started.
 */
package ie.obledor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher intent, as the device does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Intent launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void firstRunOpensDownloadThenHomeOnceInitialised() {
		assertEquals(InitialDownloadActivity.class.getName(), launch().getComponent().getClassName());

		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, unlike apply, so the second launch already reads the flag.
		app.getSharedPreferences(app.getString(R.string.obleDor), 0).edit()
				.putBoolean(app.getString(R.string.initialised), true).commit();
		assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
	}
}
