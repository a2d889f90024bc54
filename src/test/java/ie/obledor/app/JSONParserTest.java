/*
 * Feeds a hand-built JSON string to JSONParser, backed by a real DatabaseConnector. It then checks
 * which posts were stored, how their fields were stored and which placeholder image each post's
 * category gave it. post builds one post object, and placeholder reads the placeholder column for
 * a post's categories.
 */
package ie.obledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	/**
	 * Builds the post by string concatenation with no escaping, so the arguments must not contain
	 * quotes or backslashes. A null thumbnail leaves the key out entirely. Latitude is always the
	 * array ["54.2","1"] and longitude an empty array.
	 */
	private static String post(String slug, String category, String content, String thumbnail) {
		return "{\"slug\":\"" + slug + "\",\"title\":\"" + slug + "\",\"content\":\"" + content + "\","
				+ (thumbnail == null ? "" : "\"thumbnail\":\"" + thumbnail + "\",")
				+ "\"categories\":[{\"slug\":\"" + category + "\",\"title\":\"T\"}],"
				+ "\"custom_fields\":{\"geo_latitude\":[\"54.2\",\"1\"],\"geo_longitude\":[]}}";
	}

	@Test
	public void parseStoresPostsUntilAMalformedOne() {
		String feed = "{\"posts\":[" + post("a", "sea-angling", "x", null) + ","
				+ post("carrowmore-lake-loop", "Cycles", "<p>Route</p>", "http://t/1.png") + ","
				+ post("other-route", "cycles", "<p>Route</p>", "http://t/2.png") + ","
				+ post("b", "unknown", "<p>B</p>", null) + ","
				+ "{\"slug\":\"broken\",\"title\":\"broken\",\"content\":\"\",\"categories\":[]},"
				+ post("after", "beaches", "<p>After</p>", "http://t/3.png") + "]}";
		DatabaseConnector db = new DatabaseConnector(RuntimeEnvironment.getApplication());
		JSONParser parser = new JSONParser(feed, db);
		parser.parse();

		// only posts with a thumbnail, and none after the malformed post
		assertEquals(Arrays.asList("http://t/1.png", "http://t/2.png"), parser.getThumbnails());
		db.open();
		Cursor post = db.getOnePost("a");
		post.moveToFirst();
		// Post "a" has plain content "x" and no thumbnail, and both columns are expected to be
		// null.
		assertNull(post.getString(post.getColumnIndex("content")));
		assertNull(post.getString(post.getColumnIndex("thumbnail")));
		// The expected "54.21" is the two latitude entries "54.2" and "1" joined together. The
		// empty longitude array gives "".
		assertEquals("54.21", post.getString(post.getColumnIndex("geolatitude")));
		assertEquals("", post.getString(post.getColumnIndex("geolongitude")));
		post.close();
		assertEquals("placeholder_sea_angling", placeholder(db, "a"));
		// The placeholder depends on the slug as well as the category. In the "cycles" category,
		// carrowmore-lake-loop gets cycle_green while other-route gets placeholder_bike_hire. An
		// unknown category falls back to "placeholder".
		assertEquals("cycle_green", placeholder(db, "carrowmore-lake-loop"));
		assertEquals("placeholder_bike_hire", placeholder(db, "other-route"));
		assertEquals("placeholder", placeholder(db, "b"));
		// The post after the malformed one, which has empty categories and no custom_fields, must
		// not be stored.
		Cursor after = db.getOnePost("after");
		assertEquals(0, after.getCount());
		after.close();
		db.close();
	}

	private String placeholder(DatabaseConnector db, String slug) {
		Cursor cursor = db.getPostCategories(slug);
		cursor.moveToFirst();
		String placeholder = cursor.getString(cursor.getColumnIndex("placeholder"));
		cursor.close();
		return placeholder;
	}
}
