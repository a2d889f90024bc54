package ie.obledor.app;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Binds category rows to list items. The category slug is kept as the tag of the title view.
 */
public class CategoryCursorAdapter extends CursorAdapter {
	private LayoutInflater inflater;
	private int layout;

	private static class CategoryViewHolder {
		TextView title;
	}

	/** Constructor */
	public CategoryCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, c, 0);
		this.layout = layout;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout, parent, false);
		CategoryViewHolder holder = new CategoryViewHolder();
		holder.title = (TextView) v.findViewById(R.id.subCatTitle);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		CategoryViewHolder holder = (CategoryViewHolder) v.getTag();
		int col = c.getColumnIndex(context.getString(R.string.title));
		holder.title.setText(Html.fromHtml(c.getString(col)));
		// CategoriesActivity reads the slug back from this tag
		col = c.getColumnIndex(context.getString(R.string.slug));
		holder.title.setTag(c.getString(col));
	}
}
