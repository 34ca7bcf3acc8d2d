/*
 * Feeds a ListView with hotspot rows showing name, address and, when a device location is set, the
 * distance to each hotspot. Callers push data through setHotspots and setLocation. Each of these
 * can re-sort the shared mHotspots list by distance from mCurrentLocation using
 * DistanceComparator, then calls notifyDataSetChanged so getView redraws the rows. getView reuses
 * row views through the ViewHolderItem kept in each view's tag. The sort order and the distance
 * text both come from LocationUtils.getDistanceBetweenLocations, so the order on screen matches
 * the distances shown.
 */
package de.ralmevia.bluespot.wifi.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.utils.LocationUtils;
import de.ralmevia.bluespot.wifi.models.Hotspot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This adapter is responsible for displaying the names of the hotspots in a listview
 * 
 */
public class HotspotListAdapter extends BaseAdapter {

    private static final String TAG = "HotspotListAdapter";
    /**
     * This list is read by getView and sorted in place by setHotspots and setLocation. The
     * constructor and setHotspots assign the caller's list by reference, so sorting also reorders
     * the caller's list.
     */
    private List<Hotspot> mHotspots = new ArrayList<>();
    /**
     * Null means there is no location. In that case rows show an empty distance, and the
     * comparator treats all hotspots as equal, so the current order is kept.
     */
    private Location mCurrentLocation;
    private final Context mContext;

    /**
     * @param context of the activity
     * @param hotspots to use
     */
    public HotspotListAdapter(Context context, List<Hotspot> hotspots) {
        mHotspots = hotspots;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mHotspots.size();
    }

    @Override
    public Object getItem(int position) {
        return mHotspots.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the Hotspot's hashCode rather than its position, so it stays with the
        // item when the list is re-sorted.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        // Only a view that is not being recycled is inflated and has its three TextViews looked
        // up. A recycled view already carries its ViewHolderItem in the tag.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.wifi_hotspot_list_item, parent, false);
            // well set up the ViewHolder
            viewHolder = new ViewHolderItem();
            viewHolder.mainHotspotInfoTextView = (TextView) convertView.findViewById(R.id.mainHotspotInfoTextView);
            viewHolder.secondaryHotspotInfoTextView = (TextView) convertView.findViewById(R.id.secondaryHotspotInfoTextView);
            viewHolder.distanceTextView = (TextView) convertView.findViewById(R.id.distanceTextView);
            // store the holder with the view.
            convertView.setTag(viewHolder);
        } else {
            // we've just avoided calling findViewById() on resource everytime
            // just use the viewHolder
            viewHolder = (ViewHolderItem) convertView.getTag();
        }
        Hotspot item = (Hotspot) getItem(position);
        viewHolder.mainHotspotInfoTextView.setText(item.getName());
        StringBuilder sb = new StringBuilder();
        sb.append(item.getStreet()).append(" ").append(item.getNumber()).append(", ");
        // A missing postcode can be null, empty or the literal text "null", and in all three cases
        // it is left out. For example, the line then reads "Street 5, City" instead of "Street 5,
        // 12345 City".
        if (item.getPostCode() != null && !item.getPostCode().isEmpty() && !item.getPostCode().equalsIgnoreCase("null")) {
            sb.append(item.getPostCode()).append(" ");
        }
        sb.append(item.getCity());
        viewHolder.secondaryHotspotInfoTextView.setText(sb.toString());
        if (mCurrentLocation != null) {
            Location hotspotLocation = new Location("bluespot");
            hotspotLocation.setLatitude(item.getLatitude());
            hotspotLocation.setLongitude(item.getLongitude());
            final int distance = LocationUtils.getDistanceBetweenLocations(mCurrentLocation, hotspotLocation);
            // Traced through the branches: 999 gives "999 m", 2500 gives "2 km" because integer
            // division drops the remainder, 10000 gives "10 km", and 10001 gives "> 10 km".
            if (distance > 10000) {
                viewHolder.distanceTextView.setText("> 10 km");
            } else if (distance >= 1000) {
                viewHolder.distanceTextView.setText(distance / 1000 + " km");
            } else {
                viewHolder.distanceTextView.setText(distance + " m");
            }
        } else {
            viewHolder.distanceTextView.setText("");
        }
        return convertView;
    }

    /**
     * Update the list of the hotspots
     * 
     * @param hotspots to display
     */
    public void setHotspots(List<Hotspot> hotspots) {
        // hotspots must not be null. An equal list is ignored, which skips a sort and a redraw.
        // Otherwise the passed list becomes the data and is sorted in place. If no location is
        // set, the comparator returns 0 for every pair and the order stays as given.
        if (!hotspots.equals(mHotspots)) {
            mHotspots = hotspots;
            Collections.sort(hotspots, new DistanceComparator(mCurrentLocation));
            notifyDataSetChanged();
        }
    }

    /**
     * Update the current location, or null if disabled
     * 
     * @param location of the device, or null
     */
    public void setLocation(Location location) {
        // The check compares references, so a new Location object with the same coordinates still
        // triggers a redraw. Null skips the sort but still redraws, so the distance column is
        // cleared.
        if (mCurrentLocation != location) {
            mCurrentLocation = location;
            if (mCurrentLocation != null) {
                // Sort hotspots after location
                Collections.sort(mHotspots, new DistanceComparator(mCurrentLocation));
            }

            // Notify redrawing because sorting or updated distances
            notifyDataSetChanged();
        }
    }

    /**
     * Orders hotspots nearest first by their distance from the given location. A null location
     * makes every pair compare equal.
     */
    public class DistanceComparator implements Comparator<Hotspot> {

        private final Location mLocation;

        DistanceComparator(Location location) {
            mLocation = location;
        }

        @Override
        public int compare(Hotspot o1, Hotspot o2) {
            if (mLocation == null) {
                return 0;
            }
            Location tmpLocation1 = new Location("bluespot");
            tmpLocation1.setLatitude(o1.getLatitude());
            tmpLocation1.setLongitude(o1.getLongitude());

            final int distance1 = LocationUtils.getDistanceBetweenLocations(mLocation, tmpLocation1);

            Location tmpLocation2 = new Location("bluespot");
            tmpLocation2.setLatitude(o2.getLatitude());
            tmpLocation2.setLongitude(o2.getLongitude());

            final int distance2 = LocationUtils.getDistanceBetweenLocations(mLocation, tmpLocation2);

            // The result is negative when o1 is closer. For example, distances of 300 and 1200
            // give -900, so o1 sorts first.
            return distance1 - distance2;
        }
    }

    /**
     * Storage of the views
     * 
     */
    static class ViewHolderItem {
        TextView mainHotspotInfoTextView;
        TextView secondaryHotspotInfoTextView;
        TextView distanceTextView;
    }

}
