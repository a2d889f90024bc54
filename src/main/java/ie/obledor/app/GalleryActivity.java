/*
 * Hosts a GalleryFragment and acts as its listener. A tapped gallery item yields an image slug,
 * read from the tag on its imageTitle view, which opens ImageActivity with a custom transition.
 */
package ie.obledor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

public class GalleryActivity extends FragmentActivity implements GalleryFragment.GalleryFragmentListener {

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories_layout);
		
		//get extras from intent
		Bundle extras =getIntent().getExtras();
		
		//create galleryfragment
		GalleryFragment galleryFragment = new GalleryFragment();
		
		
		//display fragment using fragment manager
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();

		transaction.add(R.id.fragmentContainer, galleryFragment);//add the fragment
		transaction.addToBackStack(null);
		transaction.commit();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {


		// With only the gallery fragment left, the activity finishes so the pop does not show an
		// empty container.
		if(getSupportFragmentManager().getBackStackEntryCount() == 1){

			finish();
		}

		super.onBackPressed(); 

	}

	

	@Override
	public void onGallerySelected(View view) {

		// The tag must be a String set on imageTitle, and any other type throws
		// ClassCastException.
		TextView textView=  (TextView)view.findViewById(R.id.imageTitle);
		
		//show image
		displayImage((String)textView.getTag());
		
	}
	
	private void displayImage(String imageSlug){
			Intent i = new Intent(getApplicationContext(),ImageActivity.class);
			i.putExtra(getString(R.string.imageSlug), imageSlug);
			startActivity(i);
			// Called right after startActivity so that anim_in and anim_out replace the default
			// transition.
			overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
	}
	

	
}
