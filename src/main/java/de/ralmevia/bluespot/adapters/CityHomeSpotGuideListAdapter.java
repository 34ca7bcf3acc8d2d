/*
 * Renders a mixed list of spots and guides for a city home screen, each wrapped in a
 * CityHomeSpotGuideListItem that supplies the name, image URL, flags and likes. The adapter keeps
 * its own list. updateOrAddSpots and updateOrAddGuides wrap the entities and merge them by type
 * and id, then notify. getView fills a recycled row and shows a label badge when the selected city
 * yields a label for the spot or guide. It then hands the row image to RemoteImageListAdapter's
 * lazy loader with the type HOME_SPOT_GUIDE_ITEMS.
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
import de.ralmevia.bluespot.entities.BluespotEntity;
import de.ralmevia.bluespot.entities.Guide;
import de.ralmevia.bluespot.entities.Label;
import de.ralmevia.bluespot.entities.Spot;
import de.ralmevia.bluespot.layout.CityHomeSpotGuideListItem;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.widgets.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class CityHomeSpotGuideListAdapter extends RemoteImageListAdapter {
    
    private static final String TAG = "bluespot.CityHomeSpotGuideListAdapter";
    
    private List<CityHomeSpotGuideListItem> list = new ArrayList<CityHomeSpotGuideListItem>();
    private LayoutInflater mInflater;
    private BluespotContext bluespotContext;
    private Context context;
    
    public CityHomeSpotGuideListAdapter(Context context, BluespotContext bluespotContext) {
        super(bluespotContext);
        mInflater = LayoutInflater.from(context);
        this.bluespotContext = bluespotContext;
        this.context = context;
    }
    
    @Override
    public int getCount() {
        return list.size();
    }
    
    @Override
    public CityHomeSpotGuideListItem getItem(int position) {
        return list.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CityHomeSpotGuideListItem item = getItem(position);
        Log.v(TAG, item.toString());
        
        Log.d(TAG, "Handling view for list item: " + item.toString());
        
        final ViewHolder holder;
        
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.include_city_home_spot_guide_list_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.city_home_spot_guide_item_name);
            holder.image = (ImageView) convertView.findViewById(R.id.city_home_spot_guide_item_image);
            holder.accessibility = (ImageView) convertView.findViewById(R.id.spot_tag_accessibility);
            holder.audio = (ImageView) convertView.findViewById(R.id.spot_tag_audio);
            holder.fav = (ImageView) convertView.findViewById(R.id.spot_tag_fav);
            holder.likes = (TextView) convertView.findViewById(R.id.spot_tag_like);
            holder.badge = (BadgeView) convertView.findViewById(R.id.badge);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.name.setText(item.getName());
        holder.name.setTypeface(bluespotContext.getDefaultTypeface());
        // The row position is stored as a tag on the name view, and the image view gets the same
        // tag once the load has started.
        holder.name.setTag(position);
        
        /* Set relevant label if one is set */
        Label label = null;
        // Only Spot and Guide data objects can yield a label; any other type leaves label null and
        // hides the badge.
        if(item.getDataObject() instanceof Spot) {
            label = ((Spot)item.getDataObject()).getLabel(bluespotContext.getSelectedCity());
        } else {
            if(item.getDataObject() instanceof Guide) {
                label = ((Guide)item.getDataObject()).getLabel(bluespotContext.getSelectedCity());
            }
        }
        if(label != null) {
            // A new handler is built for every row that has a label, and setOnlyCached(true) is
            // set on it before downloadImage is called with the label icon URL.
            DataHandlerOnlineBase dh = new DataHandlerOnlineBase(this.context, bluespotContext);
            dh.setOnlyCached(true);
            try {
                holder.badge.setImageDrawable(dh.downloadImage(label.getIconUrl().toString()));
                holder.badge.setText(label.name);
                holder.badge.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(TAG, "Could not load image for label");
            }
        } else {
            holder.badge.setVisibility(View.GONE);
        }
        
        //Lazy load image
        holder.position = position;
        // Position, id, image type and URL are all written to the holder before
        // lazyLoadRemoteImage receives it.
        holder.id = item.getId();
        holder.type = Constants.REMOTE_IMAGE_TYPE.HOME_SPOT_GUIDE_ITEMS;
        holder.imageUrl = item.getImageUrl();
        lazyLoadRemoteImage(position, holder);
        holder.image.setTag(position);
        
        // Each flag sets both states explicitly because a recycled row keeps whatever visibility
        // its previous item left.
        if(item.isAccessible()) {
            holder.accessibility.setVisibility(View.VISIBLE);
        } else {
            holder.accessibility.setVisibility(View.GONE);
        }
        if(item.isFavorited()) {
            holder.fav.setVisibility(View.VISIBLE);
        } else {
            holder.fav.setVisibility(View.GONE);
        }
        
        if(item.isAudio()) {
            holder.audio.setVisibility(View.VISIBLE);
        } else {
            holder.audio.setVisibility(View.GONE);
        }
        if(item.getLikesCount() > 0) {
            holder.likes.setVisibility(View.VISIBLE);
            holder.likes.setText(String.valueOf(item.getLikesCount()));
        } else {
            holder.likes.setVisibility(View.GONE);
        }
        
        holder.name.setBackgroundResource(R.drawable.city_home_title_gradient);
        
        return convertView;
    }
    
    static class ViewHolder extends RemoteImageListAdapter.ViewHolder {
        TextView name;
        ImageView accessibility;
        ImageView audio;
        ImageView fav;
        TextView likes;
        BadgeView badge;
    }
    
    public void updateOrAddSpots(List<Spot> spots) {
        updateOrAddItems(spots, true);
    }
    
    public void updateOrAddGuides(List<Guide> guides) {
        updateOrAddItems(guides, false);
    }
    
    /**
     * Spots and guides share one list, so a match needs both isTypeSpot and the id to agree, and a
     * spot and a guide with the same id stay as separate rows.
     */
    private <T extends BluespotEntity> void updateOrAddItems(List<T> items, boolean isTypeSpot) {
        boolean replaceMode = false;
        boolean listWasEmpty = list.isEmpty();
        
        CityHomeSpotGuideListItem newListItem = null;
        
        for (T dataObject : items) {
            replaceMode = false;
            if (isTypeSpot) {
                newListItem = new CityHomeSpotGuideListItem(context, bluespotContext, (Spot) dataObject);
            } else {
                newListItem = new CityHomeSpotGuideListItem(context, bluespotContext, (Guide) dataObject);
            }
            
            int i=0;
            // The list is only searched if it held entries when the call began. Such a search
            // covers all of list.size(), including items appended earlier in this call. Example:
            // with an empty list, spots with ids [3,3] are both appended; with a list holding spot
            // 5, a guide with id 5 is appended as a new row.
            if (!listWasEmpty) {
                for (i=0; i<list.size(); i++) {
                    CityHomeSpotGuideListItem item = list.get(i);
                    if (item.isTypeSpot() == isTypeSpot && newListItem.getId() == item.getId()) {
                        replaceMode = true;
                        break;
                    }
                }
            }
            if (replaceMode) {
                list.set(i, newListItem);
            } else {
                list.add(newListItem);
            }
        }
        
        // The notification is sent directly on the calling thread, with none of the UI-thread
        // posting that ArticleListAdapter.updateList does.
        notifyDataSetChanged();
    }
}
