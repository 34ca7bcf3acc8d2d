/*
 * Loads a list row's remote image in two stages. First it does a cache-only lookup through the
 * shared DataHandler, on the caller's thread. On a miss it starts an AsyncTask that downloads from
 * the web and applies the result only if the row's ViewHolder still carries the same position.
 * Subclasses fill a ViewHolder in getView and then call lazyLoadRemoteImage or
 * lazyLoadRemoteBackground. The count, item and view methods here throw, so subclasses must
 * override all four. The DataHandler's only-cached flag is set to true before each cache lookup
 * and to false before each web download.
 */
package de.ralmevia.bluespot.adapters;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.statics.Constants;
import de.ralmevia.bluespot.statics.RemoteImageMapper;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RemoteImageListAdapter extends BaseAdapter {

	private static final String TAG = RemoteImageListAdapter.class.getName();

	private final BluespotContext bluespotContext;

	private Bitmap placeholderBitmap;

	public RemoteImageListAdapter(BluespotContext bluespotContext) {
		this.bluespotContext = bluespotContext;
	}

	/**
	 * The list view reads an adapter's list on the UI thread: off it, the update is posted there
	 * and true is returned; on it, false, and the caller changes the list itself.
	 */
	protected boolean postedToUiThread(Runnable update) {
		// Looper.myLooper() is null on a thread without a looper, which also counts as off the UI
		// thread here.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return false;
		}
		bluespotContext.runOnUiThread(update);
		return true;
	}

	/**
	 * Callers set holder.position, imageUrl and type before calling, because the finished task
	 * compares holder.position with this position argument. A cache hit is shown at once and ends
	 * the call. Otherwise a type placeholder may be shown and a download starts.
	 */
	protected void lazyLoadRemoteImage(final int position,
			final ViewHolder holder) {

		try {
			DataHandler dataHandler = bluespotContext.getDataHandler();
			// With only-cached set, downloadImage reads the cache alone; the FileNotFoundException
			// branch below is the cache-miss path.
			dataHandler.setOnlyCached(true);
			Drawable resultImage = dataHandler.downloadImage(holder.type,
					holder.imageUrl);
			if (resultImage != null) {
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageDrawable(resultImage);
				// Returning here skips both the placeholder and the web download.
				return;
			}
		} catch (FileNotFoundException e) {
			Log.d(TAG, "Image is not cached. Loading it from web.");
		} catch (IOException e) {
			Log.e(TAG, "Could not get image from cache", e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Ran out of memory", e);
		}

		// With a null type no placeholder is set, so the image keeps whatever the caller showed
		// before.
		if (holder.type != null) {
			try {
				holder.image.setImageResource(RemoteImageMapper
						.getPlaceholderResId(holder.type));
			} catch (Exception ex) {
				Log.e(TAG, "Could not get placeholder for remote image.", ex);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Ran out of memory", e);
			}
		}

		// Each call starts its own task, so a recycled row can have several running; the position
		// check in onPostExecute drops the stale ones.
		new AsyncTask<ViewHolder, Void, Drawable>() {

			private ViewHolder viewHolder;

			@Override
			protected Drawable doInBackground(ViewHolder... params) {
				Drawable resultImage = null;
				// The holder is kept in a field so that onPostExecute, on the UI thread, can reach
				// the same object.
				viewHolder = params[0];

				if (viewHolder.imageUrl == null) {
					Log.d(TAG,
							"No image set for item #" + viewHolder.id);
				} else {
					if (viewHolder.type == null) {
						Log.d(TAG,
								"No image type set for item #"
										+ viewHolder.id
										+ ". Trying to download it directly.");
					}

					// Download image
					bluespotContext.getDataHandler().setOnlyCached(false);
					try {
						// With a null type the URL alone is passed to downloadImage.
						resultImage = bluespotContext.getDataHandler()
								.downloadImage(viewHolder.type,
										viewHolder.imageUrl);
					} catch (IOException e) {
						Log.e(TAG, "Failed to download image for news item #"
								+ viewHolder.id, e);
					} catch (OutOfMemoryError e) {
						Log.e(TAG, "Ran out of memory", e);
					}
				}
				return resultImage;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				super.onPostExecute(result);
				// A null result covers a missing URL, a failed download and out-of-memory alike.
				// In each case the image is hidden if the row still shows this position; a later
				// load from the web or the cache makes it visible again.
				if (result == null) {
					// Image download failed
					Log.e(TAG, "Image for item #" + viewHolder.id
							+ " at position #" + position
							+ " could not be loaded.");
					if (viewHolder.position == position) {
						viewHolder.image.setVisibility(View.GONE);
					}
				} else {
					// Success!
					Log.d(TAG, "Download complete for image of item #"
							+ viewHolder.id + " at position #" + position);

					// Check if the view is still used for the same news
					// entry. If yes, apply image change. If no,
					// discard image change.
					if (viewHolder.position == position) {
						// Example: a row bound at position 3 is recycled for position 10 before
						// its download ends; viewHolder.position is now 10, the task's position is
						// 3, and the drawable is discarded.
						try {
							viewHolder.image.setVisibility(View.VISIBLE);
							viewHolder.image.setImageDrawable(result);
						} catch (OutOfMemoryError e) {
							Log.e(TAG, "Ran out of memory", e);
						}
					}
				}
			}
		}.execute(holder);

	}

	/**
	 * Works like lazyLoadRemoteImage, but the drawable becomes the background of holder.view. The
	 * type placeholder still goes to holder.image, not the background.
	 */
	@TargetApi(16)
	protected void lazyLoadRemoteBackground(final int position,
			final ViewHolder holder) {

		try {
			DataHandler dataHandler = bluespotContext.getDataHandler();
			dataHandler.setOnlyCached(true);
			Drawable resultImage = dataHandler.downloadImage(holder.type,
					holder.imageUrl);
			if (resultImage != null) {
				holder.view.setBackgroundDrawable(resultImage);
				return;
			}
		} catch (FileNotFoundException e) {
			Log.d(TAG, "Image is not cached. Loading it from web.");
		} catch (IOException e) {
			Log.e(TAG, "Could not get image from cache", e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Ran out of memory", e);
		}

		if (holder.type != null) {
			try {
				holder.image.setImageResource(RemoteImageMapper
						.getPlaceholderResId(holder.type));
			} catch (Exception ex) {
				Log.e(TAG, "Could not get placeholder for remote image.", ex);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Ran out of memory", e);
			}
		}

		new AsyncTask<ViewHolder, Void, Drawable>() {

			private ViewHolder viewHolder;

			@Override
			protected Drawable doInBackground(ViewHolder... params) {
				Drawable resultImage = null;
				viewHolder = params[0];

				Log.d(TAG, "Image url: " + viewHolder.imageUrl);

				if (viewHolder.imageUrl == null) {
					Log.d(TAG,
							"No image set for item #" + viewHolder.id);
				} else {
					if (viewHolder.type == null) {
						Log.d(TAG,
								"No image type set for item #"
										+ viewHolder.id
										+ ". Trying to download it directly.");
					}

					// Download image
					bluespotContext.getDataHandler().setOnlyCached(false);
					try {
						resultImage = bluespotContext.getDataHandler()
								.downloadImage(viewHolder.type,
										viewHolder.imageUrl);
					} catch (IOException e) {
						Log.e(TAG, "Failed to download image for news item #"
								+ viewHolder.id, e);
					} catch (OutOfMemoryError e) {
						Log.e(TAG, "Ran out of memory", e);
					}
				}
				return resultImage;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				super.onPostExecute(result);
				// Unlike the image variant, a failed load leaves the view unchanged rather than
				// hiding anything.
				if (result == null) {
					// Image download failed
					Log.e(TAG, "Image for item #" + viewHolder.id
							+ " at position #" + position
							+ " could not be loaded.");
				} else {
					// Success!
					Log.d(TAG, "Download complete for image of item #"
							+ viewHolder.id + " at position #" + position);

					// Check if the view is still used for the same news
					// entry. If yes, apply image change. If no,
					// discard image change.
					if (viewHolder.position == position) {
						try {
							viewHolder.view.setBackgroundDrawable(result);
						} catch (OutOfMemoryError e) {
							Log.e(TAG, "OutOfMemoryError occurred. Too bad.");
						}
					}
				}
			}
		}.execute(holder);

	}

	/**
	 * Lets subclasses reach the context passed to the constructor.
	 */
	protected BluespotContext getBluespotContext() {
		return bluespotContext;
	}

	@Override
	public int getCount() {
		// Throwing here makes a subclass that misses an override fail on first use instead of
		// showing an empty list.
		throw new RuntimeException("Not implemented in BaseClass");
	}

	@Override
	public Object getItem(int position) {
		throw new RuntimeException("Not implemented in BaseClass");
	}

	@Override
	public long getItemId(int position) {
		throw new RuntimeException("Not implemented in BaseClass");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		throw new RuntimeException("Not implemented in BaseClass");
	}

	/**
	 * Per-row state stored as the row view's tag. Because rows are recycled, position is rewritten
	 * on every bind and is the value the background tasks check. The fields are package-private,
	 * so subclasses in this package set them directly.
	 */
	public static class ViewHolder {

		public int getPosition() {
			return position;
		}

		int position;

		public ImageView getImage() {
			return image;
		}

		ImageView image;

		long id;

		String imageUrl;

		Constants.REMOTE_IMAGE_TYPE type;

		View view;

	}
}
