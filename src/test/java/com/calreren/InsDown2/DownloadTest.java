/*
 * Checks the whole download path: a copied post link leads to parsed media, database rows, saved
 * files, a finished notice and a broadcast. It also checks that FileDownLoad resumes partial files
 * and keeps its queue running. serve installs a dispatcher that answers post pages and media by
 * path and records each non-banner request. startServing launches the main screen and the service
 * it asked for, and copy puts text on the clipboard for that service. Assertions poll the user
 * folder, the remaining count in DB and the notification until they hold, or call settle to show
 * that nothing more happens.
 */
package com.calreren.InsDown2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.calreren.InsDown2.DB.DB;
import com.calreren.InsDown2.Model.InstaData;
import com.calreren.InsDown2.Service.MessengerServiceDic;
import com.calreren.InsDown2.async.FileDownLoad;
import com.calreren.InsDown2.async.FileDownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: a copied post link is parsed, recorded and downloaded into the user's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestSupport {
    /**
     * Two different small bodies, so each saved file can be matched to the kind of media it came
     * from.
     */
    static final byte[] PHOTO = "photo-bytes".getBytes();
    static final byte[] VIDEO = "video-bytes".getBytes();

    /**
     * Thread-safe because the dispatcher adds paths on the server's thread while the test reads
     * them.
     */
    final List<String> requested = new CopyOnWriteArrayList<>();

    /**
     * Builds a post page with an og:image meta tag for a single photo and a _sharedData script
     * naming owner tester; the sidecar text is inserted into shortcode_media to add child items.
     */
    String page(String sidecar) {
        return "<html><head><meta property=\"og:image\" content=\"" + url("/media/one.jpg") + "\"/></head><body>"
                + "<script type=\"text/javascript\">window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":"
                + "{\"shortcode_media\":{\"owner\":{\"username\":\"tester\"}" + sidecar + "}}}]}}</script></body></html>";
    }

    void serve() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Banner requests from the main screen are left out, so the assertions see only
                // post and media fetches.
                if (!path.equals("/banner")) requested.add(path);
                // Post paths are matched with a trailing slash although the copied links have
                // none, so the app must add one before fetching.
                if (path.equals("/instagram.com/p/ONE/")) return new MockResponse().setBody(page(""));
                // Two children: a photo with only display_url, and a video whose video_url must be
                // the one downloaded, so one .jpg and one .mp4 are expected.
                if (path.equals("/instagram.com/p/MULTI/")) return new MockResponse().setBody(page(
                        ",\"edge_sidecar_to_children\":{\"edges\":["
                        + "{\"node\":{\"id\":\"1\",\"is_video\":false,\"display_url\":\"" + url("/media/a.jpg") + "\"}},"
                        + "{\"node\":{\"id\":\"2\",\"is_video\":true,\"display_url\":\"" + url("/media/b.jpg")
                        + "\",\"video_url\":\"" + url("/media/b.mp4") + "\"}}]}"));
                // A page with neither og:image nor _sharedData, so nothing should be recorded from
                // it.
                if (path.equals("/instagram.com/p/NOMEDIA/")) return new MockResponse().setBody("<html><head></head></html>");
                if (path.endsWith(".jpg")) return new MockResponse().setBody(new Buffer().write(PHOTO));
                if (path.endsWith(".mp4")) return new MockResponse().setBody(new Buffer().write(VIDEO));
                // Any other path, such as the GONE post, fails with 404.
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    /** The app started and its service listening, with the posts and media on the local server. */
    MessengerServiceDic startServing() {
        serve();
        startMain(new Intent());
        return startRequestedService();
    }

    void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    /**
     * Downloads of a post land in a subfolder of the save folder named after the owner.
     */
    File userFolder() {
        return new File(Const.BASEPATH, "tester");
    }

    File[] files(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null while the folder does not exist, so polling can begin before the
        // first download.
        return files == null ? new File[0] : files;
    }

    int remaining() {
        // Remaining downloads: the tests expect 30 at the start and one fewer per post.
        return DB.getInstance(app).getDownloadCount(false);
    }

    String doneNotice() {
        // Id 10 is the notification the tests read for the finished notice.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    @Test
    public void copiedPostLinkIsRecordedDownloadedAndAnnounced() throws Exception {
        startServing();

        copy(url("/instagram.com/p/ONE"));
        // Waits for both the file and the count, because each can show up before the other.
        waitFor(() -> files(userFolder()).length == 1 && remaining() == 29);

        File saved = files(userFolder())[0];
        // The name is the owner, an underscore, 17 digits, then the media extension.
        assertTrue(saved.getName().matches("tester_\\d{17}\\.jpg"));
        assertArrayEquals(PHOTO, Files.readAllBytes(saved.toPath()));

        ArrayList<InstaData> rows = DB.getInstance(app).getDownloadList();
        assertEquals(1, rows.size());
        assertEquals(url("/media/one.jpg"), rows.get(0).downloadURL);
        assertEquals("tester", rows.get(0).name);
        assertEquals(url("/instagram.com/p/ONE"), rows.get(0).origianl);
        assertEquals(1, rows.get(0).notdownload);

        waitFor(() -> doneNotice() != null && doneNotice().startsWith(app.getString(R.string.download_done)));
        // The notice ends with the remaining count, here 30 minus one.
        assertTrue(doneNotice(), doneNotice().endsWith(" 29)"));
        boolean broadcast = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Checks every broadcast sent, since other intents may be broadcast as well.
            broadcast |= "com.calreren.InsDown.DOWNLOADDONE".equals(sent.getAction());
        }
        assertTrue(broadcast);
    }

    @Test
    public void postOfSeveralItemsDownloadsEachAndCountsOnce() throws Exception {
        startServing();

        copy(url("/instagram.com/p/MULTI"));
        // Waiting for the .mp4 request shows that the video was fetched from video_url rather than
        // display_url.
        waitFor(() -> files(userFolder()).length == 2 && requested.contains("/media/b.mp4") && remaining() == 29);
        // settle lets any late work finish, so a second decrement for the same post would show up
        // as 28.
        settle();
        assertEquals(29, remaining());
        int photos = 0, videos = 0;
        for (File f : files(userFolder())) {
            if (f.getName().endsWith(".jpg") && Arrays.equals(PHOTO, Files.readAllBytes(f.toPath()))) photos++;
            if (f.getName().endsWith(".mp4") && Arrays.equals(VIDEO, Files.readAllBytes(f.toPath()))) videos++;
        }
        assertEquals(1, photos);
        assertEquals(1, videos);
        assertEquals(2, DB.getInstance(app).getDownloadList().size());
    }

    @Test
    public void directMediaLinkIsDownloadedWithoutParsing() throws Exception {
        startServing();

        copy(url("/instagram.com/media/direct.jpg"));
        // A link that ends in a media extension skips parsing; only the count is awaited because
        // the file goes into the save folder itself, not a user folder.
        waitFor(() -> remaining() == 29);
        File saved = null;
        for (File f : files(new File(Const.BASEPATH))) {
            if (f.isFile()) saved = f;
        }
        assertArrayEquals(PHOTO, Files.readAllBytes(saved.toPath()));
        // A single recorded request shows that no page was fetched.
        assertEquals(Arrays.asList("/instagram.com/media/direct.jpg"), requested);
    }

    @Test
    public void otherTextIsIgnoredTheSameLinkIsFetchedOnceAndNothingOnceTheServiceEnds() throws Exception {
        MessengerServiceDic service = startServing();

        // Text that does not match the link pattern, even with a URL inside it, must cause no
        // request.
        copy("hello http://example.com/p/ONE");
        settle();
        assertTrue(requested.isEmpty());

        copy(url("/instagram.com/p/ONE"));
        // The same link copied twice must give one page fetch and one file.
        copy(url("/instagram.com/p/ONE"));
        waitFor(() -> remaining() == 29);
        settle();
        assertEquals(1, requested.stream().filter(p -> p.startsWith("/instagram.com/p/")).count());
        assertEquals(1, files(userFolder()).length);

        // After the service is destroyed, a new clipboard change must not be handled.
        service.onDestroy();
        copy(url("/instagram.com/p/MULTI"));
        settle();
        assertFalse(requested.contains("/instagram.com/p/MULTI/"));
    }

    @Test
    public void pageThatFailsOrHoldsNoMediaDownloadsNothing() throws Exception {
        startServing();

        copy(url("/instagram.com/p/GONE"));
        copy(url("/instagram.com/p/NOMEDIA"));
        waitFor(() -> requested.contains("/instagram.com/p/NOMEDIA/"));
        settle();
        // Both pages were requested in copy order, yet neither added a row or used up a download.
        assertEquals(Arrays.asList("/instagram.com/p/GONE/", "/instagram.com/p/NOMEDIA/"), requested);
        assertEquals(0, DB.getInstance(app).getDownloadList().size());
        assertEquals(30, remaining());
    }

    /**
     * Records finished and failed ids from FileDownLoad; the lists are thread-safe because the
     * callbacks may come from the loader's threads.
     */
    static class Done implements FileDownLoad.ListenerFileDownlaod {
        final List<String> done = new CopyOnWriteArrayList<>();
        final List<String> failed = new CopyOnWriteArrayList<>();

        @Override
        public void OnDownlaodDone(String position, boolean bFlag, String filePath, int downloadcount) {
            (bFlag ? done : failed).add(position);
        }

        @Override
        public void OnProgress(String id, int progress) {
        }
    }

    @Test
    public void partialDownloadResumesAndOnlyAWholeFileIsKept() throws Exception {
        File dest = new File(app.getFilesDir(), "resume.jpg");
        // Writes the first 5 bytes into the _tmp file, as a download cut short would leave them.
        Files.write(new File(dest.getPath() + "_tmp").toPath(), Arrays.copyOf(PHOTO, 5));
        // A 206 carrying bytes 5 to the end; the request must ask for bytes=5-.
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(Arrays.copyOfRange(PHOTO, 5, PHOTO.length))));
        Done listener = new Done();
        new FileDownLoad(app, null).addUrl(new FileDownloadInfo(dest.getPath(), url("/media/resume.jpg"), "resume", listener, 1));
        waitFor(() -> listener.done.contains("resume"));
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(PHOTO, Files.readAllBytes(dest.toPath()));
        // On success the _tmp file is replaced by the final file.
        assertFalse(new File(dest.getPath() + "_tmp").exists());

        // a server that ignores the range sends the whole file, which replaces the partial bytes
        File whole = new File(app.getFilesDir(), "whole.jpg");
        Files.write(new File(whole.getPath() + "_tmp").toPath(), Arrays.copyOf(PHOTO, 5));
        // A plain 200 with the whole body; the result must not keep the old 5 bytes in front.
        server.enqueue(new MockResponse().setBody(new Buffer().write(PHOTO)));
        new FileDownLoad(app, null).addUrl(new FileDownloadInfo(whole.getPath(), url("/media/whole.jpg"), "whole", listener, 1));
        waitFor(() -> listener.done.contains("whole"));
        assertArrayEquals(PHOTO, Files.readAllBytes(whole.toPath()));

        // a transfer cut short fails and keeps its bytes to resume from
        File cut = new File(app.getFilesDir(), "cut.jpg");
        // 100000 zero bytes, with the connection dropped partway through the body.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100000]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        new FileDownLoad(app, null).addUrl(new FileDownloadInfo(cut.getPath(), url("/media/cut.jpg"), "cut", listener, 1));
        waitFor(() -> listener.failed.contains("cut"));
        // A failed transfer leaves no final file but keeps _tmp for a later Range request.
        assertFalse(cut.exists());
        assertTrue(new File(cut.getPath() + "_tmp").exists());
    }

    @Test
    public void itemQueuedAfterTheTaskEmptiedTheQueueIsStillDownloaded() throws Exception {
        serve();
        Done listener = new Done();
        FileDownLoad loader = new FileDownLoad(app, null);
        loader.addUrl(new FileDownloadInfo(new File(app.getFilesDir(), "1.jpg").getPath(), url("/media/1.jpg"), "1", listener, 1));
        while (!listener.done.contains("1")) Thread.sleep(10); // the main thread has not yet finished that task
        // Gives the loader's worker time to find its queue empty.
        Thread.sleep(100);
        // Added while the queue is empty but the task has not finished; the item must still be
        // picked up.
        loader.addUrl(new FileDownloadInfo(new File(app.getFilesDir(), "2.jpg").getPath(), url("/media/2.jpg"), "2", listener, 1));
        waitFor(() -> listener.done.contains("2"));
    }
}
