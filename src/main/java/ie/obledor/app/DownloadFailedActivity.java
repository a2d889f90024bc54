/*
 * Shows the failed-download layout. Its button and the back key both finish the activity,
 * returning to whatever launched it.
 */
package ie.obledor.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class DownloadFailedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.failed_download_layout);
		
		//setup button
		Button failedDownloadButton = (Button) findViewById(R.id.failedButton);
		failedDownloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
		// Repeats the finish that super.onBackPressed already performs by default, so the result
		// is the same.
		finish();
		
	}
}
