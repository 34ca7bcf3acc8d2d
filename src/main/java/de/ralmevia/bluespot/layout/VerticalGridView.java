/*
 * Shows adapter tiles in a vertically scrolling grid, creating a tile view only when its cell
 * rectangle comes near the visible area and removing and recycling it when it leaves. The scroll
 * view holds a RelativeLayout with a VerticalGridLayout and an issue button. updateViews, run on
 * each size or scroll change, compares each tile's rectangle from VerticalGridLayout.rectForTile
 * with the viewport and keeps the attached views in visibleViews by adapter position. Row and
 * column counts are passed on by setCellCount so this view and its grid layout compute the same
 * rectangles.
 */
package de.ralmevia.bluespot.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.ralmevia.bluespot.R;

public class VerticalGridView extends ScrollView {

	private int rowCount;
	private int columnCount;

	private final Rect visibleRect = new Rect();
	private final Rect tileRect = new Rect();

	private RelativeLayout layout;
	private ImageButton issueButton;
	private VerticalGridLayout gridLayout;
	/**
	 * Maps adapter position to the tile view currently attached; a missing entry means the tile is
	 * not shown.
	 */
	private SparseArray<View> visibleViews;

	private VerticalGridAdapter adapter;
	private OnTileClickListener listener = null;
	private OnIssueListClickListener issueListener = null;

	public VerticalGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public VerticalGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VerticalGridView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		visibleViews = new SparseArray<View>();

		rowCount = 0;
		columnCount = 0;

		gridLayout = new VerticalGridLayout(context);

		issueButton = new ImageButton(context);
		issueButton.setBackgroundResource(R.drawable.button_magazine_index);

		layout = new RelativeLayout(context);
		layout.addView(gridLayout);
		layout.addView(issueButton);
		addView(layout);
	}

	public void setIssueListClickListener(
			OnIssueListClickListener issueListener) {
		this.issueListener = issueListener;

		// The handler reads issueListener when clicked, so it uses whichever listener was set
		// last.
		issueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VerticalGridView.this.issueListener.onIssueListClick();
			}
		});
	}

	public void setOnTileClickListener(OnTileClickListener listener) {
		this.listener = listener;
	}

	public void setCellCount(int rowCount, int columnCount) {
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		gridLayout.setCellCount(rowCount, columnCount);
		// The adapter gets the cell size in pixels; before the view has been sized getWidth is 0
		// and so is the cell size, which onSizeChanged later sends again.
		if (adapter != null && columnCount != 0)
			adapter.setCellSize(getWidth() / columnCount);
	}

	public void setAdapter(VerticalGridAdapter adapter) {
		this.adapter = adapter;
		// Removing all tiles drops the old adapter's views; the new adapter's tiles are added by
		// the next updateViews run after a size or scroll change.
		gridLayout.removeAllViews();
		visibleViews.clear();
		if (adapter != null && columnCount != 0)
			adapter.setCellSize(getWidth() / columnCount);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (adapter != null && columnCount != 0)
			adapter.setCellSize(getWidth() / columnCount);
		updateViews(getScrollY());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		updateViews(t);
	}

	private void updateViews(int yScroll) {
		if (adapter != null) {
			final int widgetWidth = getWidth();
			final int widgetHeight = getHeight();

			// visible area extended by a quarter of the height above and below
			visibleRect.left = 0;
			visibleRect.right = widgetWidth;
			// With height 800 and scroll 1000 the tested band runs from 800 to 2000, so tiles
			// within a quarter screen above or below are built ahead of time.
			visibleRect.top = yScroll - widgetHeight / 4;
			visibleRect.bottom = yScroll + widgetHeight + widgetHeight / 4;

			for (int i = 0; i < adapter.getCount(); i++) {
				TileConfig tileConfig = adapter.getTileConfig(i);

				VerticalGridLayout.rectForTile(tileConfig, rowCount,
						columnCount, widgetWidth, tileRect);

				boolean atleastPartlyVisible = Rect.intersects(visibleRect,
						tileRect);

				View tileView = visibleViews.get(i);
				if (tileView == null && atleastPartlyVisible) {
					// getView always gets null as convertView; views that leave the band are
					// handed to recycleView instead.
					tileView = adapter.getView(i, null, gridLayout);
					if (tileView != null) {
						gridLayout.addView(tileView, tileConfig);
						visibleViews.put(i, tileView);
						// The position is copied into a final local so the click handler reports
						// the tile it was made for.
						final int index = i;
						tileView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (listener != null)
									listener.onTileClick(index);
							}
						});
					}
				} else if (tileView != null && !atleastPartlyVisible) {
					gridLayout.removeView(tileView);
					adapter.recycleView(tileView);
					visibleViews.remove(i);
				}
			}
		}
	}

	public static abstract class VerticalGridAdapter extends BaseAdapter {

		public abstract TileConfig getTileConfig(int position);

		public abstract void setCellSize(int cellSize);

		public abstract void recycleView(View tileView);
	}

	public static class TileConfig {
		public int x;
		public int y;
		public int spanX;
		public int spanY;
	}

	public interface OnTileClickListener {
		public void onTileClick(int position);
	}

	public interface OnIssueListClickListener {
		public void onIssueListClick();
	}

}
