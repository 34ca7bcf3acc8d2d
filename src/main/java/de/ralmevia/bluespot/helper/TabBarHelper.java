package de.ralmevia.bluespot.helper;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.activities.CityHomeActivity;
import de.ralmevia.bluespot.activities.MagazineActivity;
import de.ralmevia.bluespot.activities.SpotsGuidesTabActivity;
import de.ralmevia.bluespot.activities.SpotsNearbyListActivity;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.statics.CityImageResolver;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.wifi.activities.WifiActivity;

/**
 * Tabbar helper
 * 
 */
public class TabBarHelper {
	private static final String TAG = TabBarHelper.class.getSimpleName();
	
	
	/**
	 * Inner (non-static) task, so it needs an enclosing TabBarHelper instance; setupTabbar creates
	 * a throwaway one for that purpose.
	 */
	public class SetupTabbarAsyncTask extends AsyncTask<Void, Void, Drawable> {

		private final Activity mContext;
		private final BluespotContext mBluespotContext;
		private final Constants.TABBAR_ICON_TYPE mActiveIcon;
		
		public SetupTabbarAsyncTask(Activity context, BluespotContext bluespotContext, Constants.TABBAR_ICON_TYPE activeIcon) {
			this.mContext			= context;
			this.mBluespotContext	= bluespotContext;
			this.mActiveIcon 		= activeIcon;
		}
		
		/**
		 * Runs on the UI thread before the background load, so all view lookups and visibility
		 * changes happen here, not in doInBackground.
		 */
		@Override
		protected void onPreExecute() {
			City selectedCity = this.mBluespotContext.getSelectedCity();
			
			// With no selected city, the spots label keeps its layout text and no tabs are hidden.
			if(selectedCity != null) {
				final TextView spotsLabel = (TextView)this.mContext.findViewById(R.id.tabbar_label_spots);
				spotsLabel.setText(selectedCity.name);			
				
				// First hide the wifi tab in case no wifi is available.
				if(!selectedCity.hasWifi) {
					try {
						this.mContext.findViewById(R.id.tabbar_wrap_wifi).setVisibility(View.GONE);
					} catch (NullPointerException e) {} // Ignore nullpointerexception when the current activity does not even have that view (it is hidden anyways!)
				}
				
				Log.d(TAG, selectedCity.name + " has magazines: " + selectedCity.hasMagazines);
				
				// Hide the magazines tab in case no magazines are available.
				if(!selectedCity.hasMagazines) {
					try {
						this.mContext.findViewById(R.id.tabbar_wrap_magazine).setVisibility(View.GONE);
					} catch (NullPointerException e) {} // Ignore nullpointerexception when the current activity does not even have that view (it is hidden anyways!)
				}
			}
			
			// Stays 0 if mActiveIcon matches no case; findViewById(0) then finds no view and
			// setSelected throws.
			int tabIconView = 0;
			switch (this.mActiveIcon) {
			case HOME:
				tabIconView	= R.id.tabbar_icon_home;
				break;
			case NEARBY:
				tabIconView = R.id.tabbar_icon_nearby;
				break;
			case SPOTS:
				tabIconView = R.id.tabbar_icon_spots;
				break;
			case MAGAZINE:
				tabIconView = R.id.tabbar_icon_magazine;
				break;
			case WIFI:
				tabIconView = R.id.tabbar_icon_wifi;
				break;
			}
			
			// Selecting the icon view lets its state-list drawable show the active look for the
			// current tab.
			final View iconTag = this.mContext.findViewById(tabIconView);
			iconTag.setSelected(true);
		}
		
		/**
		 * Always loads the SPOTS icon regardless of mActiveIcon, since only that icon depends on
		 * the selected city.
		 */
		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable icon = null;
			try {
				icon = getTabbarIcon(this.mContext, this.mBluespotContext, Constants.TABBAR_ICON_TYPE.SPOTS);
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
			
			return icon;
		}
		
		@Override
		protected void onPostExecute(Drawable icon) {
			if (icon != null) {
				final ImageButton iconTag = (ImageButton)this.mContext.findViewById(R.id.tabbar_icon_spots);
				iconTag.setImageDrawable(icon);
			}
		};
	}
	
	/**
	 * @return a drawable resource depending on the type provided
	 * @param context
	 * @param type
	 */
	public static Drawable getTabbarIcon(final Activity context, final BluespotContext bluespotContext, final Constants.TABBAR_ICON_TYPE type) {
		Drawable icon 	= null;
		switch (type) {
		case HOME:
			Log.d(TAG, "Loading resId for icon home");
			icon = context.getResources().getDrawable(R.drawable.tabbar_icon_home_states);
			break;
		case NEARBY:
			Log.d(TAG, "Loading resId for icon nearby");
			icon = context.getResources().getDrawable(R.drawable.tabbar_icon_nearby_states);
			break;
		case SPOTS:
			Log.d(TAG, "Loading resId for icon spots [city=" + bluespotContext.getSelectedCity().name + "]");
			
			// Use static city icon mapping
			icon = CityImageResolver.getCityIcon(context, bluespotContext, bluespotContext.getSelectedCity(), Constants.STATIC_IMAGE_TYPE.TABBAR, false);
			break;
		case MAGAZINE:
			Log.d(TAG, "Loading resId for icon magazine.");
			icon = context.getResources().getDrawable(R.drawable.tabbar_icon_magazine_states);
			break;
		case WIFI:
			Log.d(TAG, "Loading resId for icon wifi.");
			icon = context.getResources().getDrawable(R.drawable.tabbar_icon_wifi_states);
			break;
		default:
			Log.e(TAG, "Unknown Tabbar icon type.");
			break;
		}
		
		return icon;
	}
	
	/**
	 * Setup the tabbar and parallel load the "spots" tab icon.
	 * 
	 * @param context
	 * @param bluespotContext
	 * @param activeTab
	 */
	public static void setupTabbar(final Activity context, final BluespotContext bluespotContext, final Constants.TABBAR_ICON_TYPE activeTab) {
		TabBarHelper t = new TabBarHelper();
		t.new SetupTabbarAsyncTask(context, bluespotContext, activeTab).execute();
	}
	
	/**
	 * @return the Class corresponding to the clicked tabbar icon
	 * @param context
	 * @param bluespotContext
	 * @param v
	 * @return Class
	 */
	public static Class<?> getTabbarClickClass(final Activity context, final BluespotContext bluespotContext, final View v) {
		Class<?> targetClass = null; // null by default in case of default switch case
		switch (v.getId()) {
		case R.id.tabbar_wrap_home:
			Log.d(TAG, "Tabbar clicked on view=home");
			targetClass = CityHomeActivity.class;
			break;
		case R.id.tabbar_wrap_nearby:
			Log.d(TAG, "Tabbar clicked on view=nearby");
			targetClass = SpotsNearbyListActivity.class;
			break;
		case R.id.tabbar_wrap_spots:
			Log.d(TAG, "Tabbar clicked on view=spots");
			targetClass = SpotsGuidesTabActivity.class;
			break;
		case R.id.tabbar_wrap_magazine:
			Log.d(TAG, "Tabbar clicked on view=magazine");
			targetClass = MagazineActivity.class;
			break;
		case R.id.tabbar_wrap_wifi:
			Log.d(TAG, "Tabbar clicked on view=wifi");
			targetClass = WifiActivity.class;
			break;
		default:
			break;
		}
		
		
		return targetClass;
	}
}
