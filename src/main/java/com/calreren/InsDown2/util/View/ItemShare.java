/*
 * Inflates item_share into itself and keeps an AQuery over it. It has no binding methods, so the
 * row shows only what the layout defines.
 */
package com.calreren.InsDown2.util.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.calreren.InsDown2.R;

public class ItemShare extends LinearLayout {
    AQuery aq;
    Context mContext;

    public ItemShare(Context context) {
        super(context);
        init(context);
    }

    public ItemShare(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ItemShare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each constructor calls this, so the layout exists on every construction path.
     */
    public void init(Context context)
    {
        mContext = context;
        inflate(mContext,R.layout.item_share,this);
        aq = new AQuery(this);
    }




}
