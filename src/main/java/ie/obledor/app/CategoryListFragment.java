/*
 * Shows the child categories of one parent category as a list with a coloured header and a footer,
 * and reports row clicks to the hosting activity. The parent slug and title come from the fragment
 * arguments: the slug picks the header drawable and is the query key. The adapter starts with no
 * cursor. Each onResume starts a background task that queries the database, swaps the resulting
 * cursor into the adapter, and records the row count used to tell data rows from the header and
 * footer.
 */
package ie.obledor.app;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class CategoryListFragment extends ListFragment {

	public interface CategoryListFragmentListener {
		public void onCategorySelected(View v, int headerColour);
	}

	private CategoryListFragmentListener listener;

	private CategoryCursorAdapter categoryAdapter;
	private ListView categoryListView;
	private Cursor cursor;
	private String categorySlug;
	private String categoryTitle;
	private int headerColour;
	private int noListItems;

	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement CategoryListFragmentListener; otherwise this cast
        // throws ClassCastException on attach.
        listener = (CategoryListFragmentListener) activity;
    }
	
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Retaining the instance keeps fields such as headerColour and noListItems across
			// activity recreation.
			setRetainInstance(true);
// Get the arguments for category and title.
			
			Bundle args = getArguments();
			
			categoryTitle = args.getString(getString(R.string.categoryTitle));
			categorySlug = args.getString(getString(R.string.categorySlug));
			headerColour= getHeaderColour(categorySlug);
			
			categoryListView = getListView();
			categoryListView.setOnItemClickListener(viewCategoryListener);
			categoryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			}

	@Override
	public void onResume() {
			super.onResume();
			
			new GetCategoryTask().execute((Object[]) null);
			
			}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
// Get the arguments for category and title.
		
		Bundle args = getArguments();
		categoryTitle = args.getString(getString(R.string.categoryTitle));
		categorySlug = args.getString(getString(R.string.categorySlug));
		
		
		headerColour = getHeaderColour(categorySlug);
		
		categoryListView = getListView();
		categoryListView.setOnItemClickListener(viewCategoryListener);
		categoryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		LayoutInflater categoryInflater=this.getActivity().getLayoutInflater();
		
		// Inflate the Header and Footer and set header title to category title
		View footer = categoryInflater.inflate(R.layout.categories_footer_layout,null);
		View header = categoryInflater.inflate(R.layout.category_header, null); 
		TextView textView = (TextView) header.findViewById(R.id.categoryHeader);
		textView.setBackgroundResource(headerColour);
		textView.setText(categoryTitle);

		// These views are added before the adapter is set below. The header takes list position 0
		// and the footer follows the last data row.
		categoryListView.addHeaderView(header);
		categoryListView.addFooterView(footer);

		String[] from = new String[] { getString(R.string.title) };
		int[] to = new int[] { android.R.id.text1 };
		// The cursor field is null at this point, so the adapter starts empty until
		// GetCategoryTask supplies rows.
		categoryAdapter = new CategoryCursorAdapter(getActivity(),R.layout.category_single_item_layout, cursor, from, to);
		setListAdapter(categoryAdapter);
		}

	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter from the list when the view is torn down, and closes its cursor.
		setListAdapter(null);
		categoryAdapter.changeCursor(null);
		}

	AdapterView.OnItemClickListener viewCategoryListener = new AdapterView.OnItemClickListener() {
       @Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
		{
		  // Notify the listener of the selected category
    	  // Does not allow the clicking of headers or footers
    	   		if (position != 0 && position <= noListItems) 
    	   		{
    	   			listener.onCategorySelected(view, headerColour);
    	   			
    	   		}
		}
  	};

	private class GetCategoryTask extends AsyncTask<Object, Object, Cursor> 
	{
		/**
		 * getActivity() is read when the task is constructed in onResume, while the fragment is
		 * attached.
		 */
		DatabaseConnector databaseConnector = new DatabaseConnector(getActivity());
		
		protected Cursor doInBackground(Object... params) 
		{ 
// Opens the database and gets the cursor for the categories under this category
			
			databaseConnector.open();
			return databaseConnector.getCategories(categorySlug); 
		} 

		protected void onPostExecute(Cursor result) 
		{
			categoryAdapter.changeCursor(result); 
			// noListItems is updated here on the UI thread, after the adapter already holds the
			// new rows.
			noListItems = result.getCount();
			
			databaseConnector.close();
		} 
	}

	/**
	 * Falls back to the green drawable for any slug not listed, so activities and unknown slugs
	 * look alike; a null slug throws at the first comparison.
	 */
	private int getHeaderColour(String categorySlug)
	{
// This method determines the correct header colour for the header background.
		
		int backgroundColour= R.drawable.nav_bar_green;
		
		if (categorySlug.equalsIgnoreCase(getString(R.string.pointsOfInterest)))
		{
				backgroundColour = R.drawable.nav_bar_pink;
		}
		else if(categorySlug.equalsIgnoreCase(getString(R.string.amenities)))
			{
				backgroundColour = R.drawable.nav_bar_rust;
			}
			else if(categorySlug.equalsIgnoreCase(getString(R.string.accomomdationFood)))
			{
				backgroundColour = R.drawable.nav_bar_purple;
			}
			else if(categorySlug.equalsIgnoreCase(getString(R.string.activities)))
			{
				backgroundColour = R.drawable.nav_bar_green;
			}
		
		return backgroundColour;
		
	}
	
	 	
	
}
