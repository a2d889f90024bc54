/*
 * Holds one feed post as plain get/set pairs with no checks: text fields, its coordinates kept as
 * strings, and its categories. Every field starts null and stays so until its setter runs, so
 * readers must allow for a missing subtitle, thumbnail, phone, website or location.
 */
package ie.obledor.app;

/**
 * One post of the feed, as JSONParser reads it and DatabaseConnector stores it.
 */
public class Post {
	private String slug;
	private String title;
	private String content;
	private String thumbnailUrl;
	/**
	 * Latitude and longitude stay text as given; nothing here checks that they parse as numbers or
	 * that both are set together.
	 */
	private String geoLatitude;
	private String geoLongitude;
	private String phone;
	private String subtitle;
	private String photoCredit;
	private String website;
	/**
	 * The array is stored and returned by reference, not copied, so the setter's caller and every
	 * getter caller share one array; it is null until set.
	 */
	private Category[] categories;

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getGeoLatitude() {
		return geoLatitude;
	}

	public void setGeoLatitude(String geoLatitude) {
		this.geoLatitude = geoLatitude;
	}

	public String getGeoLongitude() {
		return geoLongitude;
	}

	public void setGeoLongitude(String geoLongitude) {
		this.geoLongitude = geoLongitude;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getPhotoCredit() {
		return photoCredit;
	}

	public void setPhotoCredit(String photoCredit) {
		this.photoCredit = photoCredit;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public Category[] getCategories() {
		return categories;
	}

	public void setCategories(Category[] categories) {
		this.categories = categories;
	}
}
