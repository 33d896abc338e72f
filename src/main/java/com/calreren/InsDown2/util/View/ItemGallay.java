/*
 * Binds a gallery cell to one file or folder. It loads a thumbnail through Universal Image Loader
 * and, for folders, shows the name with an entry count. A video marker appears for .mp4
 * thumbnails. Each constructor calls init, which inflates item_recycler into this view; setData
 * then binds a File. showDeleteMode, getCheck and setCheck drive the selection checkbox and its
 * highlight.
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
import com.calreren.InsDown2.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ItemGallay extends LinearLayout {
    AQuery aq;
    Context mContext;
    File mFile;

    public ItemGallay(Context context) {
        super(context);
        init(context);
    }

    public ItemGallay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ItemGallay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

        /**
         * Must run before any findViewById call, because the child views exist only after
         * item_recycler is inflated into this layout.
         */
        public void init(Context context)
        {
            mContext = context;
            inflate(mContext, R.layout.item_recycler, this);
            aq = new AQuery(this);
        }


        public void setData(File file)
        {
            // File.equals compares paths, so binding the same path again skips the reload; on the
            // first bind mFile is null and equals returns false.
            if(file.equals(mFile)) {
                return;
            }

            mFile = file;


            findViewById(R.id.thumb).setTag(mFile.getName());
            // The video marker and folder info are reset first, so a reused cell keeps nothing
            // from the file it showed before.
            findViewById(R.id.videoicon).setVisibility(View.GONE);

            findViewById(R.id.folderinfo).setVisibility(View.GONE);
            findViewById(R.id.folderinfo).setSelected(false);

            if(mFile.isDirectory())
            {
                File[] files = mFile.listFiles();
                findViewById(R.id.folderinfo).setVisibility(View.VISIBLE);

                int realcount = 0;
                if(files.length > 0)
                {
                    // Counts entries whose names do not start with "folder_info"; for [a.jpg,
                    // folder_info.txt, b.mp4] the label reads "name (2)".
                    for(int i=0; i<files.length ; i++)
                    {
                        if(!files[i].getName().startsWith("folder_info"))
                            realcount++;
                    }
                }

                ((TextView)findViewById(R.id.foldername)).setText(mFile.getName() + " (" +  realcount+")");

                // Use the last plain file in the folder as its thumbnail
                if(files.length > 0)
                {
                    file = mFile;
                    // Each regular file overwrites the choice, so the last one in listFiles order
                    // becomes the thumbnail; with no regular files the folder itself goes to the
                    // loader.
                    for(int i=0; i<files.length ; i++)
                    {
                        if(files[i].isFile())
                        {
                            file = files[i];
                        }
                    }
                }
            }




            // Shows the rect drawable while loading, caches in memory and on disk, and applies
            // EXIF orientation.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.rect)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), (ImageView)findViewById(R.id.thumb), options);
            // Tests the file actually displayed (for a folder, the chosen child), and matches
            // ".mp4" anywhere in the name.
            if(file.getName().contains(".mp4"))
                findViewById(R.id.videoicon).setVisibility(View.VISIBLE);

        }

    /**
     * Showing only reveals the checkbox; hiding also hides the checked highlight, so it must be
     * restored with setCheck afterwards.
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
     * Keeps the highlight in step with the checkbox and returns the state read back from it.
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



}
