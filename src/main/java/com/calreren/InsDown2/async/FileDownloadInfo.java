/*
 * Holds one queued download for FileDownLoad: target path, URL, a position key echoed in progress
 * and done callbacks, the listener and a count returned on success. setStop sets isStop, which the
 * read loop checks between blocks to end the transfer.
 */
package com.calreren.InsDown2.async;

public class FileDownloadInfo {
    String url = "";
    String position = "";
    FileDownLoad.ListenerFileDownlaod listener;
    String filename = "";
    int downloadcount = 0;
    boolean isStop = false;


    public FileDownloadInfo(String filename, String url, String position, FileDownLoad.ListenerFileDownlaod fileDownlaodListener, int downloadcount) {
        this.url = url;
        this.position = position;
        this.filename = filename;
        this.listener = fileDownlaodListener;
        this.downloadcount = downloadcount;
    }

    public String getUrl() {
        return url;
    }

    public String getPosition() {
        return position;
    }

    public String getFilename() {
        return filename;
    }

    public void setStop() {
        isStop = true;
    }


}
