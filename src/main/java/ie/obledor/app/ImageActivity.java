/*
 * Shows a single gallery image full screen with pinch zoom. The slug comes from the launching
 * intent's extras; on every resume a background task passes it to a one-post query and loads the
 * row's thumbnail column into the ImageView through the shared image loader. The PhotoViewAttacher
 * created in onCreate wraps that ImageView and is told to update once the image request has been
 * made. When the intent has no extras, imageSlug stays null and is passed to the query unchanged.
 */
package ie.obledor.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends Activity {
    private Context context;
    String imageSlug;
    ImageView imageView;
    private PhotoViewAttacher mAttacher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imageSlug = extras.getString(getString(R.string.imageSlug));
        }

        View rootView = getLayoutInflater().inflate(R.layout.gallery_image_layout, null);

        imageView = (ImageView) rootView.findViewById(R.id.imageView);

        // The attacher is kept in a field so the task can call update() on it after it sets a new
        // image source.
        mAttacher = new PhotoViewAttacher(imageView);


        setContentView(rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The query runs again on each resume, so returning to this screen reloads the image.
        new GetGalleryTask().execute(imageSlug);
    }


    private class GetGalleryTask extends AsyncTask<String, Object, Cursor> {

        DatabaseConnector databaseConnector = new DatabaseConnector(context);

        @Override
        protected Cursor doInBackground(String... params) {
            databaseConnector.open();


            return databaseConnector.getOnePost(params[0]);
        }

        // use the Cursor returned from the doInBackground method

        @Override
        protected void onPostExecute(Cursor result) {
            // Only the first row is used, since the query is for one post.
            result.moveToFirst();
            int thumbnailIndex = result.getColumnIndex(getString(R.string.thumbnail));
            String thumbnailUri = result.getString(thumbnailIndex);
            if (thumbnailUri != null) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(thumbnailUri, imageView);
            }

            // update() makes the attacher reread the view's current drawable so that zooming
            // applies to it.
            mAttacher.update();
            mAttacher.canZoom();

            result.close();
            // The cursor is closed before the database connection.
            databaseConnector.close();
        }
    }
}
