/*
 * Robolectric tests of DetailsActivity showing single posts of the downloaded sample feed, chosen
 * by postSlug. They check which fields and buttons show or are gone for a full post and a bare
 * one, and which intents the call, website, map, directions and trail buttons start, including the
 * toast when no maps app resolves directions.
 */
package ie.obledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsFragmentTest {
	private ActivityController<DetailsActivity> controller;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		FeedServer.download();
	}

	@After
	public void tearDown() {
		FeedServer.stop();
	}

	/**
	 * Opens the screen on the post with that slug and idles so its data is bound.
	 */
	private void show(String slug) {
		controller = Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("postSlug", slug)).setup();
		activity = controller.get();
		FeedServer.idle();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * Clicks the view and returns the intent it started, or null if none was started.
	 */
	private Intent tap(int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void postWithAllDataShowsEveryButton() throws Exception {
		// Makes the dial and web intents resolve, as an installed dialer and browser would, before
		// the screen is built.
		FeedServer.installViewerFor(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+353 97 20494")));
		FeedServer.installViewerFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8917/")));
		show("belmullet-tourist-office");

		assertEquals("Belmullet Tourist Office", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("Open all year", ((TextView) activity.findViewById(R.id.subTitleTextView)).getText().toString());
		assertEquals(View.VISIBLE, visibility(R.id.subTitleTextView));
		// getLastLoadDataWithBaseURL holds the HTML last given to the WebView, so the post content
		// is checked by substring.
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.contentWebView)).getLastLoadDataWithBaseURL().data
				.contains("Belmullet Tourist Office, in Erris"));
		ImageView thumbnail = (ImageView) activity.findViewById(R.id.thumbnailImageView);
		// The thumbnail arrives from the image loader on another thread, so the looper is idled
		// until it is set.
		FeedServer.idleUntil(() -> thumbnail.getDrawable() != null);
		assertTrue(thumbnail.getDrawable() != null);
		assertEquals(View.GONE, visibility(R.id.trailButton));

		Intent dial = tap(R.id.callButton);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+353 97 20494", dial.getDataString());
		Intent web = tap(R.id.websiteButton);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://localhost:8917/", web.getDataString());
		// Both map buttons open the single pin screen for this same post.
		for (int map : new int[] { R.id.mapButton, R.id.showOnMapButton }) {
			Intent pin = tap(map);
			assertEquals(ShowSinglePinActivity.class.getName(), pin.getComponent().getClassName());
			assertEquals("belmullet-tourist-office", pin.getStringExtra("postSlug"));
		}
		Intent directions = tap(R.id.directionsButton);
		// The directions link is a maps URL whose daddr is the post's latitude and longitude.
		assertEquals("http://maps.google.com/maps?daddr=54.2246,-9.9906", directions.getDataString());
	}

	@Test
	public void postWithoutDataHidesItsButtons() {
		show("erris-bike-hire");
		// recreated, the screen still holds the one post
		controller.recreate();
		activity = controller.get();
		FeedServer.idle();
		// One back stack entry means the recreated activity kept the restored details fragment
		// instead of adding another.
		assertEquals(1, ((FragmentActivity) activity).getSupportFragmentManager().getBackStackEntryCount());
		// Of these views and the call button, only the call button stays visible for this post.
		for (int id : new int[] { R.id.showOnMapButton, R.id.mapButton, R.id.directionsButton, R.id.websiteButton,
				R.id.trailButton, R.id.subTitleTextView, R.id.thumbnailImageView, R.id.contentWebView }) {
			assertEquals(View.GONE, visibility(id));
		}
		assertEquals(View.VISIBLE, visibility(R.id.callButton));
	}

	@Test
	public void walkOpensTrailAndDirectionsNeedAMapsApp() {
		show("erris-head-loop-walk");
		Intent trail = tap(R.id.trailButton);
		assertEquals(MapWalksActivity.class.getName(), trail.getComponent().getClassName());
		assertEquals("erris-head-loop-walk", trail.getStringExtra("walkSlug"));

		// checkActivities(true) makes starting an intent that no activity resolves fail, so
		// directions must show the install hint toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.directionsButton).performClick();
		assertEquals(activity.getString(R.string.mapsInstallInstruction), ShadowToast.getTextOfLatestToast());
	}
}
