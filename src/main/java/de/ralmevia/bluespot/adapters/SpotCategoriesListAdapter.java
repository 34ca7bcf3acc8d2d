/*
 * Lists categories with their icons. The constructor filters the given list once into its own
 * list. getView inflates or recycles a row, binds the name and typeface, and passes the icon URL
 * to the inherited lazy loader. showOnlySmart decides both which categories are kept and which
 * layout the rows use.
 */
package de.ralmevia.bluespot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.Category;

import java.util.ArrayList;
import java.util.List;

public class SpotCategoriesListAdapter extends RemoteImageListAdapter {

	private static final String TAG = "bluespot.SpotCategoriesListAdapter";

	private LayoutInflater mInflater;

	/**
	 * Holds the same object that is passed to the superclass.
	 */
	private BluespotContext bluespotContext;

	private boolean showOnlySmart;

	/**
	 * Filled once in the constructor, so later changes to the caller's list do not show here.
	 */
	private List<Category> list = new ArrayList<Category>();
	
	private static final int RES_ID_LAYOUT_NORMAL = R.layout.include_category_item;
	private static final int RES_ID_LAYOUT_SMART = R.layout.include_city_home_smart_feature;

	public SpotCategoriesListAdapter(Context context,
			BluespotContext bluespotContext, List<Category> listing) {
		 this(context, bluespotContext, listing, false);
	}

	public SpotCategoriesListAdapter(Context context,
			BluespotContext bluespotContext, List<Category> listing, boolean showOnlySmart) {
		super(bluespotContext);
		this.bluespotContext = bluespotContext;
		this.mInflater = LayoutInflater.from(context);
		this.showOnlySmart = showOnlySmart;
		for (Category category : listing) {
			// Only add non-smart categories, or only smart ones if showOnlySmart is set
			if ((!showOnlySmart && !category.isSmart) || (showOnlySmart && category.isSmart)) {
				// Categories with custom HTML are kept only when they have a content URL.
				if (!category.hasCustomHtml || category.contentURL != null) {
					list.add(category);
				}
			}
		}
		// The logged count is the unfiltered input size, not the number of kept items.
		Log.d(TAG,
				"Received a list of category items: " + listing.size());
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Category getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Category category = getItem(position);

		ViewHolder holder;

		// The layout is fixed per adapter by showOnlySmart, so any recycled view already has the
		// right layout.
		if (convertView == null) {
			// Determine layout based on showOnlySmart
			if (showOnlySmart) {
				convertView = mInflater.inflate(RES_ID_LAYOUT_SMART, null);
			} else {
				convertView = mInflater.inflate(RES_ID_LAYOUT_NORMAL, null);
			}
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.category_name);
			holder.image = (ImageView) convertView
					.findViewById(R.id.category_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.position = position;
		holder.id = category.id;
		
		// The image is null when the inflated layout has no category_icon view; icon loading is
		// then skipped entirely.
		if (holder.image != null) {
			if (category.iconURL != null && category.iconURL.length() != 0) {
				holder.imageUrl = category.iconURL;
			} else {
				holder.imageUrl = null;
			}
			
			// A null type means lazyLoadRemoteImage sets no type placeholder, so the generic
			// placeholder set next stays until a load succeeds.
			holder.type = null;
	
			holder.image.setImageResource(R.drawable.placeholder_212x110);
			// Example: an empty iconURL gives imageUrl null; the background task returns null, and
			// onPostExecute hides the icon with GONE.
			lazyLoadRemoteImage(position, holder);
		}

		holder.name.setText(category.name);
		holder.name.setTypeface(bluespotContext.getDefaultTypeface());

		return convertView;
	}

	/**
	 * Adds the category name view to the base holder's fields.
	 */
	static class ViewHolder extends RemoteImageListAdapter.ViewHolder {

		TextView name;
	}
}
