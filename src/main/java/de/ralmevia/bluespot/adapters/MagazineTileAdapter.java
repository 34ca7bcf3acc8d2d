/*
 * Feeds a vertical grid with magazine tiles, turning each tile's position and span into a grid
 * config and building a tile view whose size comes from the cell size the grid sets. The first
 * tile is drawn as the cover with the city name and magazine topic; the others show their
 * article's title and description and take a type from image presence and size. Tile images come
 * from the cache at once or, on a cache miss, from a background download applied through a weak
 * reference if the view still exists.
 */
package de.ralmevia.bluespot.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.context.BluespotContext;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.Article;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.entities.MagazineTile;
import de.ralmevia.bluespot.layout.VerticalGridView;
import de.ralmevia.bluespot.widgets.MagazineTileView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for magazine tiles; tile configs are built from the tile list in the constructor
 * and again in setTiles.
 */
public class MagazineTileAdapter extends VerticalGridView.VerticalGridAdapter {

	private static final String TAG = "bluespot.MagazineTileAdapter";

	private final Context context;
	private final BluespotContext bluespotContext;
	private List<MagazineTile> list = new ArrayList<MagazineTile>();
	/**
	 * Set by the grid through setCellSize; getView multiplies it by each tile's spans, so a cell
	 * size of 0 gives 0-pixel tiles.
	 */
	private int cellSize;
	/**
	 * Kept index for index with list; getView and getTileConfig read it by position.
	 */
	private final List<VerticalGridView.TileConfig> tileConfigs = new ArrayList<VerticalGridView.TileConfig>();

	private final Magazine magazine;
	/**
	 * Screen width in pixels, read once in the constructor; a tile exactly this wide counts as
	 * full width.
	 */
	private final int screenWidth;

	public MagazineTileAdapter(Context context, BluespotContext bluespotContext, List<MagazineTile> list,
			Magazine magazine) {
		this.context = context;
		this.bluespotContext = bluespotContext;
		this.list = list;
		this.magazine = magazine;

		// Configs are captured here; setTiles builds them again for its list.
		for (MagazineTile tile : list) {
			Log.d(TAG, "tile = (x=" + tile.x + " y=" + tile.y + " spanX=" + tile.spanX + " spanY=" + tile.spanY + ")");
			tileConfigs.add(tileConfig(tile));
		}

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
	}

	@Override
	public void setCellSize(int cellSize) {
		this.cellSize = cellSize;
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

		final MagazineTile item = (MagazineTile) getItem(position);
		final MagazineTileView tileView;
		final Article article = magazine.getArticleById(item.associatedArticleId);

		// E.g. cellSize 180 with spanX 2 and spanY 3 gives a 360 by 540 tile.
		final int tileWidth = cellSize * tileConfigs.get(position).spanX;
		int tileHeight = cellSize * tileConfigs.get(position).spanY;
		MagazineTileView.TileType tileType = MagazineTileView.TileType.Small;

		// determine the tile type
		if (position == 0) {
			// tile 0 is always the cover tile
			tileType = MagazineTileView.TileType.Cover;
		} else if (item.imagePath == null) {
			// The cover check comes first, so tile 0 is Cover even without an image path.
			tileType = MagazineTileView.TileType.NoImage;
		} else if (tileWidth == screenWidth && tileHeight >= screenWidth) {
			// Big needs full width and at least square height: on a 1080-pixel screen 1080 by 1080
			// is Big, 1080 by 720 stays Small.
			tileType = MagazineTileView.TileType.Big;
		}

		// A new view is made for every call; finished views are released through recycleView.
		tileView = new MagazineTileView(context, tileType, screenWidth);

		// Without a matching article, title and description stay unset, the cover included.
		if (article != null) {
			if (tileType == MagazineTileView.TileType.Cover) {
				tileView.setTitle(context.getResources().getString(R.string.tabbar_icon_magazine) + " "
						+ bluespotContext.getSelectedCity().name);
				tileView.setDescription(this.magazine.topic);
			} else {
				tileView.setTitle(article.title);
				// An empty description is passed on as null.
				tileView.setDescription(article.description != null ? article.description.isEmpty() ? null
						: article.description : article.description);
			}
		}

		tileView.setHighlightColor(Color.parseColor(magazine.highlightColor));

		if (item.imagePath != null) {
			String imageUrlPath = item.imagePath;
			// The image path is prefixed with assetsBaseUrl only when one is given.
			if (magazine.assetsBaseUrl != null) {
				imageUrlPath = magazine.assetsBaseUrl + item.imagePath;
			}
			final String imageUrl = imageUrlPath;

			final DataHandler dataHandler = bluespotContext.getDataHandler();
			// Held weakly so a pending download does not keep a discarded tile view alive; the UI
			// step skips the update once the view is collected.
			final WeakReference<MagazineTileView> weakTileView = new WeakReference<MagazineTileView>(tileView);

			try {
				// The cache is read synchronously first; only an IOException starts the background
				// fetch, while a null result leaves the tile without an image.
				dataHandler.setOnlyCached(true);
				final Drawable image = dataHandler.downloadImage(imageUrl, tileWidth);
				if (image != null) {
					tileView.setImageDrawable(image);
				}
			} catch (IOException e) {
				Runnable loadImage = new Runnable() {

					@Override
					public void run() {
						try {
							// The same shared handler is switched to allow network reads for this
							// background fetch.
							dataHandler.setOnlyCached(false);
							final Drawable image = dataHandler.downloadImage(imageUrl, tileWidth);

							if (image != null) {
								bluespotContext.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										MagazineTileView imageView = weakTileView.get();
										if (imageView != null) {
											imageView.setImageDrawable(image);
										} else {
											Log.i(TAG, "ImageView has already gone");
										}

									}
								});
							}
						} catch (IOException e1) {
							Log.e(TAG, "Failed to download image " + imageUrl);
						}

					}
				};

				bluespotContext.runInBackground(loadImage);
			}
		}

		return tileView;
	}

	@Override
	public void recycleView(View view) {
		// Only MagazineTileView instances are recycled; other views are ignored.
		if (view instanceof MagazineTileView) {
			MagazineTileView tileView = (MagazineTileView) view;
			tileView.recycle();
		}

	}

	public List<MagazineTile> getTiles() {
		return list;
	}

	/**
	 * Rebuilds the configs so they keep matching the new list by position; the grid is not
	 * notified here.
	 */
	public void setTiles(List<MagazineTile> list) {
		this.list = list;
		tileConfigs.clear();
		for (MagazineTile tile : list) {
			tileConfigs.add(tileConfig(tile));
		}
	}

	/**
	 * Copies the four layout fields without checking them.
	 */
	private static VerticalGridView.TileConfig tileConfig(MagazineTile tile) {
		VerticalGridView.TileConfig tileConfig = new VerticalGridView.TileConfig();
		tileConfig.x = tile.x;
		tileConfig.y = tile.y;
		tileConfig.spanX = tile.spanX;
		tileConfig.spanY = tile.spanY;
		return tileConfig;
	}

	@Override
	public VerticalGridView.TileConfig getTileConfig(int pos) {
		return tileConfigs.get(pos);
	}
}
