/*
 * Hosts one DetailsFragment for the post slug carried by the launching intent and gives it a green
 * header. The activity finishes itself when a back press would empty the fragment back stack.
 */
package ie.obledor.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

public class DetailsActivity extends FragmentActivity
{
	
	private DetailsFragment detailsFragment;
	private String postSlug;

	private FrameLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories_layout);
		
		//get the postSlug              
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			// postSlug stays null when the intent has no extras, and the fragment then receives a
			// null slug.
			postSlug = extras.getString(getString(R.string.postSlug));
		}
		
		detailsFragment = new DetailsFragment();

		Bundle args = new Bundle();
		args.putString(getString(R.string.postSlug), postSlug);		
		args.putInt(getString(R.string.headerColour),R.drawable.nav_bar_green);

		detailsFragment.setArguments(args);

		layout = (FrameLayout)findViewById(R.id.fragmentContainer);
		
		layout.setVisibility(View.GONE);

		//display fragment.
		FragmentManager fm = getSupportFragmentManager();

		// A recreated activity gets its fragment and back stack back from the saved state.
		if(savedInstanceState == null){
			// Only a first launch adds the new fragment. After recreation, the fragment built
			// above is left unused.
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.fragmentContainer, detailsFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}

		layout.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	public void onBackPressed() {

		// The fragment is the single back-stack entry, and popping it would leave an empty
		// container, so the activity finishes instead.
		if(getSupportFragmentManager().getBackStackEntryCount() == 1){

			layout.setVisibility(View.INVISIBLE);
			finish();
		}

		super.onBackPressed(); 

	}


}
