/*
 * Shows a list of articles whose rows get a title, an optional description, a cover image loaded
 * through RemoteImageListAdapter's lazyLoadRemoteImage, and favourite and like markers. The
 * adapter keeps its own List of articles, and getCount, getItem and getItemId all read that list.
 * updateList merges new articles into it by id, replacing matches in place and appending the rest.
 * It can then drop every article that PersistentStorageHandler does not report as faved, and
 * finally it notifies on the UI thread.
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
import de.ralmevia.bluespot.data.PersistentStorageHandler;
import de.ralmevia.bluespot.entities.Article;

import java.util.ArrayList;
import java.util.List;

public class ArticleListAdapter extends RemoteImageListAdapter {
	
	private static final String TAG = ArticleListAdapter.class.getName();
	
	private final LayoutInflater mInflater;
	private final Context context;
	private final BluespotContext bluespotContext;
	
	/**
	 * The constructor replaces this with the articles argument, so the caller's list object is the
	 * one that updateList later changes.
	 */
	private List<Article> list = new ArrayList<Article>();
	
	public ArticleListAdapter(Context context, BluespotContext bluespotContext, List<Article> articles) {
		super(bluespotContext);
		this.context = context;
		this.bluespotContext = bluespotContext;
		mInflater = LayoutInflater.from(context);
		list = articles;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Article getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids move when a rebuild removes entries.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Article article = getItem(position);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.include_article_list_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.article_title);
			holder.description = (TextView) convertView.findViewById(R.id.article_description);
			holder.image = (ImageView) convertView.findViewById(R.id.article_image);
			holder.fav = (ImageView) convertView.findViewById(R.id.article_tag_fav);
			holder.likes = (TextView) convertView.findViewById(R.id.article_tag_like);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.title.setText(article.title);
		holder.title.setTypeface(bluespotContext.getDefaultTypeface());
		// A null or empty description hides the view; the else branch makes it visible again
		// because a recycled row may have been hidden before.
		if (article.description == null || article.description.isEmpty()) {
			holder.description.setVisibility(View.GONE);
		} else {
			holder.description.setText(article.description);
			holder.description.setTypeface(bluespotContext.getDefaultTypeface());
			holder.description.setVisibility(View.VISIBLE);
		}
		// Online rows join the article's onlineBaseUrl and imageUrl with no separator added;
		// offline rows ask the data handler for a cover image path keyed by the selected city id
		// and the article id.
		if (bluespotContext.isOnline()) {
			holder.imageUrl = article.onlineBaseUrl + article.imageUrl;
		} else {
			holder.imageUrl = bluespotContext.getDataHandler()
					.getCoverImageUrlForArticle(bluespotContext.getSelectedCity().id, article.id);
		}
		Log.d(TAG, "Article image url is " + holder.imageUrl);
		holder.position = position;
		holder.id = article.id;
		
		lazyLoadRemoteImage(position, holder);
		
		//Set fav and like
		if (holder.fav != null) {
			if(PersistentStorageHandler.isFaved(context, bluespotContext, article, article.id)) {
				holder.fav.setVisibility(View.VISIBLE);
			} else {
				holder.fav.setVisibility(View.GONE);
			}
		}
		
		// Both marker views are null-checked because findViewById returns null when the inflated
		// layout has no such view; a likes count of zero or below hides the counter.
		if(holder.likes != null) {
			if (article.likesCount > 0) {
				holder.likes.setVisibility(View.VISIBLE);
				holder.likes.setText(String.valueOf(article.likesCount));
			} else {
				holder.likes.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	public void updateList(List<Article> articleList) {
		updateList(articleList, false);
	}
	
	public void updateList(final List<Article> articleList, final boolean rebuildList) {
		// When postedToUiThread returns true the method stops here, and the lambda it was handed
		// repeats this same call with the same arguments.
		if (postedToUiThread(() -> updateList(articleList, rebuildList))) {
			return;
		}
		boolean replaceMode = false;
		boolean listWasEmpty = list.isEmpty();
		
		// Only the first size entries, the ones present before this call, are searched, so an id
		// that appears twice in articleList and was not already held is appended twice.
		int size = list.size();
		for (Article article : articleList) {
			replaceMode = false;
			int i=0;
			if (!listWasEmpty) {
				for (i=0; i<size; i++) {
					Article currentArticle = list.get(i);
					if (article.id == currentArticle.id) {
						Log.d(TAG, "Found a matching article in the list. Will update it.");
						replaceMode = true;
						break;
					}
				}
			}
			// After a break, i still holds the matching index. Example: list ids [4,7] and
			// articleList ids [7,9] replace slot 1 and append 9, giving [4,7,9].
			if (replaceMode) {
				Log.d(TAG, "Replacing guide at position #" + i + " with updated version.");
				list.set(i, article);
			} else {
				Log.d(TAG, "Adding new guide to list.");
				list.add(article);
			}
		}
		
		// Keep only the faved articles
		if (rebuildList) {
			List<Article> rebuilt = new ArrayList<Article>(list.size());
			for (int i=0; i<list.size(); i++) {
				Article article = list.get(i);
				if (PersistentStorageHandler.isFaved(context, bluespotContext, article, article.id)) {
					rebuilt.add(article);
				}
			}
			// The filter builds a new list and swaps the reference, so the caller's original list
			// no longer follows changes after a rebuild.
			list = rebuilt;
		}
		
		// This runs on the UI thread, so the notification is sent at once.
		bluespotContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
		
	}
	
	/**
	 * Extends the base holder, which supplies the image, imageUrl, position and id fields used in
	 * getView.
	 */
	static class ViewHolder extends RemoteImageListAdapter.ViewHolder {
		TextView title;
		TextView description;
		ImageView fav;
		TextView likes;
	}

}
