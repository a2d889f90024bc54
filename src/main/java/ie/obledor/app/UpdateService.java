package ie.obledor.app;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

/**
 * Compares the stored feed with the feed read now and broadcasts whether they differ.
 */
public class UpdateService extends IntentService {
	  /**
	   * Receivers must register for this exact action string to get the result.
	   */
	  public static final String NOTIFICATION = "ie.erris.app.updateService.receiver";
	  private boolean update = false;
	  private int result = Activity.RESULT_CANCELED;

	  public UpdateService() {
	    super("UpdateService");
	  }
	  
	  @Override
	  protected void onHandleIntent(Intent intent) {
	    // Get connected to the feed table in the Erris.beo database	
		DatabaseConnector databaseConnector = 
			new DatabaseConnector(getApplicationContext());
			
		// Open the Erris.beo database
		databaseConnector.open();
						
		// Get a cursor containing the contents of the feed 
		// table in the Erris.beo SQLite database
		Cursor cursor = databaseConnector.getFeed();
		
		// Obtain content of the first cursor item in the feed table
		cursor.moveToFirst();

		// Get content of the current feed
        int feedIndex = cursor.getColumnIndex(
        		getString(R.string.feed));
         // Only the first row of the feed table is compared.
         final String existingFeed = cursor.getString(feedIndex);

	    // Read the latest content of the feed
        String feed = DataImporter.readFeed(
        		getResources().getString(R.string.jsonFeed));
	    
	    // The comparison ignores letter case, so feeds that differ only in case count as
	    // unchanged.
	    if (!existingFeed.equalsIgnoreCase(feed)) {
	    	update = true;
	    } else {
	    	update = false;
	    }
	    
	    cursor.close();
	    
	    // Close the database	
		databaseConnector.close();
		
	    // A result is always broadcast, under the R.string.status key.
	    publishResults(update);
	  } // End onHandleIntent

	private void publishResults(boolean status) {
	    Intent intent = new Intent(NOTIFICATION);
	    intent.putExtra(getString(R.string.status), status);
	    sendBroadcast(intent);
	} // End publishResults
} // end UpdateService
