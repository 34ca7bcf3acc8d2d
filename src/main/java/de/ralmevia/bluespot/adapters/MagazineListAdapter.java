/*
 * Binds magazines to list rows that show a header with the selected city's name, the topic on a
 * band tinted with the magazine's highlight colour, the issue number and a cover image loaded
 * through lazyLoadRemoteImage. Rows reuse a ViewHolder kept in the view's tag. setMagazines only
 * swaps the backing list and calls no notifyDataSetChanged.
 */
package de.ralmevia.bluespot.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.entities.Magazine;

import java.util.ArrayList;
import java.util.List;

public class MagazineListAdapter extends RemoteImageListAdapter {

	private List<Magazine> list = new ArrayList<Magazine>();
	private LayoutInflater mInflater;

	public static class ViewHolder extends RemoteImageListAdapter.ViewHolder {
		public long id;
		public TextView header;
		public TextView title;
		public TextView issue;
		public View titleLayout;
		public String name;
	}

	public MagazineListAdapter(Context context, BluespotContext bluespotContext, List<Magazine> list) {
		super(bluespotContext);
		// The given list is kept, not copied, and must not be null since getCount reads its size.
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Magazine item = (Magazine) getItem(position);
		MagazineListAdapter.ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.include_magazine_list_item, null);

			holder = new ViewHolder();
			holder.header = (TextView) convertView.findViewById(R.id.magazineHeaderTextView);
			holder.title = (TextView) convertView.findViewById(R.id.magazineTitleTextView);
			holder.issue = (TextView) convertView.findViewById(R.id.magazineIssueTextView);
			holder.titleLayout = convertView.findViewById(R.id.magazineTitleLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The cover view is looked up on every bind rather than being cached with the other views.
		holder.image = (ImageView) convertView.findViewById(R.id.magazine_cover_image);
		// The cover url is base plus path: base "assets/" and path "c.jpg" give "assets/c.jpg";
		// with no base the path is used as is.
		if (item.assetsBaseUrl != null) {
			holder.imageUrl = item.assetsBaseUrl + item.coverImagePath;
		} else {
			holder.imageUrl = item.coverImagePath;
		}

		Log.d("MagazineListAdapter", "Image url: " + holder.imageUrl);
		holder.position = position;
		holder.id = item.id;
		// Unlike the guide list, no image type is passed to lazyLoadRemoteImage.
		holder.type = null;

		holder.header.setText(mInflater.getContext().getText(R.string.tabbar_icon_magazine) + " "
				+ getBluespotContext().getSelectedCity().name);

		
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
		// highlightColor must be a colour string such as "#RRGGBB".
		holder.titleLayout.setBackgroundColor(Color.parseColor(item.highlightColor));
		holder.title.setText(item.topic);
		holder.issue.setText(item.issueNumber);

		// obtain the cover image lazily
		lazyLoadRemoteImage(position, holder);
	
		return convertView;
	}

	public List<Magazine> getMagazines() {
		return list;
	}

	public void setMagazines(List<Magazine> list) {
		this.list = list;
	}

}
