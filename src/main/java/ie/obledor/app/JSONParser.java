/*
 * Turns the feed's JSON text into Post objects, including their custom fields and categories, and
 * writes each one through the database connector. It also collects thumbnail URLs for later
 * download. parse opens the connector, inserts every post and closes the connector; getThumbnails
 * is empty until parse has run. Placeholder image names come from the category slug, or from the
 * post slug for cycle routes.
 */
package ie.obledor.app;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	private String postData;
	private DatabaseConnector db;
	/**
	 * Filled by parse; a post without a "thumbnail" key adds nothing.
	 */
	private ArrayList<String> thumbnails;

	public ArrayList<String> getThumbnails() {
		return thumbnails;
	}

	public JSONParser(String postData, DatabaseConnector db) {
		this.postData = postData;
		this.db = db;
		thumbnails = new ArrayList<String>();
	}

	/*
	 * Parses the posts in the feed, stores them in the database and
	 * collects their thumbnail URLs
	 */
	public void parse() {
		db.open();
		JSONArray arr;
		// Any exception, such as a post missing a required key, ends the loop. Posts inserted
		// before it stay in the database, later ones are skipped, and parse still returns
		// normally.
		try {
			JSONObject obj = new JSONObject(postData);
			arr = obj.getJSONArray("posts");
			for (int i = 0; i < arr.length(); i++) {
				Post post = getPostData(arr.getJSONObject(i));
				if (post.getThumbnailUrl() != null) {
					thumbnails.add(post.getThumbnailUrl());
				}
				db.insertPost(post);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the catch block, so the connector is closed on failure as well.
		db.close();
	}

	private Post getPostData(JSONObject object) throws JSONException {
		Post post = new Post();

		// get categories
		JSONArray catArr = object.getJSONArray("categories");

		// get custom_fields
		JSONObject customFields = object.getJSONObject("custom_fields");
		getCustomFields(post, customFields);

		post.setSlug(object.getString("slug"));
		post.setTitle(object.getString("title"));
		String content = object.getString("content");
		// Content shorter than two characters, for example "" or "x", is stored as null.
		if (content == null || content.length() < 2) {
			content = null;
		}
		post.setContent(content);
		if (object.has("thumbnail")) {
			post.setThumbnailUrl(object.getString("thumbnail"));
		} else {
			post.setThumbnailUrl(null);
		}

		// The post slug is passed so that cycle categories can pick a route colour.
		post.setCategories(getCategories(catArr, object.getString("slug")));
		return post;
	}

	private Category[] getCategories(JSONArray catArr, String postSlug)
			throws JSONException {
		Category[] cat = new Category[catArr.length()];
		for (int i = 0; i < catArr.length(); i++) {
			Category tmp = new Category();
			tmp.setSlug(catArr.getJSONObject(i).getString("slug"));
			tmp.setTitle(catArr.getJSONObject(i).getString("title"));
			// Only the "cycles" category is keyed by the post; every other category uses its own
			// slug.
			if (catArr.getJSONObject(i).getString("slug")
					.equalsIgnoreCase("cycles")) {
				tmp.setPlaceholder(getCyclePlaceholder(postSlug));
			} else {
				tmp.setPlaceholder(getPlaceholder(catArr.getJSONObject(i)
						.getString("slug")));
			}
			cat[i] = tmp;
		}
		return cat;
	}

	/**
	 * Matching ignores case, and any cycle route not listed falls back to the bike hire image.
	 */
	private String getCyclePlaceholder(String postSlug) {
		String placeholder;
		if (postSlug.equalsIgnoreCase("pullathomas-loop")) {
			placeholder = "cycle_blue";
		} else if (postSlug.equalsIgnoreCase("carrowmore-lake-loop")) {
			placeholder = "cycle_green";
		} else if (postSlug.equalsIgnoreCase("north-mayo-linear-route")) {
			placeholder = "cycle_yellow";
		} else if (postSlug.equalsIgnoreCase("glinsk-rossport-linear-route")) {
			placeholder = "cycle_pink";
		} else {
			placeholder = "placeholder_bike_hire";
		}
		return placeholder;
	}

	/**
	 * Unknown category slugs get the generic "placeholder" image.
	 */
	private String getPlaceholder(String category) {
		String placeholder;
		if (category.equalsIgnoreCase("tourist-information")) {
			placeholder = "placeholder_tourist_information";
		} else if (category.equalsIgnoreCase("sea-angling")) {
			placeholder = "placeholder_sea_angling";
		} else if (category.equalsIgnoreCase("shore-angling")) {
			placeholder = "placeholder_shore_angling";
		} else if (category.equalsIgnoreCase("sculptures")) {
			placeholder = "placeholder_sculptures";
		} else if (category.equalsIgnoreCase("bike-hire")) {
			placeholder = "placeholder_bike_hire";
		} else {
			placeholder = "placeholder";
		}
		return placeholder;
	}

	/**
	 * geo_latitude and geo_longitude are required and throw JSONException when missing; the other
	 * fields are optional and their setters are not called when the key is absent.
	 */
	private void getCustomFields(Post post, JSONObject customFieldsObj)
			throws JSONException {
		// get custom fields
		JSONArray geoLatitudeArr = customFieldsObj.getJSONArray("geo_latitude");
		post.setGeoLatitude(getArrayContents(geoLatitudeArr));

		JSONArray geoLongitudeArr = customFieldsObj
				.getJSONArray("geo_longitude");
		post.setGeoLongitude(getArrayContents(geoLongitudeArr));

		if (customFieldsObj.has("phone")) {
			JSONArray phoneArr = customFieldsObj.getJSONArray("phone");
			post.setPhone(getArrayContents(phoneArr));
		}

		if (customFieldsObj.has("website")) {
			JSONArray websiteArr = customFieldsObj.getJSONArray("website");
			post.setWebsite(getArrayContents(websiteArr));
		}
		
		if (customFieldsObj.has("subtitle")) {
			JSONArray subtitleArr = customFieldsObj.getJSONArray("subtitle");
			post.setSubtitle(getArrayContents(subtitleArr));
		}
		
		if (customFieldsObj.has("photo_credit")) {
			JSONArray photoCreditArr = customFieldsObj.getJSONArray("photo_credit");
			post.setPhotoCredit(getArrayContents(photoCreditArr));
		}
	}

	/**
	 * Joins the elements with no separator, so ["12","34"] gives "1234" and an empty array gives
	 * "".
	 */
	public String getArrayContents(JSONArray arr) throws JSONException {
		String contents = "";
		for (int i = 0; i < arr.length(); i++) {
			contents += arr.getString(i);
		}
		return contents;
	}
}
