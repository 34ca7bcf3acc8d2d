package de.ralmevia.bluespot.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import de.ralmevia.bluespot.helper.Typefaces;

import java.util.ArrayList;

/**
 * View to display a text block of a magazine tile.
 */
@SuppressLint("ViewConstructor")
public class TextBlockView extends View {
    private final MagazineTileView.TileType mTileType; // draw differently depending on tile type
    private final int mScreenWidth; // device screen width
    private final Context mContext; // context to access assets (necessary for custom fonts)

    private String mDescription; // the second text
    private String mTitle; // the first text

    private float mYPadding; // y padding, y padding between view border and first line/last line of text should be the same, except for cover text block
    private float mXPadding; // x padding
    private Path mBgPath; // the path describing the view's background,the view height must be calculated for it to work
    private ArrayList<String> mLines; // calculated and ellipsized lines
    private Paint mTitlePaint; // first text block (title) paint
    private Paint mDescriptionPaint; // second text block paint
    private Paint mBgPaint; // background for normal boxes
    private Paint mCoverBgPaint; // background for cover text art
    private Paint.FontMetrics mTitleFontMetrics; //font metrics for first line
    private Paint.FontMetrics mDescriptionFontMetrics; //font metrics for second line
    private ArrayList<Float> mLineWidths; // calculated widths of lines
    private ArrayList<Float> mLineHeights; // calculated heights of lines
    private int mHighlightColor; // color for title

    /**
     * Lifting the baseline by part of the descent keeps descenders inside the padded box drawn
     * around each line.
     */
    private static final float FONT_DESCENT_FIX_RATIO = 0.6f; // share of the font descent the baseline is lifted by

    public TextBlockView(Context context, MagazineTileView.TileType tileType, int screenWidth) {
        super(context);
        mTileType = tileType;
        mContext = context;
        mScreenWidth = screenWidth;

        // init is also called in onSizeChanged
        init(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Order matters: createLines needs the paints from init, and createPath needs the widths
        // and heights from createLines.
        init(w);
        createLines();
        createPath(w);
    }

    private void init(int tileWidth) {
        Resources r = getResources();
        // The same values are recomputed on every init, so padding follows the current display
        // density.
        mYPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, r.getDisplayMetrics());
        mXPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());

        mCoverBgPaint = new Paint();
        mCoverBgPaint.setColor(Color.BLACK);
        mCoverBgPaint.setAlpha(255);
        mCoverBgPaint.setStyle(Paint.Style.FILL);

        mBgPaint = new Paint();
        switch (mTileType) {
            case Small:
            case NoImage:
            case Big:
                mBgPaint.setColor(Color.WHITE);
                break;
            case Cover:
                // mHighlightColor is read here, so setHighlightColor must run before the next
                // init; the constructor call sees the default 0.
                mBgPaint.setColor(mHighlightColor);
                break;
        }
        mBgPaint.setAlpha(240);
        mBgPaint.setStyle(Paint.Style.FILL);

        mTitlePaint = new Paint();
        switch (mTileType) {
            case Small:
                mTitlePaint.setTypeface(Typefaces.get(mContext, "fonts/TradeGothicLTStd-BdCn20.otf"));
                mTitlePaint.setColor(Color.BLACK);
                // Sizes scale linearly with screen width against a 320 px reference, e.g. 15 on a
                // 640 px screen gives 30 px.
                mTitlePaint.setTextSize(15f * mScreenWidth / 320f);
                break;
            case NoImage:
                mTitlePaint.setTypeface(Typefaces.get(mContext, "fonts/TradeGothicLTStd-BdCn20.otf"));
                mTitlePaint.setColor(mHighlightColor);
                mTitlePaint.setTextSize(18f * mScreenWidth / 320f);
                break;
            case Big:
                mTitlePaint.setTypeface(Typefaces.get(mContext, "fonts/TradeGothicLTStd-BdCn20.otf"));
                mTitlePaint.setColor(mHighlightColor);
                mTitlePaint.setTextSize(24f * mScreenWidth / 320f);
                break;
            case Cover:
                mTitlePaint.setTypeface(Typefaces.get(mContext, "fonts/TradeGothicLTStd-Cn18.otf"));
                mTitlePaint.setColor(Color.WHITE);
                mTitlePaint.setTextSize(15f * mScreenWidth / 320f);
                break;
        }
        mTitlePaint.setAntiAlias(true);
        mTitleFontMetrics = mTitlePaint.getFontMetrics();

        mDescriptionPaint = new Paint();
        switch (mTileType) {
            case Small:
                mDescriptionPaint.setTypeface(Typefaces.get(mContext,"fonts/TradeGothicLTStd-Cn18.otf"));
                mDescriptionPaint.setColor(Color.BLACK);
                mDescriptionPaint.setTextSize(15f * mScreenWidth / 320f);
                break;
            case NoImage:
                mDescriptionPaint.setTypeface(Typefaces.get(mContext,"fonts/TradeGothicLTStd-Cn18.otf"));
                mDescriptionPaint.setColor(mHighlightColor);
                mDescriptionPaint.setTextSize(15f * mScreenWidth / 320f);
                break;
            case Big:
                mDescriptionPaint.setTypeface(Typefaces.get(mContext,"fonts/TradeGothicLTStd-Cn18.otf"));
                mDescriptionPaint.setColor(mHighlightColor);
                mDescriptionPaint.setTextSize(24f * mScreenWidth / 320f);
                break;
            case Cover:
                mDescriptionPaint.setTypeface(Typefaces.get(mContext,"fonts/TradeGothicLTStd-BdCn20.otf"));
                mDescriptionPaint.setColor(Color.WHITE);
                mDescriptionPaint.setTextSize(24f * mScreenWidth / 320f);
                break;
        }
        mDescriptionPaint.setAntiAlias(true);
        mDescriptionFontMetrics = mDescriptionPaint.getFontMetrics();
    }

    private void createLines() {
        mLines = new ArrayList<String>();
        mLineHeights = new ArrayList<Float>();
        mLineWidths = new ArrayList<Float>();

        if (mTitle != null) {
            // Line width is capped at the inner width; getWidth() is 0 before layout, so lines
            // must be rebuilt in onSizeChanged to get real widths.
            float lineLength = Math.min(mTitlePaint.measureText(mTitle), getWidth() - 2 * mXPadding);
            mLines.add(TextUtils.ellipsize(mTitle, new TextPaint(mTitlePaint), lineLength, TextUtils.TruncateAt.END).toString());
            mLineWidths.add(lineLength);
            // Text size, not the font metrics' full height, is used as the line height, so lines
            // stack tightly; descent overflow is offset by FONT_DESCENT_FIX_RATIO when drawing.
            mLineHeights.add(mTitlePaint.getTextSize());
        }
        if (mDescription != null) {
            float lineLength = Math.min(mDescriptionPaint.measureText(mDescription), getWidth() - 2 * mXPadding);
            mLines.add(TextUtils.ellipsize(mDescription, new TextPaint(mDescriptionPaint), lineLength, TextUtils.TruncateAt.END).toString());
            mLineWidths.add(lineLength);
            mLineHeights.add(mDescriptionPaint.getTextSize());
        }
    }

    private void createPath(int tileWidth) {
        int len = mLineWidths.size();
        float x = 0;
        float y = 0;

        mBgPath = new Path();
        if (mTileType == MagazineTileView.TileType.Cover) {
            // Cover layout treats line 0 as the title in its own black rect and only lines from
            // index 1 on as the stepped background, so the loop starts at 1; with no title, get(0)
            // throws.
            y = mYPadding * 2 + mLineHeights.get(0); // start with cover text art (it's drawn from right top bottom down to left)
            float y1 = y + mYPadding;

            mBgPath.moveTo(tileWidth, y); // right top corner

            float previous = 0;
            for (int i = 1; i < len; ++i) {
                x = mLineWidths.get(i);
                float line_height = mLineHeights.get(i);
                // A wider line steps the outline outwards one padding above the line, a narrower
                // one steps inwards one padding below the previous line, so each edge keeps
                // mXPadding of margin around its text.
                if (x > previous) {
                    mBgPath.lineTo(tileWidth - x - 2 * mXPadding, y1 - mYPadding);
                } else {
                    mBgPath.lineTo(tileWidth - previous - 2 * mXPadding, y1 + mYPadding);
                    mBgPath.lineTo(tileWidth - x - 2 * mXPadding, y1 + mYPadding);
                }
                mBgPath.lineTo(tileWidth - x - 2 * mXPadding, y1 + line_height - mYPadding);

                y1 += line_height;
                previous = x;
            }
            mBgPath.lineTo(tileWidth - previous - 2 * mXPadding, y1 + mYPadding);
            mBgPath.lineTo(tileWidth, y1 + mYPadding);
            mBgPath.lineTo(tileWidth, y); // right top
            y = y1 + mYPadding;
        } else {
            mBgPath.moveTo(0, 0); // left top corner

            float y1 = mYPadding;
            float previous = 0;
            for (int i = 0; i < len; ++i) {
                x = mLineWidths.get(i);
                float line_height = mLineHeights.get(i);
                if (x > previous) {
                    mBgPath.lineTo(x + 2 * mXPadding, y1 - mYPadding);
                } else {
                    mBgPath.lineTo(previous + 2 * mXPadding, y1 + mYPadding);
                    mBgPath.lineTo(x + 2 * mXPadding, y1 + mYPadding);
                }
                mBgPath.lineTo(x + 2 * mXPadding, y1 + line_height - mYPadding);

                y1 += line_height;
                previous = x;
            }
            mBgPath.lineTo(previous + 2 * mXPadding, y1 + mYPadding);
            mBgPath.lineTo(0, y1 + mYPadding);
            mBgPath.lineTo(0, 0); // back to left top corner
            y = y1 + mYPadding;
        }

        // now correct the path: The view height isn't previously known
        Matrix matrix = new Matrix();
        // The path is built with y growing down from 0 and ends at total height y; shifting by
        // getHeight() - y bottom-aligns the background, e.g. height 100 and y 70 moves it 30 down,
        // leaving the top of the view transparent.
        matrix.preTranslate(0, getHeight() - y);
        mBgPath.transform(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mBgPath, mBgPaint);

        // Lines are drawn bottom-up from the last one, so the block stays anchored to the bottom
        // edge whatever the view height is.
        float y = getHeight() - mYPadding; // first line start = low left corner
        if (mTileType == MagazineTileView.TileType.Cover) { // draw cover text art
            // draw description, the same way as the description is drawn in the else
            for (int i = mLines.size() - 1; i >= 1; --i) {
                // Cover lines are right-aligned: the text starts one mXPadding left of the line's
                // measured width from the right edge, matching the 2 * mXPadding step of the path.
                canvas.drawText(mLines.get(i), getWidth() - mLineWidths.get(i) - mXPadding , y - mDescriptionFontMetrics.descent * FONT_DESCENT_FIX_RATIO, mDescriptionPaint);
                y -= mLineHeights.get(i);
            }

            // draw next rect
            y = y - 2 * mYPadding;
            // The title rect spans from the title's left padding to the right edge and one
            // mYPadding above and below the title line.
            canvas.drawRect(getWidth() - mLineWidths.get(0) - 2 * mXPadding, y - mYPadding - mLineHeights.get(0), getWidth(), y + mYPadding, mCoverBgPaint);

            //draw title
            canvas.drawText(mLines.get(0), getWidth() - mLineWidths.get(0) - mXPadding , y - mTitleFontMetrics.descent * FONT_DESCENT_FIX_RATIO, mTitlePaint);
        } else { // draw normal (white background) text tiles
            for (int i = mLines.size() - 1; i >= 0; --i) {
                // Index 0 is assumed to be the title; if only a description is set it becomes line
                // 0 and is drawn with the title paint and title descent.
                canvas.drawText(mLines.get(i), mXPadding, y - (i == 0 ? (mTitleFontMetrics.descent * FONT_DESCENT_FIX_RATIO) : (mDescriptionFontMetrics.descent * FONT_DESCENT_FIX_RATIO)), i == 0 ? mTitlePaint : mDescriptionPaint);
                y -= mLineHeights.get(i);
            }
        }

    }

    public void setTitle(String title) {
        mTitle = title;
        // Once the view has a size, lines and path are rebuilt here; before that onSizeChanged
        // builds them, and onDraw before any size change finds mLines and mBgPath null.
        if (mBgPath != null) {
            createLines();
            createPath(getWidth());
        }
        invalidate(); // must be called after changing text, onSizeChanged() isn't called here, but onDraw() is
    }

    public void setDescription(String description) {
        mDescription = description;
        if (mBgPath != null) {
            createLines();
            createPath(getWidth());
        }
        invalidate();
    }

    public void setHighlightColor(int color) {
        mHighlightColor = color;
    } //must be called before onSizeChanged
}
