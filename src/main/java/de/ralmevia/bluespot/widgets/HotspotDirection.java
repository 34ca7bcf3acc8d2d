/*
 * Draws its image rotated about the view's centre by the angle set through setDirection(), which
 * triggers a redraw.
 */
package de.ralmevia.bluespot.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HotspotDirection extends ImageView {

	private int mDirection = 0;

	public HotspotDirection(Context context) {
		super(context);
	}

	public HotspotDirection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HotspotDirection(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// rotate the image around its center by the current direction
		int height = getHeight();
	    int width = getWidth();

	    // The angle is in degrees, clockwise. For example, on an 80x60 view the pivot is at (40,
	    // 30).
	    canvas.rotate(mDirection, width/2, height/2);
	    
	    super.onDraw(canvas);
	}

	public void setDirection(int direction) {
		mDirection = direction;
		invalidate();
	}

}
