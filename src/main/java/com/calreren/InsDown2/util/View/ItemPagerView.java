/*
 * Shows one downloaded file as a full page in a pager and lets the user share it or play it.
 * setData loads the image with Universal Image Loader and shows a video button for .mp4 names.
 * onClick handles the share button, wired in init, and the video button, wired in setData. Both
 * build intents carrying a content URI from the app's FileProvider authority, so other apps can
 * read the file. Two private helpers query MediaStore for a video's thumbnail path and bitmap.
 */
package com.calreren.InsDown2.util.View;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.calreren.InsDown2.R;
import com.calreren.InsDown2.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ItemPagerView extends LinearLayout implements View.OnClickListener {
    AQuery aq;
    Context mContext;
    File mFile;

    public ItemPagerView(Context context) {
        super(context);
        init(context);
    }

    public ItemPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ItemPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

        public void init(Context context)
        {
            mContext = context;
            inflate(mContext, R.layout.item_pageview, this);
            aq = new AQuery(this);

            // The share listener is set once here, while the video button gets its listener in
            // setData and only for video files.
            findViewById(R.id.share).setOnClickListener(this);
        }

        public void setData(File file)
        {
            // Unlike the gallery cell there is no equality check, so each call reloads the image.
            mFile = file;
            


            findViewById(R.id.image).setTag(mFile.getName());


            // A directory gets only its tag, and the video button and image keep whatever they
            // showed before.
            if(file.isFile())
            {
                if(file.getName().contains(".mp4"))
                {
                    findViewById(R.id.videoicon).setVisibility(VISIBLE);
                    findViewById(R.id.videoicon).setOnClickListener(this);
                }
                else
                {
                    findViewById(R.id.videoicon).setVisibility(GONE);

                }


                ImageLoader.getInstance().displayImage("file://"+mFile.getAbsolutePath(), (ImageView)findViewById(R.id.image));

            }
        }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Opens the video in an external player with ACTION_VIEW and a read grant on the
            // content URI; any failure, such as no matching app or a path outside the provider's
            // roots, ends in a toast.
            case R.id.videoicon: {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(FileProvider.getUriForFile(mContext, "com.calreren.InsDown2.fileprovider", mFile), "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.share_error), Toast.LENGTH_SHORT).show();

                }


                break;
            }
            case R.id.share: {

                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The MIME type comes from the name: ".mp4" anywhere means video, anything
                    // else is sent as a JPEG image.
                    if (mFile.getName().contains(".mp4"))
                        shareIntent.setType("video/*");
                    else
                        shareIntent.setType("image/jpg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(mContext, "com.calreren.InsDown2.fileprovider", mFile));
                    // The chooser title is a fixed string, not a string resource.
                    getContext().startActivity(Intent.createChooser(shareIntent, "미디어를 공유하세요 공유하세요"));
                } catch (Exception e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                }


                break;

            }
        }

    }




    /**
     * Finds the video's MediaStore _ID by matching its DATA path, then reads the thumbnail path
     * from the thumbnails table by VIDEO_ID. It returns null when either lookup finds no row or an
     * exception is logged.
     */
    private String getVideoThumbnailPath(String videoPath) {
        String thImagePath= null;
         try {
             Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] proj = { MediaStore.Video.Media._ID };
             String where = MediaStore.Video.Media.DATA + "=?";
            String[] selectionArgs = new String [] {videoPath};
             Cursor cursor=getContext().getContentResolver().query(uri, proj, where, selectionArgs, null);

             if(cursor.moveToFirst())
                   {
                 String imageId = cursor.getString(0);
                 // The returned bitmap is not used; getThumbnail creates the MINI_KIND thumbnail
                 // if it is missing, so the thumbnails query that follows can find a row.
                 getBitmap(Long.valueOf(imageId));
                 Uri curThumb = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                 String[] curThumbProj = { MediaStore.Video.Thumbnails.DATA };
                 where = ( MediaStore.Video.Thumbnails.VIDEO_ID + "=?");
                 cursor = getContext().getContentResolver().query(curThumb, curThumbProj,
                           where, new String[]{imageId}, null);
                 if (cursor.moveToFirst())
                      {
                     thImagePath = cursor.getString(0);
                 }
             }
             if(cursor!=null){
                  cursor.close();
                 }
         }
         catch(Exception ex){
             Log.exception(ex);
         }
   return thImagePath;
    }

    private Bitmap getBitmap(long id){
         ContentResolver cur =  getContext().getContentResolver();
         BitmapFactory.Options options=new BitmapFactory.Options();
         // A sample size of 1 decodes the thumbnail at full resolution.
         options.inSampleSize = 1;
         return MediaStore.Video.Thumbnails.getThumbnail(cur, id,
                   MediaStore.Video.Thumbnails.MINI_KIND, options);
     }
}
