package ie.obledor.app;

/**
 * A category of a post: its slug, title and the name of its placeholder drawable.
 */
public class Category {
	private String slug;
	private String title;
	private String placeholder;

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

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
}
