/*
 * Robolectric tests of the gallery list, its image screen and website link, and of the screen
 * showing the Irish-language text.
 */
package ie.obledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	@After
	public void tearDown() {
		FeedServer.stop();
	}

	@Test
	public void galleryListsPostsAndOpensImageAndWebsite() throws Exception {
		// The gallery rows come from the downloaded feed, so the download runs first.
		FeedServer.download();
		GalleryActivity gallery = Robolectric.setupActivity(GalleryActivity.class);
		FeedServer.idle();
		ListView list = (ListView) gallery.findViewById(R.id.galleryList);
		// two gallery posts and the footer
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Erris Head Cliffs", ((TextView) row.findViewById(R.id.imageTitle)).getText().toString());
		assertEquals("Photo: S. Lavelle", ((TextView) row.findViewById(R.id.imageAuthor)).getText().toString());

		// The footer at position 2 starts nothing; post row 1 starts ImageActivity with the post's
		// slug.
		FeedServer.clickRow(list, 2);
		assertEquals(null, shadowOf(gallery).getNextStartedActivity());
		FeedServer.clickRow(list, 1);
		Intent image = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		assertEquals("erris-head-cliffs", image.getStringExtra("imageSlug"));
		// The started intent is fed to a real ImageActivity to check that the full image loads.
		ImageActivity imageActivity = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
		FeedServer.idle();
		ImageView imageView = (ImageView) imageActivity.findViewById(R.id.imageView);
		FeedServer.idleUntil(() -> imageView.getDrawable() != null);
		assertTrue(imageView.getDrawable() != null);

		// A browser is faked so the website link's ACTION_VIEW resolves.
		FeedServer.installViewerFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8917/")));
		gallery.findViewById(R.id.website).performClick();
		assertEquals("http://localhost:8917/", shadowOf(gallery).getNextStartedActivity().getDataString());
	}

	@Test
	public void gaeilgeScreenShowsItsText() {
		// This screen shows only a fixed string, so the test runs without the download.
		GaeilgeActivity gaeilge = Robolectric.setupActivity(GaeilgeActivity.class);
		assertEquals(gaeilge.getString(R.string.gaeilgeText),
				((TextView) gaeilge.findViewById(R.id.gaeilgeTextView)).getText().toString());
	}
}
