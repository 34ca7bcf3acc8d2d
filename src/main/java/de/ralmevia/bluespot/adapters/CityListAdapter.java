/*
 * Lists cities and info pages in one ArrayAdapter, each held as a CityListItem. A row is drawn
 * either as plain info text or as a city with an icon, a wifi button and offline controls.
 * addCities builds items with an icon from CityImageResolver and offline and update flags from
 * StorageHelper, while addInfoPages and addInfoPage append info items. Download progress, offline
 * and update changes find their item by city id through getCityItem. The overridden
 * notifyDataSetChanged re-reads each city's installed state from StorageHelper before every
 * redraw; updateDownloadStatus calls the base version instead.
 */
package de.ralmevia.bluespot.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.InfoPage;
import de.ralmevia.bluespot.helper.StorageHelper;
import de.ralmevia.bluespot.layout.CityListItem;
import de.ralmevia.bluespot.statics.CityImageResolver;
import de.ralmevia.bluespot.statics.Constants;

import java.util.List;

/**
 * List adapter for cities and info pages
 * 
 * Makes use of the CityListItem
 * 
 * @see CityListItem
 */
public class CityListAdapter extends ArrayAdapter<CityListItem> {
	
	private static final String TAG = CityListAdapter.class.getName();
	
	private final LayoutInflater mInflater;
	private final Context context;
	private final BluespotContext bluespotContext;
	
	public CityListAdapter(Context context, BluespotContext bluespotContext) {
		super(context, R.layout.include_city_list_item);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.bluespotContext = bluespotContext;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CityListItem item = getItem(position);
		
		final ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.include_city_list_item, null);
			holder = new ViewHolder();
			holder.wrap_info = (TextView) convertView.findViewById(R.id.city_list_item_wrap_info);
			holder.wrap_city = (LinearLayout) convertView.findViewById(R.id.city_list_item_wrap_city);
			holder.wrap_city_button = convertView.findViewById(R.id.city_list_item_wrap_city_button);
			holder.name = (TextView) convertView.findViewById(R.id.city_list_item_headline);
			holder.icon = (ImageView) convertView.findViewById(R.id.city_list_item_icon);
			holder.divider = convertView.findViewById(R.id.city_list_item_divider);
			holder.offline = (Button) convertView.findViewById(R.id.city_list_item_offline);
			holder.offlineLayout = (LinearLayout) convertView.findViewById(R.id.city_list_item_offline_layout);
			holder.downloading = (LinearLayout) convertView.findViewById(R.id.city_list_item_downloading);
			holder.downloading_bar = (ProgressBar) convertView.findViewById(R.id.progressbar);
			holder.wifiButton = (ImageButton) convertView.findViewById(R.id.button_wifi);
			holder.deleteOfflineButton = (ImageButton) convertView.findViewById(R.id.button_delete_offline);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.name.setTypeface(bluespotContext.getDefaultTypeface());
		
		// Info rows and city rows share one layout, and each branch hides one wrapper and shows
		// the other, so both are set every time a row is reused.
		if (item.isInfoPage()) {
			holder.wrap_city.setVisibility(View.GONE);
			holder.wrap_info.setVisibility(View.VISIBLE);
			holder.wrap_info.setText(item.getName());
			holder.wrap_info.setTypeface(bluespotContext.getDefaultTypeface());
			// The row position is stored as a tag here, and on the city button, wifi button,
			// progress area, offline button and delete button below.
			holder.wrap_info.setTag(position);
		} else {
			holder.wrap_info.setVisibility(View.GONE);
			holder.wrap_city.setVisibility(View.VISIBLE);
			holder.name.setText(item.getName());
			
			// A missing icon uses INVISIBLE rather than GONE, so the icon keeps its space in the
			// row.
			if (item.getIcon() != null) {
				holder.icon.setImageDrawable(item.getIcon());
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				// MAYBE HERE: set "city unavailable" icon
				holder.icon.setVisibility(View.INVISIBLE);
			}
			holder.wrap_city_button.setTag(position);
			
			if (item.isWifi()) {
				holder.wifiButton.setVisibility(View.VISIBLE);
				holder.wifiButton.setTag(position);
			} else {
				holder.wifiButton.setVisibility(View.GONE);
			}
			
			//Offline handling
			if (item.isDownloading()) {
				// While a city downloads, the offline button and its layout give way to the
				// progress bar, which shows the percentage stored by updateDownloadStatus.
				holder.offline.setVisibility(View.GONE);
				holder.offlineLayout.setVisibility(View.GONE);
				holder.downloading.setVisibility(View.VISIBLE);
				holder.deleteOfflineButton.setVisibility(View.GONE); //can only delete if not downloading
				
				Log.d(TAG, "Updating progress bar with value: " + item.getDownloadingCurrent());
				
				holder.downloading_bar.setProgress(item.getDownloadingCurrent());
				holder.downloading.setTag(position);
			} else {
				
				holder.offline.setVisibility(View.VISIBLE);
				holder.offlineLayout.setVisibility(View.VISIBLE);
				holder.downloading.setVisibility(View.GONE);
				
				// Installed cities get the lighter text colour and a delete button; other cities
				// get the darker colour and no delete button.
				if (item.isOffline()) {
					holder.offline.setTextColor(context.getResources().getColor(R.color.text_offline_light));
					holder.deleteOfflineButton.setVisibility(View.VISIBLE);
					holder.deleteOfflineButton.setTag(position);
					
					if (item.isUpdateable()) {
						//TODO Do something about updateability ...
					}
				} else {
					holder.offline.setTextColor(context.getResources().getColor(R.color.text_offline_darker));
					holder.deleteOfflineButton.setVisibility(View.GONE);
				}
				holder.offline.setTag(position);
			}
			
		}
		
		return convertView;
	}
	
	/**
	 * Adds all cities of passed list to the ListAdapter, together with their icon
	 * and offline status.
	 * 
	 * @param cityList
	 */
	public void addCities(List<City> cityList) {
		// Null or empty input adds nothing, and null entries inside the list are skipped.
		if (cityList != null && !cityList.isEmpty()) {
			CityListItem cityListItem;
			
			// One StorageHelper serves the whole loop for both the installed check and the version
			// check.
			StorageHelper storageHelper = new StorageHelper(getContext(), 0L);
			
			for (City city : cityList) {
				if (city == null) {
					Log.e(TAG, "City is null. Moving on.");
					continue;
				}
				try {
					// The item and icon are built inside the try. A NullPointerException or any
					// other exception skips only that city, and a null icon leaves the item
					// without one.
					cityListItem = new CityListItem(city);
					Drawable icon = CityImageResolver.getCityIcon(context, bluespotContext, city,
							Constants.STATIC_IMAGE_TYPE.SELECT, true);
					if (icon != null) {
						cityListItem.setIcon(icon);
					}
					
				} catch (NullPointerException e) {
					// Don't show incomplete cities
					continue;
				} catch (Exception e) {
					Log.e(TAG, "Unknown error while setting up city list. Message="
							+ e.getMessage());
					continue;
				}
				
				cityListItem.setOffline(storageHelper.isOfflineInstalled(city.id));
				// Both flags are set before add appends the item, so the first draw already shows
				// the stored offline state.
				cityListItem.setUpdateable(storageHelper.isOfflineVersionOutdated(city.id, city.offline.versionNumber));
				
				add(cityListItem);
			}
		}
	}
	
	public void addInfoPages(List<InfoPage> infoPageList) {
		if(infoPageList != null && !infoPageList.isEmpty()) {
			for (InfoPage infoPage : infoPageList) {
				if(infoPage == null) {
					Log.e(TAG, "InfoPage is null. Moving on.");
					continue;
				}
				
				add(new CityListItem(infoPage));
			}
		}
	}
	
	public void addInfoPage(InfoPage infoPage) {
		add(new CityListItem(infoPage));
	}
	
	/**
	 * Searches for the cityListItem with given {@code cityId}.
	 * 
	 * @param cityId
	 * @return the matching item, or {@code null} if there is none
	 */
	public CityListItem getCityItem(Long cityId) {
		// The search runs from the start, and item is reset to null after each miss, so the result
		// is null when no city matches. Info pages are skipped before getId is compared, and
		// equals compares Long values rather than references.
		CityListItem item = null;
		
		for (int i = 0; i < getCount(); i++) {
			item = getItem(i);
			if (!item.isInfoPage() && item.getId().equals(cityId)) {
				break;
			}
			item = null;
		}
		return item;
	}
	
	public void updateOfflineStatus(long cityId, boolean newStatus) {
		CityListItem item = getCityItem(cityId);
		
		if (item != null) {
			// setDownloading(100, false) ends any running download state for this city before the
			// new status is stored.
			item.setDownloading(100, false);
			item.setOffline(newStatus);
		}
		
		// This calls the override, which re-reads every city's installed state, so storage decides
		// what the row finally shows.
		notifyDataSetChanged();
	}
	
	public void updateUpdateability(long cityId, boolean newStatus) {
		CityListItem item = getCityItem(cityId);
		
		if (item != null) {
			item.setUpdateable(newStatus);
		}
		
		notifyDataSetChanged();
	}
	
	public void updateDownloadStatus(Long cityId, int current, int max,
			boolean downloading) {
		CityListItem item = getCityItem(cityId);
		
		if (item != null) {
			// The percentage is an int rounded down: current 37 of max 120 gives 3700 / 120 = 30.
			// A max of zero throws ArithmeticException, and a current above about 21 million makes
			// current * 100 overflow int.
			int percentage = (current * 100) / max;
			
			if (downloading) {
				// During a download, a current past max or a negative percentage drops the update
				// without a redraw; once downloading is false, the value is stored unchecked.
				if (current > max || percentage < 0) {
					return;
				}
			}
			item.setDownloading(percentage, downloading);
		}
		
		// The base notify is used here, so the override's per-city storage pass does not run on
		// each progress tick.
		super.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Each call builds a fresh StorageHelper and queries it once per city row. Installed
		// cities are also marked as finished at 100 percent before the redraw.
		StorageHelper storageHelper = new StorageHelper(getContext(), 0L);
		for (int i = 0; i < getCount(); i++) {
			CityListItem item = getItem(i);
			if (!item.isInfoPage()) {
				boolean isOffline = storageHelper.isOfflineInstalled(item.getId());
				getItem(i).setOffline(isOffline);
				if (isOffline) {
					getItem(i).setDownloading(100, false);
				}
			}
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * Holds the views looked up once per inflated row, and getView gets it back from the row's tag
	 * on reuse.
	 */
	static class ViewHolder {
		TextView name;
		ImageView icon;
		View divider;
		Button offline;
		LinearLayout offlineLayout;
		public ProgressBar downloading_bar;
		public LinearLayout downloading;
		View wrap_city_button;
		LinearLayout wrap_city;
		TextView wrap_info;
		ImageButton wifiButton;
		ImageButton deleteOfflineButton;
	}
}
