/*
 * A RelativeLayout that is always as tall as it is wide, for square grid cells.
 */
package com.calreren.InsDown2.util.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) { super(context); }

    public SquareRelativeLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec, so a cell measured 300px wide is also 300px
        // tall; the annotation suppresses the lint warning about swapped arguments.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
