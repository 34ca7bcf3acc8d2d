/*
 * Binds a list of Spot entities to list rows inflated from a chosen layout template, using a
 * ViewHolder stored in each row's tag so recycled rows skip view lookups. getView fills the image,
 * label badge, name, tags, flags, like count and the distance from the last known location; with
 * the guide layout it also draws connector marks and the distance to the next spot. replaceList,
 * updateList and sortList change the shared backing list on the calling thread, then post
 * notifyDataSetChanged to the UI thread. getTags reads the same list.
 */
package de.ralmevia.bluespot.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Label;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.helper.StringUtils;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.utils.LocationUtils;
import de.ralmevia.bluespot.widgets.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class SpotListAdapter extends RemoteImageListAdapter {

	private static final String TAG = "bluespot.SpotListAdapter";

	/**
	 * Alphabetical order is whatever Spot.compareTo defines.
	 */
	private static Comparator<Spot> SPOT_NAME_COMPARATOR = new Comparator<Spot>() {
		@Override
		public int compare(Spot spot1, Spot spot2) {
			return spot1.compareTo(spot2);
		}
	};

	/**
	 * Sorts by likes, highest first: for spot1 with 2 likes and spot2 with 5, this returns 5 - 2 =
	 * 3, so spot1 is placed after spot2.
	 */
	private static Comparator<Spot> SPOT_LIKE_COMPARATOR = new Comparator<Spot>() {
		@Override
		public int compare(Spot spot1, Spot spot2) {
			return spot2.likesCount - spot1.likesCount;
		}
	};

	/**
	 * The list passed in is kept as the same reference, so sortList and updateList also change the
	 * caller's list, until replaceList or the fav filter assigns a new one.
	 */
	private List<Spot> list = new ArrayList<Spot>();
	private final Context context;
	private final BluespotContext bluespotContext;

	private final LayoutInflater mInflater;

	/**
	 * Defaults to -1; setLimit and getLimit only store and return it.
	 */
	private int limit = -1;

	/**
	 * Layout inflated for each new row; comparing against the guide layout id selects the guide
	 * image type and turns on the connector logic in getView.
	 */
	private int templateResId = R.layout.include_spot_listitem_square;

	public SpotListAdapter(Context c, BluespotContext bluespotContext,
			List<Spot> list) {
		super(bluespotContext);
		this.context = c;
		this.bluespotContext = bluespotContext;

		mInflater = LayoutInflater.from(context);
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		this.list = (list == null ? new ArrayList<Spot>() : list);
	}

	public SpotListAdapter(Context c, BluespotContext bluespotContext,
			List<Spot> list, int templateResId) {
		super(bluespotContext);
		this.context = c;
		this.bluespotContext = bluespotContext;

		mInflater = LayoutInflater.from(context);
		this.templateResId = templateResId;
		this.list = (list == null ? new ArrayList<Spot>() : list);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Spot getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so ids follow row order and change after sorting.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Spot spot = getItem(position);

		ViewHolder holder;

		// Views are looked up only when a row is first inflated; recycled rows get the holder back
		// from their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(templateResId, null);

			holder = new ViewHolder();
			holder.tagline = (TextView) convertView
					.findViewById(R.id.spot_tagline);
			holder.name = (TextView) convertView.findViewById(R.id.spot_name);
			holder.image = (ImageView) convertView
					.findViewById(R.id.spot_image);
			holder.accessibility = (ImageView) convertView
					.findViewById(R.id.spot_tag_accessibility);
			holder.audio = (ImageView) convertView
					.findViewById(R.id.spot_tag_audio);
			holder.fav = (ImageView) convertView
					.findViewById(R.id.spot_tag_fav);
			holder.likes = (TextView) convertView
					.findViewById(R.id.spot_tag_like);
			holder.distance = (TextView) convertView
					.findViewById(R.id.spot_distance);
			holder.badge = (BadgeView) convertView.findViewById(R.id.badge);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Position and id are stored on the holder before it is passed to lazyLoadRemoteImage.
		holder.position = position;
		holder.id = spot.id;

		// image
		if (holder.image != null) {
			// lazyLoad images
			if (spot.images != null && !spot.images.isEmpty()
					&& spot.images.get(0).length() != 0) {
				// Only a non-empty first image URL is used; otherwise imageUrl is set to null so a
				// recycled row does not keep the previous spot's URL.
				holder.imageUrl = spot.images.get(0);
			} else {
				holder.imageUrl = null;
			}
			if (templateResId == R.layout.include_spot_listitem_guide) {
				holder.type = Constants.REMOTE_IMAGE_TYPE.GUIDE_DETAIL_SPOT;
			} else {
				holder.type = Constants.REMOTE_IMAGE_TYPE.SPOT_LIST;
			}
			lazyLoadRemoteImage(position, holder);
		}

		// label
		if (holder.badge != null) {
			// The label depends on the currently selected city. Its icon is requested with
			// only-cached set. If that throws, the error is logged and the badge keeps whatever
			// text and visibility it had from earlier binding.
			Label label = spot.getLabel(bluespotContext.getSelectedCity());
			if (label != null) {
				DataHandlerOnlineBase dh = new DataHandlerOnlineBase(context,
						bluespotContext);
				dh.setOnlyCached(true);
				try {
					holder.badge.setImageDrawable(dh.downloadImage(label.getIconUrl().toString()));
					holder.badge.setText(label.name);
					holder.badge.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.e(TAG, "Could not load image for label");
				}
			} else {
				// INVISIBLE rather than GONE keeps the badge's space in the layout.
				holder.badge.setVisibility(View.INVISIBLE);
			}
		}

		// name
		holder.name.setText(spot.name);
		holder.name.setTypeface(bluespotContext.getDefaultTypeface());

		// tagline
		if (spot.tagNames == null || spot.tagNames.size() == 0) {
			// Cleared explicitly so a recycled row does not show the tags of its previous spot.
			holder.tagline.setText("");
		} else {
			holder.tagline.setText(StringUtils.join(spot.tagNames, ", "));
		}
		holder.tagline.setTypeface(bluespotContext.getDefaultTypeface());

		// accessibility
		if (holder.accessibility != null) {
			if (spot.isAccessible()) {
				holder.accessibility.setVisibility(View.VISIBLE);
			} else {
				holder.accessibility.setVisibility(View.GONE);
			}
		}

		// fav
		if (holder.fav != null) {
			// The favourite flag is looked up in persistent storage on every bind.
			if (PersistentStorageHandler.isFaved(context, bluespotContext,
					spot, spot.id)) {
				holder.fav.setVisibility(View.VISIBLE);
			} else {
				holder.fav.setVisibility(View.GONE);
			}
		}

		// audio
		if (holder.audio != null) {
			if (spot.hasAudio) {
				holder.audio.setVisibility(View.VISIBLE);
			} else {
				holder.audio.setVisibility(View.GONE);
			}
		}

		// like count
		if (holder.likes != null) {
			// A count of zero or less hides the view instead of showing "0".
			if (spot.likesCount > 0) {
				holder.likes.setVisibility(View.VISIBLE);
				holder.likes.setText(String.valueOf(spot.likesCount));
			} else {
				holder.likes.setVisibility(View.GONE);
			}
		}

		// distance
		if (holder.distance != null) {
			// distance info
			Location currentLocation = ((BluespotApp) bluespotContext
					.getActivity().getApplication()).getLocationController()
					.getLastKnownLocation();

			// Without a known location the distance is hidden but keeps its space; otherwise the
			// distance between the two points is formatted with a line break as the separator.
			if (currentLocation != null) {
				Location to = new Location("bluespot");
				to.setLatitude(spot.lat);
				to.setLongitude(spot.lng);

				holder.distance.setText(LocationUtils
						.getHumanReadableString(LocationUtils
								.getDistanceBetweenLocations(currentLocation,
										to), "\n"));
				holder.distance.setVisibility(View.VISIBLE);
			} else {
				holder.distance.setVisibility(View.INVISIBLE);
			}
		}

		// guide specific
		if (templateResId == R.layout.include_spot_listitem_guide) {
			// The first row shows only the lower connector, the last row only the upper one, and
			// middle rows both. A list with one row takes the first branch.
			if (position == 0) {
				convertView.findViewById(R.id.spot_distance_top).setVisibility(
						View.INVISIBLE);
				convertView.findViewById(R.id.spot_distance_down)
						.setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.spot_distance_image))
						.setImageResource(R.drawable.distance_mark_top);
			} else if ((position + 1) == getCount()) {
				convertView.findViewById(R.id.spot_distance_top).setVisibility(
						View.VISIBLE);
				convertView.findViewById(R.id.spot_distance_down)
						.setVisibility(View.INVISIBLE);
				((ImageView) convertView.findViewById(R.id.spot_distance_image))
						.setImageResource(R.drawable.distance_mark_bottom);
			} else {
				convertView.findViewById(R.id.spot_distance_top).setVisibility(
						View.VISIBLE);
				convertView.findViewById(R.id.spot_distance_down)
						.setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.spot_distance_image))
						.setImageResource(R.drawable.distance_mark_middle);
			}

			// distance to next
			if ((position + 1) < getCount()) {
				Location from = new Location("bluespot");
				from.setLatitude(spot.lat);
				from.setLongitude(spot.lng);

				Spot toSpot = getItem(position + 1);
				Location to = new Location("bluespot");
				to.setLatitude(toSpot.lat);
				to.setLongitude(toSpot.lng);

				// The meter distance becomes kilometers rounded to one decimal: 2345 m gives
				// 2.345, times 10 is 23.45, which rounds to 23 and then becomes 2.3.
				float distance = Math.round((from.distanceTo(to) / 1000) * 10) / 10f;
				((TextView) convertView.findViewById(R.id.spot_distance_down))
						.setText(String.valueOf(distance));
			}
		}

		return convertView;
	}

	/**
	 * Swaps the whole list on the calling thread; only the change notification is posted to the UI
	 * thread.
	 */
	public void replaceList(List<Spot> list) {
		this.list = (list == null ? new ArrayList<Spot>() : list);
		bluespotContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Updates the current list by replacing items with the same id with the new
	 * ones and adding new ones in the list.
	 */
	public void updateList(List<Spot> newList) {
		updateList(newList, false);
	}

	/**
	 * Each new spot replaces the old entry with the same id, or is appended. Old spots missing
	 * from newList stay in place. For example, old [A, B] with new [B', C] gives [A, B', C]. Only
	 * the first oldListSize entries are searched, so two spots with one id in newList are both
	 * appended.
	 */
	public void updateList(List<Spot> newList, boolean clearRemovedFavs){
		boolean listWasEmpty = this.list.isEmpty();
		int oldListSize = this.list.size();
		boolean found = false;
		for (Spot spot : newList) {
			found = false;
			int index = 0;
			if (!listWasEmpty) {
				for (index = 0; index < oldListSize; index++) {
					Spot oldSpot = this.list.get(index);
					if (spot.id.equals(oldSpot.id)) {
						Log.d(TAG, "Found a matching spot in the list. Will update it.");
						found = true;
						break;
					}
				}
			}
			if (found) {
				Log.d(TAG,
						"Replacing spot at position #" + index
								+ " with updated version.");
				this.list.set(index, spot);
			} else {
				Log.d(TAG, "Adding new spot to list.");
				this.list.add(spot);
			}
		}
		
		// With the flag set, every spot not currently faved is dropped, including ones just added,
		// and the result is a new list object.
		if(clearRemovedFavs){
			// remove unfavorite spots
			List<Spot> newSpotList = new ArrayList<Spot>(this.list.size());
			for(int i = 0; i < this.list.size(); i++){
				Spot spot = this.list.get(i);
				if(PersistentStorageHandler.isFaved(context, bluespotContext, spot, spot.id)){
					newSpotList.add(spot);
				}
			}
			this.list = newSpotList;
		}
		
		bluespotContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public void sortList(Integer sort_by) {
		// Switching on the Integer unboxes it, so a null argument throws NullPointerException. An
		// unknown id leaves the order unchanged but still notifies.
		switch (sort_by) {
		case R.id.sort_alpha:
			Log.d(TAG, "Sorting spots by name alphabetical");
			Collections.sort(this.list, SPOT_NAME_COMPARATOR);
			break;
		case R.id.sort_distance:
			Log.d(TAG, "Sorting spots by distance");
			// With no last known location, DistanceComparator treats all spots as equal;
			// Collections.sort is stable, so the order is kept.
			Location currentLocation = ((BluespotApp) bluespotContext
					.getActivity().getApplication()).getLocationController()
					.getLastKnownLocation();
			DistanceComparator distanceComparator = new DistanceComparator(
					currentLocation);
			Collections.sort(this.list, distanceComparator);
			break;
		case R.id.sort_like:
			Log.d(TAG, "Sorting spots by likes");
			Collections.sort(this.list, SPOT_LIKE_COMPARATOR);
			break;
		default:
			break;
		}

		bluespotContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * @return List with all the tags that the spots are tagged with as unique
	 *         entries.
	 */
	public List<String> getTags() {
		// The HashSet removes duplicate tags, so the returned list has no fixed order.
		HashSet<String> tagList = new HashSet<String>();
		for (Spot spot : this.list) {
			if (spot.tagNames != null && !spot.tagNames.isEmpty())
				tagList.addAll(spot.tagNames);
		}

		Log.d(TAG, "TagList from current spots: " + tagList.toString());
		return new ArrayList<String>(tagList);
	}

	/**
	 * Every field except name and tagline is null-checked in getView, so templates may leave those
	 * other views out.
	 */
	public static class ViewHolder extends RemoteImageListAdapter.ViewHolder {
		ImageView accessibility;
		ImageView audio;
		ImageView fav;
		TextView likes;
		TextView tagline;
		TextView name;
		TextView distance;
		BadgeView badge;
	}

	/**
	 * Orders spots by distance from the given location, nearest first.
	 */
	public class DistanceComparator implements Comparator<Spot> {
		private final Location mLocation;

		DistanceComparator(Location location) {
			this.mLocation = location;
		}

		@Override
		public int compare(Spot s1, Spot s2) {
			if (mLocation == null) {
				return 0;
			}

			Location spot1Location = new Location("bluespot");
			spot1Location.setLatitude(s1.lat);
			spot1Location.setLongitude(s1.lng);
			int distance1 = LocationUtils.getDistanceBetweenLocations(
					mLocation, spot1Location);

			Location spot2Location = new Location("bluespot");
			spot2Location.setLatitude(s2.lat);
			spot2Location.setLongitude(s2.lng);
			int distance2 = LocationUtils.getDistanceBetweenLocations(
					mLocation, spot2Location);

			// Returns the difference in distance, so the nearer spot sorts first.
			return (distance1 - distance2);
		}

	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

}
