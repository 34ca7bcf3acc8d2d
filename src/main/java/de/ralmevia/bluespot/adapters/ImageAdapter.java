/*
 * Supplies drawables to a gallery, showing one placeholder bitmap while no real image is present.
 * The showingPlaceHolderOnly flag ties the placeholder to addImages, removeImages and loadImages:
 * the first real images clear it, and an empty result puts it back. loadImages first reads the
 * data handler's cache on the calling thread and, when nothing could be read, repeats in the
 * background from the web, handing the finished list to the UI thread and updating the activity's
 * count indicator.
 */
package de.ralmevia.bluespot.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.guardian.android.ui.CountIndicatorView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.statics.RemoteImageMapper;
import de.ralmevia.bluespot.widgets.AspectRatioImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

	private static final String TAG = "bluespot.ImageAdapter";
	private List<Drawable> imageList;
	private Activity context;
	private BluespotContext bluespotContext;
	/**
	 * Decoded in loadPlaceHolder from the resource chosen for imageType; stays null if decoding
	 * ran out of memory.
	 */
	Bitmap placeholder;
	int defaultItemBackground;
	Constants.REMOTE_IMAGE_TYPE imageType;
	boolean showingPlaceHolderOnly; // in that case we will remove the
									// placeholder as soon as a real image has
									// arrived

	public ImageAdapter(Activity context, BluespotContext bluespotContext, Constants.REMOTE_IMAGE_TYPE type,
			List<Drawable> imageList) {
		this.context = context;
		this.bluespotContext = bluespotContext;
		this.imageType = type;

		// imageType is set above because it chooses the placeholder resource, and the placeholder
		// must exist before it is wrapped into the list below.
		loadPlaceHolder();

		if (imageList == null) {
			// nothing loaded yet -> display placeholder
			this.imageList = new ArrayList<Drawable>();
			showingPlaceHolderOnly = true;
			this.imageList.add(new BitmapDrawable(placeholder));
		} else {
			this.imageList = imageList;
		}
	}

	public ImageAdapter(Activity context, BluespotContext bluespotContext, Constants.REMOTE_IMAGE_TYPE type) {
		this.context = context;
		this.bluespotContext = bluespotContext;
		this.imageType = type;
		this.imageList = new ArrayList<Drawable>();

		loadPlaceHolder();
		showingPlaceHolderOnly = true;
		this.imageList.add(new BitmapDrawable(placeholder));

	}

	private void loadPlaceHolder() {
		try {
			placeholder = BitmapFactory.decodeResource(context.getResources(),
					RemoteImageMapper.getPlaceholderResId(imageType));
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError occured while loading placeholder. [message=" + e.getMessage() + "]");
		}
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public Drawable getItem(int i) {
		Drawable d;
		// An index outside the list yields a fresh placeholder drawable instead of throwing, e.g.
		// item 5 of a 3-image list.
		try {
			d = imageList.get(i);
		} catch (Exception e) {
			d = new BitmapDrawable(placeholder);
		}
		return d;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		Log.d(TAG, "ImageList Creating new view item " + (i + 1) + " of " + imageList.size());
		// A new view is built on every call; the passed view is not reused.
		ImageView imageView = new AspectRatioImageView(context);

		imageView.setImageDrawable(getItem(i));
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
				Gallery.LayoutParams.FILL_PARENT));
		imageView.setAdjustViewBounds(true);
		imageView.setBackgroundResource(defaultItemBackground);
		return imageView;
	}

	public void addImages(List<Drawable> newImages) {
		if (imageList == null) {
			imageList = new ArrayList<Drawable>(newImages.size());
		}

		// The placeholder is cleared only when at least one real image arrives; an empty newImages
		// keeps it.
		if (showingPlaceHolderOnly && newImages.size() > 0) {
			imageList.clear(); // remove placeholder
			showingPlaceHolderOnly = false;
		}

		imageList.addAll(newImages);

		notifyDataSetChanged();
	}

	public void removeImages() {
		imageList.clear();

		// Returns to the same one-placeholder state the constructors set up.
		showingPlaceHolderOnly = true;
		imageList.add(new BitmapDrawable(placeholder));
		notifyDataSetChanged();
	}

	public void loadImages(final List<String> imageUrlList, final boolean inBackground) {

		final DataHandler dataHandler = bluespotContext.getDataHandler();

		Runnable gatherImageStack = new Runnable() {

			@Override
			public void run() {
				// In the background the images are gathered in a copy of the list, which the UI
				// thread then shows, so the gallery never reads a list that is being changed.
				final List<Drawable> imageList = inBackground ? new ArrayList<Drawable>(ImageAdapter.this.imageList)
						: ImageAdapter.this.imageList;
				// With urls present the placeholder is dropped; with no urls, or a list already
				// holding images, the run returns before any UI update.
				if (showingPlaceHolderOnly && imageUrlList.size() > 0) {
					imageList.clear(); // remove placeholder
					showingPlaceHolderOnly = false;
				} else if (!imageList.isEmpty()) {
					// images have already been loaded
					return;
				}

				for (int i = 0; i < imageUrlList.size(); i++) {
					try {

						// Foreground runs read only the cache, background runs may fetch from the
						// web; a failed url is skipped, so 3 urls with 1 failure give 2 images.
						dataHandler.setOnlyCached(!inBackground);
						imageList.add(dataHandler.downloadImage(imageType, imageUrlList.get(i)));
					} catch (IOException e) {
						String logstring = "Image could not be loaded from ";

						logstring += inBackground ? "web" : "cache";
						logstring += ". Skipping.";

						Log.d(TAG, logstring);
					}

				}

				// An empty cache run restores the placeholder and starts one background retry; a
				// failed background run does not retry, so each call makes at most one retry.
				if (imageList.isEmpty()) {
					showingPlaceHolderOnly = true;
					imageList.add(new BitmapDrawable(placeholder));

					if (!inBackground) {
						Log.d(TAG, "ImageList could not be loaded from cache. Retrying from web.");

						loadImages(imageUrlList, true);
					} else
						Log.d(TAG, "ImageList could not be loaded from web. Sad face :-(");
				} else {
					String logstring = "Loaded " + imageList.size() + " images from ";
					logstring += inBackground ? "web" : "cache";
					Log.d(TAG, logstring);
				}

				bluespotContext.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The list built by the run becomes the adapter's list only here, on the
						// UI thread.
						ImageAdapter.this.imageList = imageList;

						Log.d(TAG, "ImageList notifying gallery that data has changed. Current image count: "
								+ imageList.size());
						notifyDataSetChanged();

						// The indicator is shown only for two or more images and is reset to the
						// first item each time.
						if (getCount() > 1) {
							try {

								((CountIndicatorView) context.findViewById(R.id.indicator))
										.setNumberOfItems(getCount());
								((CountIndicatorView) context.findViewById(R.id.indicator)).setNumberSelected(0);
								context.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
							} catch (NullPointerException e) {
								// if the current activity has no indicator view,
								// we obviously
								// don't need an indicator in the first place
							}
						}
					}
				});

			}
		};

		// Background runs go through runInBackground; cache-only runs finish before loadImages
		// returns.
		if (inBackground)
			bluespotContext.runInBackground(gatherImageStack);
		else
			gatherImageStack.run();
	}

}
