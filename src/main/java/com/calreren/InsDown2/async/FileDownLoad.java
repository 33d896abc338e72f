package com.calreren.InsDown2.async;

import android.content.Context;
import android.os.AsyncTask;

import com.calreren.InsDown2.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Downloads files one at a time from a shared queue; the background tasks run one after another,
 * each working through what is queued.
 */
public class FileDownLoad {
    Context context;
    ListenerFileDownlaod listener;
    boolean isStop = false;
    downloadTask mDownloadTask;
    Queue<FileDownloadInfo> downloadQueue = new ConcurrentLinkedQueue<>();

    private class downloadTask extends AsyncTask<FileDownloadInfo, Void, Void> {
        @Override
        protected Void doInBackground(FileDownloadInfo... infos) {
            // The task keeps polling until the queue is empty, so items offered while it runs are
            // handled by this same task.
            while (downloadQueue.size() > 0) {
                Log.d("downloadQueue size : " + downloadQueue.size());
                FileDownloadInfo info = downloadQueue.poll();
                if (info == null)
                    return null;
                URLConnection conn = null;
                RandomAccessFile output = null;
                InputStream input = null;
                try {
                    File f = new File(info.getFilename());
                    // Bytes go to "<filename>_tmp" first, and the file is renamed to the final
                    // name only after the read loop ends.
                    File tmp = new File(f.getPath() + "_tmp");
                    Log.d("tempFile : " + tmp.getAbsolutePath());

                    if (!tmp.exists()) {
                        tmp.createNewFile();
                    }

                    String path = tmp.getAbsolutePath();

                    // resume from the end of the partially downloaded temp file
                    output = new RandomAccessFile(path, "rw");
                    long fileSize = output.length();
                    output.seek(fileSize);

                    conn = new URL(info.getUrl()).openConnection();
                    // Asks the server for bytes from the current temp length onward. For example,
                    // 4096 bytes already on disk gives the header "bytes=4096-".
                    conn.setRequestProperty("Range", "bytes=" + fileSize + "-");
                    conn.connect();

                    long responseContentLength = conn.getContentLength();
                    // The response length covers only the remaining bytes, so the total adds the
                    // bytes already stored. For example, 6000 + 4096 = 10096. getContentLength
                    // returns -1 when the length is unknown.
                    long totalFileSize = responseContentLength + fileSize;

                    int responseCode = ((HttpURLConnection) conn).getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        Log.e("Header " + ((HttpURLConnection) conn).getResponseCode() + "request fileSize " + fileSize + ", " + info.getUrl());
                    }
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // The range was ignored and the whole file comes, so it replaces the
                        // partial bytes.
                        output.setLength(0);
                        fileSize = 0;
                        totalFileSize = responseContentLength;
                    }

                    input = new BufferedInputStream(conn.getInputStream(), 8192);

                    byte data[] = new byte[8192];
                    // Share of the file already on disk, reported once before reading starts. For
                    // example, 4096 of 10096 bytes gives 40.
                    int progress = (int) ((fileSize * 100) / totalFileSize);
                    info.listener.OnProgress(info.getPosition(), progress);
                    int count;
                    // Reading stops at end of stream, or when the loader-wide flag or the item's
                    // own stop flag is set.
                    while ((count = input.read(data)) != -1 && !isStop && info != null && !info.isStop) {
                        fileSize += count;
                        output.write(data, 0, count);
                    }
                    output.close();
                    input.close();
                    ((HttpURLConnection) conn).disconnect();

                    if (totalFileSize == fileSize)
                        Log.e("이제 다 받아졌음");
                    else if (responseContentLength >= 0 || isStop || info.isStop)
                        // A stopped or cut-short transfer keeps its temp file to resume from.
                        throw new IOException("received " + fileSize + " of " + totalFileSize);
                    if (info != null) {
                        if (info.listener != null) {
                            // The rename and success callback run once the whole file is there,
                            // or the stream ended when the length was unknown.
                            tmp.renameTo(f);
                            info.listener.OnDownlaodDone(info.getPosition(), true, info.getFilename(), info.downloadcount);
                        }
                    }
                } catch (Exception e) {
                    Log.exception(e);
                    if (info != null) {
                        if (info.listener != null) {
                            // Items stopped through setStop get no failure callback.
                            if (!info.isStop) {
                                info.listener.OnDownlaodDone(info.getPosition(), false, info.getFilename(), 0);
                            }
                        }
                    }
                } finally {
                    if (conn != null)
                        ((HttpURLConnection) conn).disconnect();
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException e) {
                        Log.exception(e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    public FileDownLoad(Context context, ListenerFileDownlaod listener) {
        this.context = context;
        this.listener = listener;
    }

    public void addUrl(FileDownloadInfo info) {
        Log.d("addUrl...........");
        downloadQueue.offer(info);
        // A task that has just emptied the queue still reads as RUNNING until the main thread
        // finishes it, so each item starts a task. execute() runs them one after another, and a
        // task that finds the queue already worked through ends at once.
        mDownloadTask = new downloadTask();
        mDownloadTask.execute();
    }

    /**
     * Callbacks carry the item's position string so the caller can tell which download they refer
     * to.
     */
    public interface ListenerFileDownlaod {
        void OnDownlaodDone(String position, boolean bFlag, String filePath, int downloadcount);
        void OnProgress(String id, int OnProgress);
    }
}
