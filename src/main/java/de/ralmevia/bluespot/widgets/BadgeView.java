/*
 * Shows an image with an optional single-line bold label drawn over it, inside a RelativeLayout.
 * The attribute constructor reads isSmallVersion and isShowLabel before setup() runs, because
 * setup() uses both to decide whether the label is added and whether its text size is 10 or 12.
 * The label is skewed by correctTextPosition() once, at setup. setText() shows the label only for
 * non-empty text, and setImageDrawable() shows or hides the whole badge depending on whether an
 * image is given.
 */
package de.ralmevia.bluespot.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;
import de.ralmevia.bluespot.R;

/**
 * A View that displays some text on top of an image.
 * 
 */
public class BadgeView extends RelativeLayout {
	private static final String TAG = BadgeView.class.getName();

	private TextView text;
	private ImageView image;

	private boolean isSmallVersion = false;
	private boolean isShowLabel = true;

	public BadgeView(Context context) {
		super(context);

		image = new ImageView(context);
		text = new TextView(context);
		setup();
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.BadgeView);

		// The field's initial value is the fallback when the attribute is absent, so an unset
		// isSmallVersion stays false and an unset isShowLabel stays true.
		isSmallVersion = a.getBoolean(R.styleable.BadgeView_isSmallVersion, isSmallVersion);
		isShowLabel = a.getBoolean(R.styleable.BadgeView_isShowLabel, isShowLabel);

		a.recycle();

		// Both children receive the same attribute set as the badge itself.
		image = new ImageView(context, attrs);
		text = new TextView(context, attrs);
		setup();
	}

	private void setup() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		image.setLayoutParams(params);
		addView(image);

		// With isShowLabel false the label is never added, so setText() only logs and leaves it
		// untouched.
		if (isShowLabel) {
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			text.setLayoutParams(params);
			text.setGravity(Gravity.CENTER);
			text.setSingleLine(true);
			if (isSmallVersion)
				text.setTextSize(10);
			else
				text.setTextSize(12);

			text.setEllipsize(TextUtils.TruncateAt.END);
			text.setTypeface(text.getTypeface(), Typeface.BOLD);

			correctTextPosition();

			// The label is added while GONE, and its previous visibility is restored afterwards.
			int vis = text.getVisibility();
			text.setVisibility(View.GONE);
			addView(text);
			text.setVisibility(vis);
		}
	}

	public void setText(String labelText) {
		if( !isShowLabel ){
			Log.i(TAG, "Setting text for hidden label [isShowLabel=false)]");
		}else{
			text.setText(labelText);
	
			// Null and "" are both treated as empty, so the label is hidden instead of showing a
			// blank strip.
			if (labelText == null || "".equals(labelText)) {
				Log.d(TAG, "Hiding text on badge label since text is empty.");
				text.setVisibility(View.GONE);
			} else {
				Log.d(TAG, "Adding text to badge label: " + labelText);
				text.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setImageDrawable(Drawable icon) {
		// A null image hides the whole badge, label included, not only the image view.
		if (icon == null) {
			Log.d(TAG, "Hiding badge since badge image is empty.");
			image.setVisibility(View.GONE);
			setVisibility(View.GONE);
		} else {
			Log.d(TAG, "Showing badge since image has been set.");
			image.setImageDrawable(icon);
			image.setVisibility(View.VISIBLE);
			setVisibility(View.VISIBLE);
		}
	}

	private void correctTextPosition() {
		// fillAfter keeps the label in its rotated and shifted state after the zero-length run, so
		// the transform stays in place.
		AnimationSet set = new AnimationSet(true);
		set.setFillAfter(true);
		Animation rotate = AnimationUtils
				.loadAnimation(getContext(), R.anim.rotate45);
		// Offsets are fractions of the label's own size: a 100x20 px label moves 17 px left and
		// 3.4 px up.
		TranslateAnimation trans = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-0.17f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.17f);
		trans.setDuration(0);
		set.addAnimation(rotate);
		set.addAnimation(trans);
		text.startAnimation(set);
	}
}
