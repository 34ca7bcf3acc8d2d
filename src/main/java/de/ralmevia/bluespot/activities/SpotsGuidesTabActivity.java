/*
 * Builds a three-tab screen whose tabs host the spot categories list, the favourites list and the
 * guides list, each started with a copy of the extras this activity was launched with. The header
 * bar buttons work as the tab switcher: onHeaderbarBtnClick maps left, center and right to tabs 0,
 * 1 and 2, and selectOnlyOneButton marks the matching button as selected. replaceContentView lets
 * a hosted screen show another activity's window, started through this tab host's local activity
 * manager.
 */
package de.ralmevia.bluespot.activities;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;

/**
 * Class to handle the spots, favourites and guides tabs
 */
public class SpotsGuidesTabActivity extends TabActivity {

	private static final String TAG = SpotsGuidesTabActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablayout_spots_guides);
		
		TabHost tabHost = getTabHost();

		// Tabs are added in a fixed order (spots at index 0, favourites 1, guides 2), and the
		// index numbers in onHeaderbarBtnClick depend on that order.
		Intent spotsIntent = new Intent(this, SpotsCategoriesListActivity.class);
		spotsIntent.putExtras(this.getIntent().getExtras());
		TabHost.TabSpec spec = tabHost.newTabSpec("spots");
		spec.setIndicator(getText(R.string.spots_guides_tab_spots));
		spec.setContent(spotsIntent);
		tabHost.addTab(spec);

		Intent favsIntent = new Intent(this, FavListActivity.class);
		favsIntent.putExtras(this.getIntent().getExtras());
		spec = tabHost.newTabSpec("favs");
		spec.setIndicator(getText(R.string.spots_guides_tab_favs));
		spec.setContent(favsIntent);
		tabHost.addTab(spec);
		
		Intent guidesIntent = new Intent(this, GuidesListActivity.class);
		guidesIntent.putExtras(this.getIntent().getExtras());
		spec = tabHost.newTabSpec("guides");
		spec.setIndicator(getText(R.string.spots_guides_tab_guides));
		spec.setContent(guidesIntent);
		tabHost.addTab(spec);
		
		// Open on the spots tab and mark the left button to match, the same pairing
		// onHeaderbarBtnClick uses.
		tabHost.setCurrentTab(0);
		selectOnlyOneButton(R.id.headerbar_btn_left);
	}

	/**
	 * Starts newIntent under the given id in the local activity manager, with
	 * FLAG_ACTIVITY_CLEAR_TOP added, and makes that activity's decor view the content of context,
	 * which must be an Activity or the cast fails.
	 */
	public void replaceContentView(String id, Context context, Intent newIntent) {
	    View view = getLocalActivityManager().startActivity(id,
	                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	                .getDecorView();
	    ((Activity) context).setContentView(view);
	}
	
	// On click button in header bar
    public void onHeaderbarBtnClick(View view) {
    	Log.d(TAG, "Headerbar clicked.");
    	TabHost tabHost = getTabHost();
        // Center opens favourites (tab 1) and right opens guides (tab 2). An unknown id falls back
        // to tab 0 but is still passed to selectOnlyOneButton, which then deselects all three
        // buttons.
        switch (view.getId()) {
			case R.id.headerbar_btn_center:
				tabHost.setCurrentTab(1);
				break;
			case R.id.headerbar_btn_left:
				tabHost.setCurrentTab(0);
				break;
			case R.id.headerbar_btn_right:
				tabHost.setCurrentTab(2);
				break;
			default:
				tabHost.setCurrentTab(0);
				break;
        }
        selectOnlyOneButton(view.getId());
    }
    
    /**
     * Sets the selected state of each of the three header buttons, so at most one (the one equal
     * to activeButtonId) ends up selected. All three buttons must exist in the current layout,
     * because findViewById is dereferenced directly.
     */
    private void selectOnlyOneButton(int activeButtonId) {
    	//Left Button
    	if( R.id.headerbar_btn_left == activeButtonId) {
    		findViewById(R.id.headerbar_btn_left).setSelected(true);
    	} else {
    		findViewById(R.id.headerbar_btn_left).setSelected(false);
    	}
    	//Center Button
    	if( R.id.headerbar_btn_center == activeButtonId) {
    		findViewById(R.id.headerbar_btn_center).setSelected(true);
    	} else {
    		findViewById(R.id.headerbar_btn_center).setSelected(false);
    	}
    	//Right Button
    	if( R.id.headerbar_btn_right == activeButtonId) {
    		findViewById(R.id.headerbar_btn_right).setSelected(true);
    	} else {
    		findViewById(R.id.headerbar_btn_right).setSelected(false);
    	}
    }
}
