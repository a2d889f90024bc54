package ie.obledor.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Binds post rows to list items and reuses inflated views through SubCategoryViewHolder.
 */
public class SubCategoryCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private int layout; 
    
    // SubCategoryViewHolder stores a reference to each of the TextViews
    // and to each of the ImageView that render a subcategory. SubCategoryViewHolder
    // allows these views to be accessed in newView and bindView below
    // and rendered using requested data from the Cursor object.
    private static class SubCategoryViewHolder {
        TextView title;
        TextView subTitle;
        TextView titleB; 
        ImageView thumbnail;
    } // End SubCategoryViewHolder
   
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	// The inflater is taken from the context passed to each call.
    	inflater = LayoutInflater.from(context);
    	View v = inflater.inflate(layout, parent, false);
    	
    	SubCategoryViewHolder holder = new SubCategoryViewHolder();
    	holder.title = (TextView) v.findViewById(R.id.postTitle);
    	holder.subTitle = (TextView) v.findViewById(R.id.postSubtitle);
    	holder.titleB = (TextView) v.findViewById(R.id.postTitleB);
    	
    	holder.thumbnail = (ImageView) v.findViewById(R.id.postThumbnail);
    	
		v.setTag(holder);		
		return(v);
    }
    
    /** Constructor */
    public SubCategoryCursorAdapter(Context context, int layout, 
    								Cursor c, String[] from, int[] to) {
       // Flags 0 means no automatic requery and no content observer on the cursor.
       super(context, c, 0);
       this.layout = layout;
       
       // The placeholder drawable is shown while loading, for an empty URI and on failure.
       options = new DisplayImageOptions.Builder()
       		.showImageOnLoading(R.drawable.placeholder) // resource or drawable
       		.showImageForEmptyUri(R.drawable.placeholder) // resource or drawable
       		.showImageOnFail(R.drawable.placeholder) // resource or drawable
       		.resetViewBeforeLoading(false)  // default
       		.bitmapConfig(Bitmap.Config.ARGB_8888) // default
       		.build();
       imageLoader = ImageLoader.getInstance();
    }
    
	@Override
	public void bindView(View v, Context context, Cursor c) {
		SubCategoryViewHolder holder = (SubCategoryViewHolder) v.getTag();
		int col;
		String text;
		
        // Get title from cursor 
      	col = c.getColumnIndex(context.getString(R.string.postTitle));
		text = c.getString(col);
		
		// Get subtitle from cursor 
      	col = c.getColumnIndex("postSubtitle");
		// This column is looked up by the literal name "postSubtitle", not by a string resource.
		String subtitle = c.getString(col);
		
		// A subtitle of one character or less counts as none, e.g. "-" gives the title-only
		// layout.
		if(subtitle != null && subtitle.length() > 1) {
			holder.titleB.setText(Html.fromHtml(text));
			holder.subTitle.setText(Html.fromHtml(subtitle));
			
			// Each branch sets all three visibilities, because recycled views keep whatever the
			// previous row set.
			holder.title.setVisibility(View.GONE);
			holder.titleB.setVisibility(View.VISIBLE);
			holder.subTitle.setVisibility(View.VISIBLE);
		
		} else {
			holder.title.setText(Html.fromHtml(text));
			
			// Restore the visibility of a recycled view
			holder.title.setVisibility(View.VISIBLE);
			holder.titleB.setVisibility(View.GONE);
			holder.subTitle.setVisibility(View.GONE);
		}
		
		col = c.getColumnIndex(context.getString(R.string.postSlug));
		text = c.getString(col);
		// The slug is stored on the title view even when that view is hidden.
		holder.title.setTag(text);
		
        // Get thumbnail from cursor an set it to the image view 
     	col = c.getColumnIndex(context.getString(R.string.thumbnail));
		text = c.getString(col);
		
		// If thumbnail is provided for that post display it
		if (text != null) {
			setThumbnail(text, holder.thumbnail);
		} else {
			// A load still pending for this recycled view would cover the placeholder.
			imageLoader.cancelDisplayTask(holder.thumbnail);
			// Set thumnail placeholder resource from drawables
			col = c.getColumnIndex(context.getString(R.string.placeholder));
			// The placeholder column holds a drawable name, which must exist in this package.
			// getIdentifier returns 0 for an unknown name.
			text = c.getString(col);
				
		    // Find the resource id
		    int resourceId = context.getResources().getIdentifier(
		    	text, context.getString(R.string.drawable), context.getPackageName());
				
			Drawable draw = context.getResources().getDrawable(resourceId);
				
			holder.thumbnail.setImageDrawable(draw);
		}		
	}
	
	
	private void setThumbnail(String imageUri, ImageView imageView) {
		imageLoader.displayImage(imageUri, imageView, options);
	}
} // End SubCategoryCursorAdapter
