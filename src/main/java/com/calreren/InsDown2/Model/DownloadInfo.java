/*
 * Holds one download's details as public fields; the constructor stamps userinfo with the device
 * model and SDK level and sets status to "0".
 */
package com.calreren.InsDown2.Model;

import android.os.Build;

public class DownloadInfo {
    public String userinfo;
    public String downloadURL;
    public String status;
    public String downloadID;
    public String instaUrl;
    public String filename;

   public DownloadInfo() {
        super();
        userinfo = android.os.Build.MODEL + " Android SDK :  " + Build.VERSION.SDK_INT;
        status = "0";
    }
}
