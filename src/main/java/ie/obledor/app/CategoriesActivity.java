/*
 * Hosts a three-level drill-down in one fragment container: a category list, then the posts under
 * a chosen sub category, then either a post's details or, for four cycle routes, a separate map
 * activity. Each step replaces the container content and is pushed on the back stack, so Back
 * walks up one level at a time. The slug and title from the launching intent seed the first list.
 * Later steps read the slug stored as the tag of the clicked row's title view and pass the header
 * colour along unchanged.
 */
package ie.obledor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

public class CategoriesActivity extends FragmentActivity implements CategoryListFragment.CategoryListFragmentListener, SubCategoriesFragment.SubCategoryFragmentListener {


	protected CategoryListFragment categoryListFragment;
	private String categorySlug;
    private String categoryTitle;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.categories_layout);
	
		Bundle extras = getIntent().getExtras(); 
		
		if(extras !=null) 
		{
			// With no extras, both fields stay null and are still put into the fragment arguments.
			categorySlug = extras.getString(getString(R.string.categorySlug));
			categoryTitle = extras.getString(getString(R.string.categoryTitle));
		}

		// A recreated activity gets its fragments and back stack back from the saved state.
		if(savedInstanceState == null) {
			categoryListFragment = new CategoryListFragment();
			Bundle args = new Bundle();
			args.putString(getString(R.string.categorySlug), categorySlug); 
			args.putString(getString(R.string.categoryTitle), categoryTitle); 
			categoryListFragment.setArguments(args);
			FragmentManager fm = getSupportFragmentManager();

			// Add the fragment to the activity's containter layout
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fragmentContainer, categoryListFragment);
			// The first fragment also goes on the back stack, which is why onBackPressed treats a
			// count of one as the top level.
			ft.addToBackStack(null);
			ft.commit();
		}
	}
	
	@Override
	protected void onResume() {
			super.onResume();
			
	}
	
	@Override
	
	public void onCategorySelected(View v,int headerColour)  {
		//Display a sub category fragment
		
		TextView tv = (TextView) v.findViewById(R.id.subCatTitle);
		// The row's subCatTitle TextView carries the sub category slug as its tag, and that tag,
		// not the shown text, selects the next list.
		displaySubCategory((String) tv.getTag(), headerColour);
	}

	private void displaySubCategory(String subCategory,int headerColour) {
		SubCategoriesFragment subCategoriesFragment= new SubCategoriesFragment();
		Bundle arguments = new Bundle();
		arguments.putString(getString(R.string.subCategory), subCategory);
		arguments.putInt(getString(R.string.headerColour), headerColour);
		subCategoriesFragment.setArguments(arguments);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer, subCategoriesFragment);
		transaction.addToBackStack(null);
		transaction.commit(); // causes SubCategoriesFragment to display
	}    
	
	
	
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // A count of one means only the initial list is showing; popping it would leave an empty
        // container, so the activity finishes instead.
        if(count == 1) {  
        	finish();
        } else {
        	super.onBackPressed();
        }
    }
		
	@Override
	public void onSubCategorySelected(View v,int headerColour) {
		//Display the selected post
		
		TextView tv = (TextView) v.findViewById(R.id.postTitle);
		displayPost((String) tv.getTag(),headerColour);
	}
	
	/**
	 * Maps a post slug to a GeoJSON resource name by case-insensitive match against four route
	 * slugs. Any other slug gives null, which displayPost takes to mean an ordinary post. The slug
	 * must not be null.
	 */
	public String getCycleTrail(String subcategorySlug)
	{    
		 String cycleTrail= null;
		if (subcategorySlug.equalsIgnoreCase(getString(R.string.glinskrossportlinearroute)))
		{
			cycleTrail=getString(R.string.Cycle3GeoJSONgeojson);
			
		}
		else if(subcategorySlug.equalsIgnoreCase(getString(R.string.northmayolinearroute)))
		{
			cycleTrail=getString(R.string.Cycle4GeoJSONgeojson);
			
		}
		else if(subcategorySlug.equalsIgnoreCase(getString(R.string.carrowmorelakeloop)))
		{
			cycleTrail=getString(R.string.Cycle2GeoJSONgeojson);
			
		}
		else if(subcategorySlug.equalsIgnoreCase(getString(R.string.pullathomasloop)))
		{
			cycleTrail=getString(R.string.Cycle1GeoJsongeojson);
			
		}
		return cycleTrail;
		
	}
	
	private void displayPost(String displayPostSlug, int headerColour) {
		DetailsFragment detailsFragment= new DetailsFragment();
		String cycleTrail= getCycleTrail(displayPostSlug);
		// A route slug opens MapCyclesActivity with the GeoJSON name and leaves the back stack
		// unchanged; any other slug shows DetailsFragment in the container.
		if(cycleTrail!=null)
		{
			Intent i = new Intent(CategoriesActivity.this,MapCyclesActivity.class);
			i.putExtra(getString(R.string.cycleTrail), cycleTrail);
         	startActivity(i);
         	
		}
		
		else
		{	
		Bundle arguments = new Bundle();
		arguments.putString(getString(R.string.postSlug), displayPostSlug);
		arguments.putInt(getString(R.string.headerColour), headerColour);
		detailsFragment.setArguments(arguments);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer, detailsFragment);
		transaction.addToBackStack(null);
		transaction.commit(); // causes details fragment to display
		}
	}  
}
