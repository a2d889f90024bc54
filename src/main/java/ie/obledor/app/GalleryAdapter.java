/*
 * Shows gallery rows from a database cursor as list items, each with a title, a photo credit and a
 * thumbnail that the shared image loader fetches in the background. newView inflates the
 * configured layout and caches its three child views in a holder stored as the view's tag.
 * bindView reads that holder back, finds each column by a name taken from string resources, and
 * fills the views. The slug column is not displayed: it is stored as the title view's tag, so code
 * that is given the row view can read it.
 */
package ie.obledor.app;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GalleryAdapter extends CursorAdapter {
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private int layout;

    /**
     * Each row view keeps one holder in its tag, so a recycled row is rebound without repeating
     * the findViewById lookups.
     */
    private static class GalleryViewHolder {
        public TextView title;
        public TextView photoCredit;
        public ImageView thumbnail;
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(layout, parent, false);
        GalleryViewHolder holder = new GalleryViewHolder();

        holder.title = (TextView) v.findViewById(R.id.imageTitle);
        holder.photoCredit = (TextView) v.findViewById(R.id.imageAuthor);
        holder.thumbnail = (ImageView) v.findViewById(R.id.galleryImageView);

        // bindView casts this tag back, so it only works on views created here.
        v.setTag(holder);
        return v;
    }

    public GalleryAdapter(Context context, int layout, Cursor c,
                          String[] from, int[] to) {
        // Passing flags 0 means the adapter neither requeries nor registers a content observer, so
        // new data appears only when changeCursor is called.
        super(context, c, 0);
        this.layout = layout;
        imageLoader = ImageLoader.getInstance();

    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        GalleryViewHolder holder = (GalleryViewHolder) v.getTag();

        // The cursor must contain every column named by these resources, because getColumnIndex
        // returns -1 for a missing name.
        int col = c.getColumnIndex(context.getString(R.string.title));
        String text = c.getString(col);
        holder.title.setText(text);
        col = c.getColumnIndex(context.getString(R.string.photoCredit));
        String photoCredit = c.getString(col);

        col = c.getColumnIndex(context.getString(R.string.slug));
        text = c.getString(col);

        // The slug is attached to the row rather than shown, which lets a click handler that
        // receives the row view find out which item was chosen.
        holder.title.setTag(text);

        holder.photoCredit.setText(photoCredit);

        col = c.getColumnIndex(context.getString(R.string.thumbnail));
        text = c.getString(col);
        setThumbnail(text, holder.thumbnail);


    }

    private void setThumbnail(final String imageUri, final ImageView imageView) {
        // The loader works asynchronously, so this returns before the image is drawn.
        imageLoader.displayImage(imageUri, imageView, options);
    }

}
