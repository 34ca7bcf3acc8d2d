/*
 * Holds the filter state for a spot list (family-friendly, accessibility, district and one chosen
 * tag per category) and drives the headerbar dialogs for filtering, sorting and opening the map.
 * onCreate fills the sort labels and clears the filters, and onResume reloads the global tag
 * categories from the cache. A subclass must override refreshList, which runs when the filter
 * dialog is confirmed or reset. It must also call setupTagLists once listAdapter holds spots, so
 * that the dialog can offer tag categories. The checkbox listener and the nested picker dialogs
 * write to the shared filter fields, and filterDialogBody lets those pickers rebuild the open
 * filter dialog in place.
 */
package de.ralmevia.bluespot.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.SpotListAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.CitySplash;
import de.ralmevia.bluespot.entities.TagCategory;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.layout.SpotMapMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The warning is suppressed because sorterLabels is a HashMap keyed by int view ids.
 */
@SuppressLint("UseSparseArrays")
public class FilterSpotListActivity extends BluespotActivity implements CompoundButton.OnCheckedChangeListener {

	private static final String TAG = FilterSpotListActivity.class.getName();
	
	protected SpotListAdapter listAdapter = null;
	protected List<TagCategory> globalTags = null;
	/**
	 * Maps sort menu ids to their labels. The sort dialog takes both its item order and the
	 * mapping from a clicked index back to an id from this one map.
	 */
	protected HashMap<Integer, String> sorterLabels;
	
	
	protected boolean filterFamilyFriendly;
	protected boolean filterAccessibility;
	/**
	 * Null means no district filter is active.
	 */
	protected Long filterDistrict;
	/**
	 * Index shared by getDistrictNames() and getDistrictIds(), so those arrays must stay parallel;
	 * -1 means no district is chosen.
	 */
	private int filterDistrictPosition;
	/**
	 * Maps a category name to the single tag chosen in it; a category with no key is not filtered.
	 */
	protected HashMap<String, String> filterTags;
	
	/**
	 * Built by setupTagLists and null until that succeeds, in which case the filter dialog shows
	 * no tag rows.
	 */
	private List<TagCategory> currentSpotTags;
	/**
	 * The open filter dialog's content frame, or null when no filter dialog is open, so picker
	 * callbacks can rebuild it.
	 */
	protected FrameLayout filterDialogBody;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sorterLabels = new HashMap<Integer, String>();
        sorterLabels.put(R.id.sort_distance, getString(R.string.sort_distance));
        sorterLabels.put(R.id.sort_alpha, getString(R.string.sort_alpha));
        sorterLabels.put(R.id.sort_like, getString(R.string.sort_like));
        
        // Also allocates filterTags, which getFilterDialogView dereferences, so this must run
        // before any dialog is built.
        resetAllFilters();
        
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so the tag categories follow the currently selected city.
		loadGlobalTags();
	}
	
	/**
     * Should refresh the list and apply the set filters.
     */
    protected void refreshList() {
    	// Base behaviour always throws, so opening the filter dialog and pressing OK or Reset
    	// fails unless a subclass overrides this.
    	throw new UnsupportedOperationException("Must be overridden in subclass");
    }

	private void loadGlobalTags() {
		DataHandler dataHandler = getBluespotContext().getDataHandler();
		// The cached-only flag is set on the shared data handler and is not reset here.
		dataHandler.setOnlyCached(true);
		CitySplash cityResource = dataHandler.getCityHome(getBluespotContext().getSelectedCity().id);
		// On a cache miss, globalTags keeps its earlier value (null on first run), and
		// setupTagLists then logs and returns.
		if (cityResource == null) {
			Log.e(TAG, "Could not load globalTags from HTTPCache");
			return;
		}
		Log.d(TAG, "Loaded globalTags from HTTPCache");
		this.globalTags = cityResource.tagCategories;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Also fires when onSettingsClick toggles a box in code, which is how a tap on the whole
		// row reaches these fields.
		switch (buttonView.getId()) {
		case R.id.spot_filter_family_friendly_box:
			filterFamilyFriendly = isChecked;
			break;
		
		case R.id.spot_filter_accessibility_box:
			filterAccessibility = isChecked;
			break;
		}
	}

	/**
	 * Builds a new view from the current filter fields on every call; the district and tag pickers
	 * call it again to show their new choice.
	 */
	protected View getFilterDialogView() {
		View filterBody = getLayoutInflater().inflate(R.layout.include_spot_filter, null);
		
		final TextView spot_filter_family_friendly_text = (TextView) filterBody.findViewById(R.id.spot_filter_family_friendly_text);
		spot_filter_family_friendly_text.setTypeface(getBluespotContext().getDefaultTypeface());
		final TextView spot_filter_accessibility_text = (TextView) filterBody.findViewById(R.id.spot_filter_accessibility_text);
		spot_filter_accessibility_text.setTypeface(getBluespotContext().getDefaultTypeface());
		final TextView spot_filter_district_text = (TextView) filterBody.findViewById(R.id.spot_filter_district_text);
		spot_filter_district_text.setTypeface(getBluespotContext().getDefaultTypeface());
		final TextView spot_filter_district_value = (TextView) filterBody.findViewById(R.id.spot_filter_district_value);
		spot_filter_district_value.setTypeface(getBluespotContext().getDefaultTypeface());
		
		final CheckBox spot_filter_family_friendly_box = (CheckBox) filterBody.findViewById(R.id.spot_filter_family_friendly_box);
		spot_filter_family_friendly_box.setChecked(filterFamilyFriendly);
		// The listener is attached after setChecked, so setting the initial state does not call
		// onCheckedChanged.
		spot_filter_family_friendly_box.setOnCheckedChangeListener(this);
		
		final CheckBox spot_filter_accessibility_box = (CheckBox) filterBody.findViewById(R.id.spot_filter_accessibility_box);
		spot_filter_accessibility_box.setChecked(filterAccessibility);
		spot_filter_accessibility_box.setOnCheckedChangeListener(this);
		
		// With no district chosen, the value label keeps whatever text the layout gives it.
		if ( filterDistrictPosition > -1 ) {
			((TextView) filterBody.findViewById(R.id.spot_filter_district_value)).setText(getBluespotContext().getSelectedCity().getDistrictNames()[filterDistrictPosition]);
		}
		
		if ( currentSpotTags != null ) {
			for ( TagCategory tagCategory : currentSpotTags ) {
				// Categories with no name or no tags get no row.
				if ( tagCategory.category == null || tagCategory.category.equals("") || tagCategory.tags == null || tagCategory.tags.isEmpty() ) {
					continue;
				}
				View spotFilterTagItem = getLayoutInflater().inflate(R.layout.include_spot_filter_tag_item, null);
				// The category name stored as the view tag is what onSettingsClick reads to find
				// the category for a tapped tag row.
				spotFilterTagItem.setTag(tagCategory.category);
				((TextView) spotFilterTagItem.findViewById(R.id.spot_filter_tag_text)).setText(tagCategory.category);
				
				if ( filterTags.containsKey(tagCategory.category) ) {
					((TextView) spotFilterTagItem.findViewById(R.id.spot_filter_tag_value)).setText(filterTags.get(tagCategory.category));
				}
				
				((TextView) spotFilterTagItem.findViewById(R.id.spot_filter_tag_text)).setTypeface(getBluespotContext().getDefaultTypeface());
				((TextView) spotFilterTagItem.findViewById(R.id.spot_filter_tag_value)).setTypeface(getBluespotContext().getDefaultTypeface());
				
				((LinearLayout) filterBody.findViewById(R.id.spot_filter_wrap)).addView(spotFilterTagItem);
			}
		}else {
			Log.d(TAG, "currentSpotTags not set, can't build filter dialog for them.");
		}
		
		return filterBody;
	}
	
	/**
	 * Clears the existing filterTags map instead of replacing it, and allocates it only on the
	 * first call.
	 */
	protected void resetAllFilters() {
    	this.filterAccessibility = false;
		this.filterFamilyFriendly = false;
		this.filterDistrict = null;
		this.filterDistrictPosition = -1;
		
		if ( this.filterTags == null ) {
			this.filterTags = new HashMap<String, String>();
		}else {
			this.filterTags.clear();
		}
    }
	
	/**
	 * Narrows globalTags to the tags the listed spots use, keeping each tag under the first global
	 * category that contains it. For example, globals Food:[Pizza, Sushi] and Drinks:[Beer] with
	 * adapter tags [Sushi, Beer, Unknown] give Food:[Sushi] and Drinks:[Beer], and Unknown is
	 * dropped. A tag listed twice by the adapter is added twice. The result follows HashMap order,
	 * not globalTags order.
	 */
	protected void setupTagLists() {
		if ( globalTags == null || globalTags.isEmpty() ) {
			Log.e(TAG, "globalTagCategories are empty, can't build tag filter list.");
			return;
		}
		if ( this.listAdapter == null || this.listAdapter.getCount() == 0 ) {
			Log.e(TAG, "listAdapter is empty, can't build tag filter list.");
			return;
		}
		
		HashMap<String, TagCategory> tempTagCategories = new HashMap<String, TagCategory>();
		List<String> spotTagsList = listAdapter.getTags();
		
		for ( String spotTagName : spotTagsList ) {
			boolean isKnown = false;
			
			for ( TagCategory tagCategory : globalTags ) {
				for ( String tag : tagCategory.tags ) {
					if ( tag.equals(spotTagName) ) {
						if ( tempTagCategories.containsKey(tagCategory.category) ) {
							tempTagCategories.get(tagCategory.category).tags.add(tag);
						}else {
							TagCategory newEntry = new TagCategory();
							newEntry.category = tagCategory.category;
							newEntry.tags.add(tag);
							tempTagCategories.put(tagCategory.category, newEntry);
						}
						
						isKnown = true;
						break;
					}
				}
				
				// Stops at the first matching category, so a tag shared by two global categories
				// is listed only under the first one.
				if ( isKnown ) {
					break;
				}
			}
		}
		
		this.currentSpotTags = new ArrayList<TagCategory>(tempTagCategories.values());
		Log.d(TAG, "TagFilterList successfully built: " + this.currentSpotTags);
	}
	
	
	/**
	 * v is the clicked row; the checkbox lookups search inside that row, so a row lacking its
	 * checkbox does nothing.
	 */
	public void onSettingsClick(View v) {
		switch (v.getId()) {
			case R.id.spot_filter_family_friendly:
				CheckBox spot_filter_family_friendly_box = (CheckBox) v.findViewById(R.id.spot_filter_family_friendly_box);
				if ( spot_filter_family_friendly_box != null ) {
					spot_filter_family_friendly_box.setChecked( !spot_filter_family_friendly_box.isChecked() );
					// The log shows the new value because setChecked has already called
					// onCheckedChanged.
					Log.d(TAG, "Filter FamilyFriendly is now set to " + this.filterFamilyFriendly);
				}
				break;
				
			case R.id.spot_filter_accessibility:
				CheckBox spot_filter_accessibility_box = (CheckBox) v.findViewById(R.id.spot_filter_accessibility_box);
				if ( spot_filter_accessibility_box != null ) {
					spot_filter_accessibility_box.setChecked( !spot_filter_accessibility_box.isChecked() );
					Log.d(TAG, "Filter Accessibility is now set to " + this.filterAccessibility);
				}
				break;
			
			case R.id.spot_filter_district:
				new AlertDialog.Builder(this)
	    		.setSingleChoiceItems(getBluespotContext().getSelectedCity().getDistrictNames(), 
	    				filterDistrictPosition,
	    				new DialogInterface.OnClickListener() {

	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						filterDistrictPosition = which;
	    						// which is the clicked index in the district names array and is
	    						// used to pick the matching id.
	    						filterDistrict = getBluespotContext().getSelectedCity().getDistrictIds()[filterDistrictPosition];
	    						Log.d(TAG, "Filter is set to district_id=" + filterDistrict);
								
	    						// Null when the filter dialog is closed; otherwise its content is
	    						// rebuilt so the district label shows the change.
	    						if ( filterDialogBody != null ) {
	    							filterDialogBody.removeAllViews();
	    							filterDialogBody.addView(getFilterDialogView());
								}
	    						
	    						dialog.dismiss();
								
							}
	    				})
	    		.setPositiveButton(R.string.no_filter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						filterDistrictPosition = -1;
						filterDistrict = null;
						Log.d(TAG, "Filter for district removed");
						
						if ( filterDialogBody != null ) {
							filterDialogBody.removeAllViews();
							filterDialogBody.addView(getFilterDialogView());
						}
						
						dialog.dismiss();
					}
				})
	    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
					
				}).create().show();
				break;
				
			case R.id.spot_filter_tag:
				Log.d(TAG, "Attempting to select filter for category=" + v.getTag());
				
				// -- Look up the category whose name is stored as the view's tag
				TagCategory tempSelectedCategory = null;
				// currentSpotTags cannot be null here, because tag rows are created only when it
				// is set.
				for ( TagCategory tag : currentSpotTags ) {
					if ( tag.category.equals(v.getTag()) ) {
						tempSelectedCategory = tag;
						break;
					}
				}
				
				if ( tempSelectedCategory == null ) {
					Log.e(TAG, "Selected category name was not found so the dialog could not be opened.");
					return;
				}
				
				final TagCategory selectedCategory = tempSelectedCategory;
				int checkedTag = -1;	
				final String[] tags = selectedCategory.getTagsAsArray();
				if ( filterTags.containsKey(selectedCategory.category) ) {
					// There is no break, so if a tag name appears twice the last matching index is
					// pre-checked.
					for ( int i = 0; i < tags.length; i++ ) {
						if ( filterTags.get(selectedCategory.category).equals(tags[i]) ) {
							Log.d(TAG, "TagFilter: Current checked item for category " + selectedCategory.category + "=" + tags[i]);
							checkedTag = i;
						}
					}
				}						
				
				new AlertDialog.Builder(this)
	    		.setTitle(selectedCategory.category)
	    		.setSingleChoiceItems(tags, 
	    				checkedTag,
	    				new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								filterTags.put(selectedCategory.category, tags[which]);
								Log.d(TAG, "Filter is set to "+selectedCategory.category+"="+filterTags.get(selectedCategory.category));
								
								if ( filterDialogBody != null ) {
		    						filterDialogBody.removeAllViews();
		    						filterDialogBody.addView(getFilterDialogView());
								}
		    						
								dialog.dismiss();
							}
						})
	    		.setPositiveButton(R.string.no_filter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						filterTags.remove(selectedCategory.category);
    					Log.d(TAG, "Filter for category '"+selectedCategory.category +"' removed");
    					
    					if ( filterDialogBody != null ) {
							filterDialogBody.removeAllViews();
							filterDialogBody.addView(getFilterDialogView());
    					}
    					
    					dialog.dismiss();
					}
				})
	    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
					
				}).create().show();
				break;
		}
	}
	
	@Override				
	public void onHeaderbarBtnClick(View v) {
		switch(v.getId()) {
			case R.id.headerbar_btn_right:
				// Sorting needs the adapter, and the dialog is not shown without one.
				if ( listAdapter == null ) {
					Log.e(TAG, "listAdapter is empty, can't build tag filter list.");
					return;
				}
				
				new AlertDialog.Builder(this)
				.setTitle(R.string.sort_by)
				.setItems(sorterLabels.values().toArray(new String[] {}), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Converts the clicked index back to a menu id through keySet, which
						// matches values() order because the map is not changed after onCreate.
						listAdapter.sortList(sorterLabels.keySet().toArray(new Integer[] {})[which]);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
				
				break;
				
			case R.id.headerbar_btn_left:	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setView(getFilterDialogView())
		        // Add action buttons
		               .setTitle(R.string.category_headerbar_filter)
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int id) {
		                	   // Cleared before refreshing so that later picker callbacks do not
		                	   // rebuild a dismissed dialog.
		                	   filterDialogBody = null;
		                	   dialog.dismiss();
		                	   refreshList();
		                   }
		               })
		               .setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   Log.i(TAG, "User selected to reset all filters");
		                	   // Reset clears every filter field, then refreshes the list just as
		                	   // OK does.
		                	   resetAllFilters();
		                	   
		                	   filterDialogBody = null;		                
		                       dialog.dismiss();
		                       refreshList();
		                   }
		        });
		        
		        AlertDialog filterDialog = builder.create();
		        filterDialog.show();
		        // android.R.id.custom is the frame AlertDialog wraps around the setView content.
		        // It is looked up after show(), once the dialog has built its views.
		        filterDialogBody = (FrameLayout) filterDialog.findViewById(android.R.id.custom);
				break;
				
			case R.id.headerbar_btn_map:
			case R.id.headerbar_top_right:
				// Passes a marker for each item currently in the adapter; with no adapter the map
				// receives an empty list.
				ArrayList<SpotMapMarker> spotList = new ArrayList<SpotMapMarker>();
				
				if ( listAdapter != null ) {
					for ( int i = 0; i < listAdapter.getCount(); i++ ) {
						spotList.add(new SpotMapMarker(listAdapter.getItem(i)));
					}
				}
				Bundle extras = new Bundle();
				extras.putParcelableArrayList("SPOT_POSITION_LIST", spotList); 
				IntentHelper.gotoIntent(this, getBluespotContext(), SpotMapActivity.class, extras);
				break;
				
			default:
				// Any other headerbar button falls back to the parent activity's handling.
				super.onHeaderbarBtnClick(v);
				break;
		}
	}
	
}
