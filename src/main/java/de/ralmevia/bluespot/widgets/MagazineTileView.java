/*
 * Stacks a text block over an image, and both children fill the whole tile on each layout pass.
 * The tile type and screen width are passed only to the text block. Title, description and
 * highlight colour are forwarded to that block. recycle() frees the image's bitmap and clears the
 * view, so the tile needs a new drawable before it can show an image again.
 */
package de.ralmevia.bluespot.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A View that displays a image and some text information on top of this image.
 * 
 * 
 */
@SuppressLint({ "NewApi", "ViewConstructor" })
public class MagazineTileView extends ViewGroup {
	public static enum TileType { Cover, Small, Big, NoImage }
	private final ImageView mImageView;
	private final TextBlockView mTextView;

	public MagazineTileView( Context context, TileType type, int screenWidth ) {
		super( context );
		
		setPadding(3, 3, 3, 3);

		mImageView = new ImageView(context);
		addView(mImageView);
		
		mTextView = new TextBlockView(context, type, screenWidth);
		addView(mTextView);
	}

	public void setImageDrawable( Drawable d ) {
		mImageView.setImageDrawable(d);
	}
	
	public void recycle(){
		Drawable d = mImageView.getDrawable();
		// Only bitmap-backed drawables are recycled; any other drawable is simply detached.
		if( d instanceof BitmapDrawable ){
			BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if( bitmap != null ){
				bitmap.recycle();
			}
		}
		
		// Detaching after recycling keeps the view from drawing a recycled bitmap.
		mImageView.setImageDrawable(null);
	}
	
	@Override
	public void setPressed(boolean pressed) {
		// scale the tile down slightly while pressed
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ){
			if (pressed) {
				// Shrinks to 85% over 200 ms while pressed, and returns to full size on release.
				this.animate().scaleX(0.85f).scaleY(0.85f).setDuration(200);
			} else {
				this.animate().scaleX(1f).scaleY(1f).setDuration(200);
			}
		}
		super.setPressed(pressed);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children get the tile's own size, e.g. bounds (10, 20, 210, 170) give each child 0..200
		// by 0..150, and the padding set in the constructor is not applied.
		mImageView.layout(0, 0, r - l, b - t);
		mTextView.layout(0, 0, r - l, b - t);
	}

	public void setTitle(String title) {
		mTextView.setTitle(title);
	}

	public void setDescription(String description) {
		mTextView.setDescription(description);
	}

	public void setHighlightColor(int highlightColor) {
		mTextView.setHighlightColor(highlightColor);
	}
}
