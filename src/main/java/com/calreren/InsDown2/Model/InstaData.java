/*
 * Describes one downloadable media item as Serializable public fields and derives display values
 * from them. getFilename builds a save name from name, a millisecond timestamp and the URL's
 * extension. getThumbnailUrl picks the video thumbnail or the media URL itself.
 * getDownloadReadDate turns reg_date into a relative age through calculateTime. removeDBNotFiled
 * strips keys from a ContentValues that are not written as columns.
 */
package com.calreren.InsDown2.Model;

import android.content.ContentValues;

import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InstaData implements Serializable {


    public  int notdownload = -1;                                               //다운로드 여부
    /**
     * Because the field is transient, Java serialization does not carry it, so it reads 0 in a
     * deserialized object.
     */
    public transient int retry = 0;                                             //재시도 회수
    public int no;
    public String reg_date;

    public boolean isVideo;
    public String name;
    public String downloadURL;

    public String videothumbnail;                        //동영상이면 thumbnail url 사용.

    public int downloadcount = 0;

    @Override
    public String toString() {
        return "InstaData{" +
                "no=" + no +
                ", reg_date='" + reg_date + '\'' +
                ", isVideo=" + isVideo +
                ", name='" + name + '\'' +
                ", downloadURL='" + downloadURL + '\'' +
                ", videothumbnail='" + videothumbnail + '\'' +
                ", origianl='" + origianl + '\'' +
                '}';
    }
    public String origianl;
    public  boolean isParseSuccess() {
        return downloadURL.length() > 0;
    }
    public String downloadID;

    public  String getThumbnailUrl() {
        if (isVideo) {
            return videothumbnail;
        } else {
            return downloadURL;
        }
    }

    /**
     * url 파일이름 가져오기
     */
    public static String getFileNameFromUrl(URL url) {
        String fileName = url.getFile();
        int index = fileName.lastIndexOf('/');
        String fileNameResult = fileName.substring(index + 1);
        // Query and fragment are cut off after the last path segment is taken: /p/a.jpg?x=1 gives
        // a.jpg.
        fileNameResult = fileNameResult.split("\\?")[0];
        fileNameResult = fileNameResult.split("#")[0];
        return fileNameResult;
    }

    public String getFilename() {
        try {
            URL url = new URL(downloadURL);
            String filename = getFileNameFromUrl(url);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            Date today = new Date(System.currentTimeMillis());
            String date = format.format(today);

            // If the file name has no dot, indexOf is -1 and substring throws; a malformed URL
            // also throws. The catch then falls back to a timestamp name ending in .mp4 or .jpg,
            // chosen by isVideo. Normally name abc and x.jpg give abc_ followed by the 17-digit
            // timestamp and .jpg.
            int indexOf = filename.lastIndexOf(".");

            String ext = filename.substring(indexOf);
            return this.name + "_" + date + ext;
        }catch(Exception e){
            e.printStackTrace();
            if(isVideo) {
                return System.currentTimeMillis() + ".mp4";
            }else {
                return System.currentTimeMillis() + ".jpg";
            }
        }
    }

    private static class TIME_MAXIMUM
    {
        public static final int SEC = 60;
        public static final int MIN = 60;
        public static final int HOUR = 24;
        /**
         * In calculateTime a month counts as 30 days and a year as 12 such months, so 360 days.
         */
        public static final int DAY = 30;
        public static final int MONTH = 12;
    }

    public void removeDBNotFiled(ContentValues cv)
    {
        // These keys are not stored as columns; removing a key the ContentValues does not hold has
        // no effect.
        cv.remove("retry");
        cv.remove("downloadID");
        cv.remove("no");
        cv.remove("reg_date");
        cv.remove("");
        cv.remove("downloadcount");
    }

    public String getDownloadReadDate() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // reg_date must match yyyy-MM-dd HH:mm:ss; a null or unparsable value is caught and
            // yields an empty string.
            Date dateinfo = format.parse(reg_date);
            return calculateTime(dateinfo);
        }catch(Exception e){

        }
        return "";
    }

    public String calculateTime(Date date)
    {

        long curTime = System.currentTimeMillis();
        long regTime = date.getTime();


        // Elapsed whole seconds. A reg_date in the future gives a negative value, which lands in
        // the Secs branch.
        long diffTime = (curTime - regTime) / 1000;

        String msg = null;

        // Each failing test divides diffTime in place, so later branches see a coarser unit. For
        // example, 7200 s fails the seconds test, 7200/60 = 120 fails the minutes test, and 120/60
        // = 2 passes, giving "2 Hours".
        if (diffTime < TIME_MAXIMUM.SEC)
        {
            // sec
            msg = diffTime + " Secs";
        }
        else if ((diffTime /= TIME_MAXIMUM.SEC) < TIME_MAXIMUM.MIN)
        {
            // min
            System.out.println(diffTime);
            msg = diffTime + " Mins";
        }
        else if ((diffTime /= TIME_MAXIMUM.MIN) < TIME_MAXIMUM.HOUR)
        {
            // hour
            msg = (diffTime) + " Hours";
        }
        else if ((diffTime /= TIME_MAXIMUM.HOUR) < TIME_MAXIMUM.DAY)
        {
            // day
            msg = (diffTime) + " Days";
        }
        else if ((diffTime /= TIME_MAXIMUM.DAY) < TIME_MAXIMUM.MONTH)
        {
            // month
            msg = (diffTime) + " Months";
        }
        else
        {
            // year
            msg = (diffTime / TIME_MAXIMUM.MONTH) + " Years";
        }

        return msg;
    }



}
