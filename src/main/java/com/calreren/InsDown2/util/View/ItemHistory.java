/*
 * Binds a download-history row to an InstaData record. It loads the thumbnail with Picasso and
 * fills the original URL, name and download date through AQuery. A delete-mode checkbox with a
 * highlight and a status label show whether the download finished. Each constructor calls init,
 * which inflates item_history into this view before setData or the other methods touch child
 * views.
 */
package com.calreren.InsDown2.util.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calreren.InsDown2.Model.InstaData;
import com.calreren.InsDown2.R;
import com.squareup.picasso.Picasso;

public class ItemHistory extends LinearLayout {
    AQuery aq;
    Context mContext;
    InstaData mData;

    public ItemHistory(Context context) {
        super(context);
        init(context);
    }

    public ItemHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ItemHistory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

        public void init(Context context)
        {
            mContext = context;
            inflate(mContext,R.layout.item_history,this);
            aq = new AQuery(this);
        }


        /**
         * Only an InstaData argument replaces mData; any other object leaves mData unchanged and
         * redraws the record already held.
         */
        public void setData(Object item)
        {
            if(item instanceof InstaData)
            {
                // An equal record returns early, so Picasso and the text views are not reloaded
                // for data already shown.
                if(item.equals(mData))
                    return ;
                else
                    mData = (InstaData) item;
            }

            Picasso.get().load(mData.getThumbnailUrl()).into((ImageView) findViewById(R.id.thumb));
            aq.id(R.id.originalurl).text(mData.origianl);
            aq.id(R.id.blogname).text(mData.name);

            aq.id(R.id.date).text(mData.getDownloadReadDate());

        }





    /**
     * Showing only reveals the checkbox; hiding also hides the checked highlight.
     */
    public void showDeleteMode(boolean show) {
        if(show)
        {
            findViewById(R.id.checkbox).setVisibility(View.VISIBLE) ;
        }
        else
        {
            findViewById(R.id.checkbox).setVisibility(View.GONE) ;
            findViewById(R.id.checkbackground).setVisibility(View.GONE) ;

        }
    }

    public boolean getCheck()
    {
        CheckBox checkBox = (CheckBox)findViewById(R.id.checkbox);

        return checkBox.isChecked();

    }


    /**
     * Sets the checkbox, shows or hides the highlight to match, and returns the state read back.
     */
    public boolean setCheck(boolean check)
    {
        CheckBox checkBox = (CheckBox)findViewById(R.id.checkbox);


        checkBox.setChecked(check);
        if(check)
            findViewById(R.id.checkbackground).setVisibility(View.VISIBLE) ;
        else
            findViewById(R.id.checkbackground).setVisibility(View.GONE) ;


        return checkBox.isChecked();
    }

    /**
     * State 1 hides the label, -1 shows the downloading message, and any other value shows the
     * failure message.
     */
    public void setDownloadStatus(int state)
    {
        if(state == 1)
        {
            findViewById(R.id.notdownload).setVisibility(GONE);
        }
        else {
            findViewById(R.id.notdownload).setVisibility(VISIBLE);
            if (state == -1)
                ((TextView) findViewById(R.id.notdownload)).setText(getContext().getString(R.string.reqeust_downloading));
            else
                ((TextView) findViewById(R.id.notdownload)).setText(getContext().getString(R.string.download_failed));
        }
    }
}
