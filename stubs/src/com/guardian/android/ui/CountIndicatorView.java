// Stand-in for the CountIndicatorView widget (not served by any registry here): draws one dot per
// item in a centred row, the selected item's dot in white and the others in grey.
package com.guardian.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CountIndicatorView extends View {

    private static final int DOT_RADIUS_DP = 3;
    private static final int DOT_GAP_DP = 6;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private int mNumberOfItems;
    private int mNumberSelected;

    public CountIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = DOT_RADIUS_DP * density;
        mGap = DOT_GAP_DP * density;
    }

    public void setNumberOfItems(int numberOfItems) {
        mNumberOfItems = numberOfItems;
        requestLayout();
        invalidate();
    }

    public void setNumberSelected(int numberSelected) {
        mNumberSelected = numberSelected;
        invalidate();
    }

    private float rowWidth() {
        return mNumberOfItems * 2 * mRadius + Math.max(mNumberOfItems - 1, 0) * mGap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(rowWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = (getWidth() - rowWidth()) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mNumberOfItems; i++) {
            mPaint.setColor(i == mNumberSelected ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mGap;
        }
    }
}
