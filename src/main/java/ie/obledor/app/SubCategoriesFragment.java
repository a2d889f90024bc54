package ie.obledor.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * SubCategoryFragment class.
 * 
 * This class provides functionality to list the posts of a sub-category 
 * in MainActivity
 * 
 */
public class SubCategoriesFragment extends Fragment {
	/**
	 * Contains the various callback methods defined 
	 * by the fragment so that the using activity can
	 * implement them.
	 */
	public interface SubCategoryFragmentListener {
		/**
		 * view is the clicked row. headerColour is the drawable resource id the header uses,
		 * passed on unchanged.
		 */
		public void onSubCategorySelected(View view, int headerColour);
	}
	
	/** Hold a reference to the listener interface. */
	private SubCategoryFragmentListener listener;
	
	/** Reference to the sub-category list view. */
	private ListView categoryListView;

	/** Reference to the cursor adapter form formatting the sub-category list. */
	private SubCategoryCursorAdapter subCategoryAdapter; 
	
	/** Holds the sub-category slug */
	private String subCategory;
	
	/** Stores the title of the current sub-category */
	private String subCategoryTitle;
	
	/** Stores the background colour of the list header */
	private int headerColour;
	
	/** Stores the current number of list items */
	private int noListItems;
	
	/**
	 * Called when the SubCategoryFragment is attached to its activity.
	 * 
	 */
	@Override
	public void onAttach(Activity activity) {
		// Call the parent activity's onAttach to assign it to the listener
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// SubCategoryFragmentListener.
		listener = (SubCategoryFragmentListener) activity;
	} 
		
	/**
	 * Called when the SubCategoryFragment is displayed.
	 * 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		// Specify the fragment should not be re-created when re-entering this
		// activity
		setRetainInstance(true);
		
		// Inflate the layout; return a reference to the ListView
		View  view = inflater.inflate(
			R.layout.subcategory_layout, container, false);
		
		// Extract selected category 
		Bundle args = getArguments();
		// The arguments must be set. A missing headerColour key yields 0.
		subCategory = args.getString(getString(R.string.subCategory));
		headerColour = args.getInt(getString(R.string.headerColour));
		
		// Store the name of the current sub-category
		getSubCategoryTitle();
		
		// Get a reference to the ListView
	    categoryListView = (ListView) view.findViewById(R.id.subCategoryList);
	    categoryListView.setOnItemClickListener(viewSubCategoryListener);
	    
        // Disable item selection in the List View
        categoryListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		// Map each category title to a TextView in the subcategory_item_layout 
		String[] from = new String[] {getString(R.string.title)};
		int[] to = new int[] {android.R.id.text1};
    	
		// Generate a subCategoryAdapter which holds the SubCategoryCursorAdapter
		subCategoryAdapter = new SubCategoryCursorAdapter(
			this.getActivity(), R.layout.subcatergory_item_layout, null, from, 
			to);
		
		// Add list header
	    View header = inflater.inflate(R.layout.subcategory_header, null);
	    
	    TextView textView = (TextView) header.findViewById(R.id.subCategoryHeader);
	    // headerColour is used as a background resource id, not as a colour value.
	    textView.setBackgroundResource(headerColour);
	    textView.setText(subCategoryTitle);

	    // Add list footer
	    View footer = inflater.inflate(R.layout.subcategory_footer, null);
	    
	    ImageView browseMapButton = (ImageView) footer.findViewById(R.id.button1);
	    browseMapButton.setOnClickListener(new View.OnClickListener() {
	          @Override
			  public void onClick(View v) {
	        	  Intent i = new Intent(getActivity(), ShowOnMapActivity.class);
	        	  i.putExtra(getString(R.string.subCategory), subCategory);
	              startActivity(i);	        	  
	          }
	    });

	    // The header sits at position 0 and the footer right after the last post. Before Android
	    // 4.4, headers had to be added before setAdapter.
	    categoryListView.addHeaderView(header);
	    categoryListView.addFooterView(footer);

		// Set the generated cursor adapter to be
    	// the adapter for the ListView
	   categoryListView.setAdapter(subCategoryAdapter);
	    
		return view;
	} 
		
	/**
	 * Called when the SubCategoryFragment is resumed.
	 * 
	 */
	@Override
	public void onResume() {
		// The posts are queried again on every resume, because onStop closes the cursor.
		super.onResume();
		// Start an asynchronous task to get information from the category 
		// table
		new GetSubCategoriesTask().execute((Object[]) null);
	}
	
	/**
	 * Obtain information on the current sub-category
	 * 
	 */
	private void getSubCategoryTitle() {
		// Connect to the Erris.beo database
		DatabaseConnector databaseConnector = 
				new DatabaseConnector(this.getActivity());
				
		// Open the Erris.beo database
		databaseConnector.open();
		
		// This runs synchronously on the calling thread during onCreateView.
		subCategoryTitle = databaseConnector.getCategoryTitle(subCategory);
		
		// Close the database
		databaseConnector.close();
	}
	
	
	/**
	 * AsyncTask class.
	 * 
	 * Performs work on a separate thread to access information from the 
	 * database.
	 * 
	 */
	private class GetSubCategoriesTask extends AsyncTask<Object, Object, Cursor> {
		// Connect to the database
			DatabaseConnector databaseConnector = 
					new DatabaseConnector(getActivity());
					
		@Override
		protected Cursor doInBackground(Object... params) {
			
			// Open the database
			databaseConnector.open();
			
			// Get a cursor containing all posts of the sub-category
			return databaseConnector.getSubCategories(subCategory);
		} // End doInBackground
		
		@Override
		protected void onPostExecute(Cursor result) {
			// changeCursor closes the previous cursor. noListItems is updated here, and item
			// clicks depend on it.
			subCategoryAdapter.changeCursor(result);
			
			// Store the number of list items
			noListItems = result.getCount();
			
			// Close the database	
			databaseConnector.close();
		} // End onPostExecute
	} // End AsyncTask

	
	/**
	 * Catches click events of list items and calls corresponding callback 
	 * methods in MainActivity
	 * 
	 */
	AdapterView.OnItemClickListener viewSubCategoryListener =
		new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Ignore clicks on the list header and footer
			if ((position != 0) && (position <= noListItems)) {
				// The header is at 0, posts at 1..noListItems and the footer after them. For
				// example, with 5 posts, positions 1-5 fire and 0 and 6 are ignored.
				listener.onSubCategorySelected(view, headerColour);
			}
		}
		
	};
	
	
	/** 
	 * onStop method:
	 * 
	 * Executed when the SubCategoryFragment becomes hidden
	 */
	@Override
	public void onStop() {
		// The adapter is detached from the cursor before it is closed. onResume loads a fresh
		// cursor.
		Cursor cursor = subCategoryAdapter.getCursor(); 
		subCategoryAdapter.changeCursor(null); 
		
		if (cursor != null)
			cursor.close(); 
		
		super.onStop();	
	} 
			
	
} // end SubCategoriesFragment
