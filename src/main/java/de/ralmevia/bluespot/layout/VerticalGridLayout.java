/*
 * Lays out tile views on a grid of square cells whose size is the layout width divided by the
 * column count, using the TileConfig each child carries as its tag. Measuring and layout share
 * rectForTile, so a tile's measured size matches the rectangle it is placed in. Children without a
 * tag, or that are GONE, are skipped in both passes.
 */
package de.ralmevia.bluespot.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class VerticalGridLayout extends ViewGroup {

	private static final String TAG = VerticalGridLayout.class.getSimpleName();

	private final Rect childRect = new Rect();

	private int columnCount = 0;
	private int rowCount = 0;

	/**
	 * Constructor
	 */
	public VerticalGridLayout(Context context) {
		super(context);
	}

	public void setCellCount(int rowCount, int columnCount) {
		this.rowCount = rowCount;
		this.columnCount = columnCount;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);

		int cellSize = width;
		if (columnCount > 0) {
			cellSize = width / columnCount;
		}

		// The height is always rowCount cells, whatever the height spec asks for; with rowCount 0
		// the layout measures 0 high.
		int height = rowCount * cellSize;

		// Each tile is measured at the size it is laid out with, so a tile that holds views can
		// measure them.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			VerticalGridView.TileConfig tileConfig = (VerticalGridView.TileConfig) child.getTag();
			if (tileConfig != null && child.getVisibility() != View.GONE) {
				rectForTile(tileConfig, rowCount, columnCount, width, childRect);
				child.measure(MeasureSpec.makeMeasureSpec(childRect.width(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(childRect.height(), MeasureSpec.EXACTLY));
			}
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		Log.d(TAG, "onLayout()");

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			VerticalGridView.TileConfig tileConfig = (VerticalGridView.TileConfig) child.getTag();
			if (tileConfig != null && child.getVisibility() != View.GONE) {
				rectForTile(tileConfig, rowCount, columnCount, (r - l),
						childRect);
				child.layout(childRect.left, childRect.top, childRect.right,
						childRect.bottom);
			}
		}
	}

	/**
	 * Integer division drops the remainder, so with width 1080 and 3 columns a cell is 360, and a
	 * tile at x 1, y 2 spanning 2 by 1 gets left 360, right 1080, top 720, bottom 1080. With zero
	 * columns a cell is the full width.
	 */
	public static void rectForTile(VerticalGridView.TileConfig tile, int rowCount,
			int columnCount, int width, Rect childRect) {

		int cellSize = width;
		if (columnCount > 0) {
			cellSize = width / columnCount;
		}

		int childWidth = tile.spanX * cellSize;
		int childHeight = tile.spanY * cellSize;

		childRect.left = (tile.x * cellSize);
		childRect.right = childRect.left + childWidth;
		childRect.top = (tile.y * cellSize);
		childRect.bottom = childRect.top + childHeight;
	}

	/**
	 * The config is stored as the view's tag, which is how both the measure and layout passes find
	 * it.
	 */
	public void addView(View tileView, VerticalGridView.TileConfig tileConfig) {
		tileView.setTag(tileConfig);
		addView(tileView);
	}
}
