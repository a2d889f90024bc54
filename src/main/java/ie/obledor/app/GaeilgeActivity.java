/*
 * Shows gaeilge_layout and adds no state, input handling or lifecycle work.
 */
package ie.obledor.app;

import android.app.Activity;
import android.os.Bundle;

public class GaeilgeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set the correct layout
		setContentView(R.layout.gaeilge_layout);
	}
}
