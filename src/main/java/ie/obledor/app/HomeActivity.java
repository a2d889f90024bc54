/*
 * Home screen with image tiles that open the category, map, gallery and Irish-language screens,
 * plus a banner showing update status. In onCreate, today's date formatted as yyyyMMdd is compared
 * with a date saved in shared preferences. If they match, the banner shows that the data is up to
 * date; otherwise, if a network is active, UpdateService is started and a checking message is
 * shown. The service's answer comes back as a broadcast whose boolean extra chooses between
 * offering yes/no buttons and showing a tick. Choosing to update launches DownloadUpdateActivity,
 * and its result code decides whether the banner reads up to date or failed.
 */
package ie.obledor.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class HomeActivity extends Activity {

    private Context context;
    private ImageView pointsOfInterestButton;
    private ImageView ammenitiesButton;
    private ImageView accomodationFoodButton;
    private ImageView activitiesButton;
    private ImageView browseMapImage;

    private ImageButton yesUpdate;
    private ImageButton notUpdate;
    private ImageView updateImage;
    private TextView updateText;
    private FrameLayout updateYesLayout;
    private FrameLayout updateNoLayout;
    private TextView heyText;
    private ScrollView hscrollViewMain;
    private ImageView galleryImageView;
    private ImageView gaeilgeButton;
    /**
     * This flag is true only between onCreate and the first onResume, so the random gallery image
     * is loaded only on later resumes.
     */
    private boolean firstCreate;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {

                // A broadcast whose extras lack this key reads as false and is treated as already
                // up to date.
                boolean update = extras.getBoolean(getString(R.string.status));
                if (update) {
                    heyText.setVisibility(View.VISIBLE);
                    updateYesLayout.setVisibility(View.VISIBLE);
                    updateNoLayout.setVisibility(View.VISIBLE);
                    updateText.setText(getResources().getString(R.string.updateAvailable));
                } else {
                    updateText.setText(getResources().getString(R.string.updateToDate));
                    updateImage.setImageDrawable(getResources().getDrawable(R.drawable.tick));
                    updateImage.setVisibility(View.VISIBLE);
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        firstCreate = true;
        setContentView(R.layout.home_layout);

        hscrollViewMain = (ScrollView) findViewById(R.id.homeScrollView);

        galleryImageView = (ImageView) findViewById(R.id.galleryImageView);
        galleryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayGallery();
            }
        });

        // Posting defers the scroll until after layout. Before layout, getTop() would return 0 and
        // the view would not move to the gallery tile.
        hscrollViewMain.post(new Runnable() {
            public void run() {
                int galleryTop = galleryImageView.getTop();
                hscrollViewMain.scrollTo(0, galleryTop);
            }
        });


        accomodationFoodButton = (ImageView) findViewById(R.id.accomodationFoodButton);
        accomodationFoodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCategories(getString(R.string.accomomdationFood), getString(R.string.AccomodationFood));
            }
        });
        ammenitiesButton = (ImageView) findViewById(R.id.amenitiesButton);
        ammenitiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCategories(getString(R.string.amenities), getString(R.string.Amenities));
            }
        });
        pointsOfInterestButton = (ImageView) findViewById(R.id.pointsOfInterestButton);
        pointsOfInterestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCategories(getString(R.string.pointsOfInterest), getString(R.string.PointsofInterest));
            }
        });

        gaeilgeButton = (ImageView) findViewById(R.id.gailgeButton);
        gaeilgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayGaeilge();
            }
        });

        activitiesButton = (ImageView) findViewById(R.id.activitiesButton);
        activitiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCategories(getString(R.string.activities), getString(R.string.Activities));
            }
        });

        browseMapImage = (ImageView) findViewById(R.id.browseMapImage);
        browseMapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), BrowseMapActivity.class);
                startActivity(i);

            }
        });

        yesUpdate = (ImageButton) findViewById(R.id.yesButton);
        yesUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DownloadUpdateActivity.class);
                // onActivityResult ignores this request code and branches only on the result code.
                startActivityForResult(intent, 1);
            }
        });

        notUpdate = (ImageButton) findViewById(R.id.noButton);
        notUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                heyText.setVisibility(View.GONE);
                updateYesLayout.setVisibility(View.GONE);
                updateNoLayout.setVisibility(View.GONE);
                // Declining replaces the prompt with a refresh image, which then acts as the
                // button for starting the update later.
                updateText.setText(getResources().getString(R.string.updateSuggested));
                updateImage.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
                updateImage.setVisibility(View.VISIBLE);
                // Each tap on "no" sets this listener again, replacing the previous one, so the
                // refresh image always launches the download for a result.
                updateImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        heyText.setVisibility(View.GONE);
                        updateYesLayout.setVisibility(View.GONE);
                        updateNoLayout.setVisibility(View.GONE);
                        updateText.setVisibility(View.GONE);
                        updateImage.setVisibility(View.GONE);
                        updateImage.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
                        Intent intent = new Intent(context, DownloadUpdateActivity.class);
                        startActivityForResult(intent, 1);

                    }
                });

            }
        });

        // These views are looked up after the click listeners above refer to them. That works
        // because those listeners run only on later clicks, after onCreate has assigned the
        // fields.
        updateText = (TextView) findViewById(R.id.updateTextView);
        updateImage = (ImageView) findViewById(R.id.updateImage);
        heyText = (TextView) findViewById(R.id.heyTextView);
        updateNoLayout = (FrameLayout) findViewById(R.id.frameLayoutUpdateNo);
        updateYesLayout = (FrameLayout) findViewById(R.id.frameLayoutUpdateYes);

        // Check date and check if there's connectivity
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The date has day resolution, so a value saved on any earlier day differs and triggers a
        // new check.
        String currentDate = sdf.format(new Date());

        SharedPreferences pref = getSharedPreferences(getString(R.string.obleDor), 0);
        // "nil" is returned when no date has been saved; it never equals a formatted date, so a
        // first run always goes to the check branch.
        String modifiedDate = pref.getString(getString(R.string.dateModified), "nil");
        if (currentDate.equalsIgnoreCase(modifiedDate)) {
            updateText.setText(getResources().getString(R.string.updateToDate));
            updateImage.setImageDrawable(getResources().getDrawable(R.drawable.tick));
            updateImage.setVisibility(View.VISIBLE);
            updateText.setVisibility(View.VISIBLE);

        } else {
            // With no active network, no message is set, and the update views keep their layout
            // defaults.
            if (checkConnectivity()) {
                Intent i = new Intent(this, UpdateService.class);
                startService(i);
                updateText.setText(getResources().getString(R.string.checkingUpdate));
                updateText.setVisibility(View.VISIBLE);

            }
        }

    }

    // Listener for the result of the downloaded update.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancelled download activity, is shown as a
        // failed update.
        if (resultCode == RESULT_OK) {
            heyText.setVisibility(View.GONE);
            updateYesLayout.setVisibility(View.GONE);
            updateNoLayout.setVisibility(View.GONE);
            updateText.setText(getResources().getString(R.string.updateToDate));
            updateText.setVisibility(View.VISIBLE);
            updateImage.setImageDrawable(getResources().getDrawable(R.drawable.tick));
            updateImage.setVisibility(View.VISIBLE);

        } else {
            heyText.setVisibility(View.GONE);
            updateYesLayout.setVisibility(View.GONE);
            updateNoLayout.setVisibility(View.GONE);
            updateText.setText(getResources().getString(R.string.updateFailed));
            updateText.setVisibility(View.VISIBLE);

        }
    }


    // Check whether there is any connectivity
    private boolean checkConnectivity() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Availability is decided only by whether the system reports an active network.
        if (ni == null) {
            return false;
        } else {
            return true;
        }
    }

    private void displayGallery() {
        Intent galleryIntent = new Intent(this, GalleryActivity.class);
        startActivity(galleryIntent);

    }

    private void displayGaeilge() {
        Intent gaeilgeIntent = new Intent(this, GaeilgeActivity.class);
        startActivity(gaeilgeIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This scroll uses the current layout position; on the first start the runnable posted in
        // onCreate is what positions the view.
        int galleryTop = galleryImageView.getTop();
        hscrollViewMain.scrollTo(0, galleryTop);
        registerReceiver(receiver, new IntentFilter("ie.erris.app.updateService.receiver"));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        int galleryTop = galleryImageView.getTop();
        hscrollViewMain.scrollTo(0, galleryTop);
        registerReceiver(receiver, new IntentFilter("ie.erris.app.updateService.receiver"));
    }

    @Override
    protected void onResume() {
        int galleryTop = galleryImageView.getTop();
        hscrollViewMain.scrollTo(0, galleryTop);
        super.onResume();
        // Clearing the flag here means the next resume, after returning from another screen, picks
        // a new random gallery image.
        if (!firstCreate) {
            new GetGalleryTask().execute();
        } else {
            firstCreate = false;
        }

        registerReceiver(receiver, new IntentFilter("ie.erris.app.updateService.receiver"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }


    public void displayCategories(String categorySlug, String categoryTitle) {
        Intent i = new Intent(getApplicationContext(), CategoriesActivity.class);
        i.putExtra(getString(R.string.categorySlug), categorySlug);
        i.putExtra(getString(R.string.categoryTitle), categoryTitle);
        startActivity(i);
        // The custom enter and exit animations replace the default transition for the category
        // screen that was just started.
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private class GetGalleryTask extends AsyncTask<Void, Object, Cursor> {

        /**
         * The connector is built on the UI thread when the task is created and closed in
         * onPostExecute after the cursor is used.
         */
        DatabaseConnector databaseConnector = new DatabaseConnector(context);

        @Override
        protected Cursor doInBackground(Void... params) {
            databaseConnector.open();

            // The gallery category's subcategory rows are the pool from which the home tile's
            // image is drawn.
            return databaseConnector.getSubCategories(getString(R.string.gallery));
        }

        // use the Cursor returned from the doInBackground method

        @Override
        protected void onPostExecute(Cursor result) {
            // pick a random gallery image, if there is any
            if (result.getCount() > 0) {
                Random rnd = new Random();
                // nextInt(count) returns 0 to count-1; with 5 rows it yields 0..4, so
                // moveToPosition always lands on a real row.
                int i = rnd.nextInt(result.getCount());
                result.moveToPosition(i);
                int thumbnailIndex = result.getColumnIndex(getString(R.string.thumbnail));
                String thumbnailUri = result.getString(thumbnailIndex);
                // When the chosen row has no thumbnail, the tile keeps whatever image it already
                // shows.
                if (thumbnailUri != null) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(thumbnailUri, galleryImageView);
                }
            }

            // The cursor and database are closed whether or not an image was chosen.
            result.close();
            databaseConnector.close();
        }
    }
}
