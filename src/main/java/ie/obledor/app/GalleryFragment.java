/*
 * Shows the gallery as a list backed by GalleryAdapter, with a footer link that opens a website in
 * another app. The hosting activity must implement GalleryFragmentListener, because onAttach casts
 * it, and row clicks are forwarded to it along with the row view. Each onResume starts a
 * background task that opens the database, queries all gallery rows and hands the cursor to the
 * adapter on the UI thread. onStop detaches and closes that cursor, so the list stays empty until
 * the next resume reloads it.
 */
package ie.obledor.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class GalleryFragment extends Fragment {
    private GalleryAdapter galleryAdapter;
    private GalleryFragmentListener listener;
    AdapterView.OnItemClickListener viewGalleryListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer comes after the adapter's rows, so its position equals getCount(). For
            // example, with 4 rows a footer tap reports position 4 and is ignored.
            if (position < galleryAdapter.getCount()) {
                listener.onGallerySelected(view);
            }
        }
    };
    // callback implemented by the hosting activity
    public interface GalleryFragmentListener {
        public void onGallerySelected(View view);
    }
    private ListView galleryListView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement the interface causes a ClassCastException here.
        listener = (GalleryFragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance survives configuration changes, but its view and list are still
        // rebuilt by this method each time.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.gallery_layout, container, false);

        getArguments();

        galleryListView = (ListView) view.findViewById(R.id.galleryList);
        galleryListView.setOnItemClickListener(viewGalleryListener);
        galleryListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        String[] from = new String[]{getString(R.string.postTitle)};
        int[] to = new int[]{android.R.id.text1};

        // create a new GalleryAdapter and set it to display in the ListView
        galleryAdapter = new GalleryAdapter(getActivity(), R.layout.gallery_item_layout,
                null, from, to);

        galleryListView.setAdapter(galleryAdapter);

        View footer = inflater.inflate(R.layout.gallery_footer, null);
        TextView website = (TextView) footer.findViewById(R.id.website);
        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse(getResources().getString(R.string.feedWebsite));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // Starting the intent only when some activity resolves it avoids an
                // ActivityNotFoundException on devices without a browser.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        galleryListView.addFooterView(footer);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The reload runs on every resume, which repopulates the list after onStop cleared it.
        new GetGalleryTask().execute((Object[]) null);
    }

    // performed when the activity is stopped
    @Override
    public void onStop() {
        // The cursor is null if no load has finished yet, which is why the close below is guarded.
        Cursor cursor = galleryAdapter.getCursor();
        galleryAdapter.changeCursor(null);

        if (cursor != null)
            cursor.close();

        super.onStop();
    }

    private class GetGalleryTask extends AsyncTask<Object, Object, Cursor> {
        /**
         * The connector is built when the task is constructed on the UI thread. It is opened in
         * the background and closed only after the cursor has been handed to the adapter.
         */
        DatabaseConnector databaseConnector = new DatabaseConnector(getActivity());

        @Override
        protected Cursor doInBackground(Object... params) {
            databaseConnector.open();

            return databaseConnector.getAllGallery();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // changeCursor replaces, and closes, any cursor left from an earlier load.
            galleryAdapter.changeCursor(result);
            databaseConnector.close();
        }
    }
}
