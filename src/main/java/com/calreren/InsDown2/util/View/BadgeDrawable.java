/*
 * Draws a count badge, a red rounded rectangle with white centered text, in the top-right corner
 * of its bounds, for use as one layer of a LayerDrawable icon. The static setBadgeCount finds or
 * creates the badge in the layer with id ic_badge, passes it the count and puts it back in the
 * icon. setCount stores the text, turns drawing on and requests a redraw. Nothing is drawn until
 * setCount has run at least once.
 */
package com.calreren.InsDown2.util.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

import com.calreren.InsDown2.R;

public class BadgeDrawable extends Drawable {

    private Paint mBadgePaint;
    private Paint mBadgePaint1;
    private Paint mTextPaint;
    private Rect mTxtRect = new Rect();

    private String mCount = "";
    /**
     * Stays false until setCount is first called, so draw returns early for a badge that has never
     * had a count.
     */
    private boolean mWillDraw;

    public BadgeDrawable(Context context) {
        float mTextSize = context.getResources()
                .getDimension(R.dimen.badge_text_size);

        mBadgePaint = new Paint();
        mBadgePaint.setColor(Color.RED);
        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setStyle(Paint.Style.FILL);

        mBadgePaint1 = new Paint();
        mBadgePaint1.setColor(ContextCompat.getColor(context.getApplicationContext(),R.color.backgroundcolor));
        mBadgePaint1.setAntiAlias(true);
        mBadgePaint1.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mWillDraw) {
            return;
        }

        Rect bounds = getBounds();
        float width = bounds.right - bounds.left ;
        float height = bounds.bottom - bounds.top ;

        // Position the badge in the top-right quadrant of the icon.
        float radius = ((Math.min(width, height) / 2)-1) / 2;
        float centerX = width - radius -1;
        float centerY = radius +1;




        // Measures the text's pixel box; the rounded rectangle below is built from this box rather
        // than from the radius.
        mTextPaint.getTextBounds(mCount, 0, mCount.length() , mTxtRect);


        // Any count of four or more characters is replaced by "999+", and mCount keeps that value,
        // so it is then re-measured to size the box.
        if(mCount.length() >=4) {
            mCount = "999+";
            mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
        }
        float paddingsize = 5;


        // Padding per side: 10 for one character, 7.5 for two, 5 otherwise, so short counts still
        // get a reasonably large badge.
        if(mCount.length() == 1)
            paddingsize = 10f;
        else if(mCount.length() == 2)
            paddingsize = 7.5f;

        // The text box is moved so its centre lands on (centerX, centerY) and then grown by the
        // padding on every side.
        RectF rect = new RectF(mTxtRect);
        float xDiff = centerX - rect.centerX();
        float yDiff = centerY - rect.centerY();
        rect.left += xDiff -paddingsize ;
        rect.right += xDiff + paddingsize ;
        rect.top += yDiff - paddingsize ;
        rect.bottom += yDiff + paddingsize ;

        canvas.drawRoundRect(rect,10,10,mBadgePaint);
        // drawText treats y as the baseline, so moving it down by half the text height places the
        // glyphs roughly centred on the badge.
        centerY += (mTxtRect.bottom - mTxtRect.top) / 2.0f;

        // Draw badge count text inside the rounded rect.
        canvas.drawText(mCount, centerX, centerY, mTextPaint);
    }

    @Override
    public int getOpacity() {
        // UNKNOWN is returned because the badge covers only part of its bounds and has no fixed
        // opacity.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Do nothing.
    }

    /*
     * Sets the count (i.e notifications) to display.
     */
    public void setCount(String count) {
        // The count must not be null, because draw calls length() on it.
        mCount = count;

        mWillDraw = true;
        invalidateSelf();
    }

    /*
     * A static helper method to set the counter.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon,
                                     String count) {
        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        // instanceof is already false for null, so a missing layer or a layer that is not a badge
        // leads to a new BadgeDrawable.
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        // The icon is mutated before its layer is replaced, so the change does not reach other
        // drawables that share its constant state.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }
}
