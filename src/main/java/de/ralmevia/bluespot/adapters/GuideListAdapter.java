/*
 * Binds a list of guides to list rows, filling each row with the guide's name, first image,
 * accessibility, favourite, audio and likes markers and a city label badge. getView reuses a
 * ViewHolder kept in the row's tag and hands image loading to the superclass through
 * lazyLoadRemoteImage. updateList merges incoming guides into the shared list by id, can drop
 * guides that are no longer favourites, and then asks for a redraw on the UI thread.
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
import de.ralmevia.bluespot.data.DataHandlerOnlineBase;
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.Label;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.widgets.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class GuideListAdapter extends RemoteImageListAdapter {
	private final static String TAG = GuideListAdapter.class.getName();
	private final Context context;
	private final BluespotContext bluespotContext;
	private final LayoutInflater mInflater;
	/**
	 * Backing list read by getView and changed by updateList; the constructor keeps the caller's
	 * list itself, so merges without filtering also change that caller's list.
	 */
	private List<Guide> list = new ArrayList<Guide>();

	/**
	 * Per-row cache of child views, stored in the row's tag so findViewById runs only when a row
	 * is first inflated.
	 */
	static class ViewHolder extends RemoteImageListAdapter.ViewHolder {
		TextView name;
		ImageView audio;
		ImageView accessibility;
		ImageView fav;
		TextView likes;
		BadgeView badge;
	}

	public GuideListAdapter(Context context, BluespotContext bluespotContext, List<Guide> listing) {
		super(bluespotContext);
		this.context = context;
		this.bluespotContext = bluespotContext;
		this.mInflater = LayoutInflater.from(context);
		// A null listing becomes an empty list, so getCount and updateList can read it directly.
		if (listing == null) {
			list = new ArrayList<Guide>();
		} else {
			list = listing;
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Guide getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not guide ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Guide guide = getItem(position);

		ViewHolder holder;
		// Only a fresh row is inflated and searched for its views; a recycled row brings its
		// holder back through getTag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.include_guide_listitem, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.guide_name);
			holder.image = (ImageView) convertView.findViewById(R.id.guide_image);
			holder.accessibility = (ImageView) convertView.findViewById(R.id.spot_tag_accessibility);
			holder.audio = (ImageView) convertView.findViewById(R.id.spot_tag_audio);
			holder.fav = (ImageView) convertView.findViewById(R.id.spot_tag_fav);
			holder.likes = (TextView) convertView.findViewById(R.id.spot_tag_like);
			holder.badge = (BadgeView) convertView.findViewById(R.id.badge);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// name
		holder.name.setText(guide.name);
		holder.name.setTypeface(bluespotContext.getDefaultTypeface());

		// image
		holder.position = position;
		// Position, id, url and type are overwritten on every bind because a recycled holder still
		// carries the previous guide's values when lazyLoadRemoteImage receives it.
		holder.id = guide.id;
		// Only index 0 is checked: images ["", "b.jpg"] still give a null url, as do a null or
		// empty list.
		if (guide.images == null || guide.images.isEmpty() || guide.images.get(0).length() == 0) {
			holder.imageUrl = null;
		} else {
			holder.imageUrl = guide.images.get(0);
		}

		holder.type = Constants.REMOTE_IMAGE_TYPE.GUIDE_LIST;

		lazyLoadRemoteImage(position, holder);

		// Each marker is touched only if findViewById found it, and each branch sets VISIBLE or
		// GONE so a recycled row keeps no marker from an earlier guide.
		if (holder.accessibility != null) {
			if (guide.isAccessible())
				holder.accessibility.setVisibility(View.VISIBLE);
			else
				holder.accessibility.setVisibility(View.GONE);
		}

		if (holder.fav != null) {
			if (PersistentStorageHandler.isFaved(context, bluespotContext, guide, guide.id))
				holder.fav.setVisibility(View.VISIBLE);
			else
				holder.fav.setVisibility(View.GONE);
		}

		if (holder.audio != null) {
			if (guide.hasAudio)
				holder.audio.setVisibility(View.VISIBLE);
			else
				holder.audio.setVisibility(View.GONE);
		}

		if (holder.likes != null) {
			// A count of 0 or below hides the likes text; a count of 3 shows "3".
			if (guide.likesCount > 0) {
				holder.likes.setVisibility(View.VISIBLE);
				holder.likes.setText(String.valueOf(guide.likesCount));
			} else {
				holder.likes.setVisibility(View.GONE);
			}
		}

		if (holder.badge != null) {
			Label label = guide.getLabel(bluespotContext.getSelectedCity());

			// Without a label for the selected city the badge becomes INVISIBLE rather than GONE,
			// so it keeps its space in the row.
			if (label != null) {
				// A new handler is made for each bound row; if downloadImage fails, the catch only
				// logs and the badge is left as it was.
				DataHandlerOnlineBase dh = new DataHandlerOnlineBase(context, bluespotContext);
				dh.setOnlyCached(true); // label icon is only taken from the cache
				try {
					holder.badge.setImageDrawable(dh.downloadImage(label.getIconUrl().toString()));
					holder.badge.setText(label.name);
					holder.badge.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					Log.e(TAG, "Could not load image for label");
				}

			} else
				holder.badge.setVisibility(View.INVISIBLE);

		}

		return convertView;
	}

	/**
	 * Merges without removing guides that are not favourites.
	 */
	public void updateList(List<Guide> guideList) {
		updateList(guideList, false);
	}

	public void updateList(final List<Guide> guideList, final boolean removeAllUnfaved) {
		// If postedToUiThread reports that it queued this same call, this invocation returns and
		// the queued call does the merge.
		if (postedToUiThread(() -> updateList(guideList, removeAllUnfaved))) {
			return;
		}
		// check for every spot in the new list whether it's already in the
		// current list or not
		boolean initialListWasEmpty = list.isEmpty();
		boolean found;
		// The size is read before the loop, so guides appended during this merge are not searched;
		// two new guides with the same id are therefore both added.
		int listSize = list.size();
		Guide oldGuide;
		for (Guide newGuide : guideList) {
			found = false;

			if (!initialListWasEmpty) {
				// The displayed list is not empty, so we need to check whether
				// it contains this spot
				int i = 0;
				for (; i < listSize; i++) {
					oldGuide = list.get(i);

					// newGuide.id must not be null, since equals is called on it.
					if (newGuide.id.equals(oldGuide.id)) {
						Log.d(TAG, "Found a matching spot in the list. Will update it.");
						found = true;
						break;
					}
				}

				if (found) {
					// just replace an old spot
					Log.d(TAG, "Replacing guide at position #" + i + " with updated version.");

					// A matched guide keeps its slot: old [A, B] merged with [B', C] gives [A, B',
					// C].
					list.set(i, newGuide);

				}
			}
			if (!found) {
				// add a new spot to the list
				Log.d(TAG, "Adding new guide to list.");
				list.add(newGuide);
			}
		}

		// Filtering builds a new list, so from here on the adapter no longer shares the caller's
		// list.
		if (removeAllUnfaved) {
			// remove all spots that are no longer fav
			List<Guide> newGuideList = new ArrayList<Guide>(list.size());
			Guide g;
			for (int i = 0; i < list.size(); i++) {
				g = list.get(i);

				if (PersistentStorageHandler.isFaved(context, bluespotContext, g, g.id)) {
					newGuideList.add(g);
				}
			}
			list = newGuideList;
		}

		// This runs on the UI thread, so the notification is sent at once.
		bluespotContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The redraw follows both the merge and the optional filter.
				notifyDataSetChanged();

			}
		});

	}
}
