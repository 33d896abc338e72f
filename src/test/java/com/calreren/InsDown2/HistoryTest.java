/*
 * Robolectric tests of the download history screen, run against the database and a mock web
 * server. Each test stores rows through row(), opens the history list from the navigation drawer
 * with openHistory(), then works it through row taps, the row dialog and toolbar actions. It
 * checks both the visible cells and what DB holds afterwards. openHistory() sets the activity
 * field that cell, text, menu and contextMenu all read, so it must run before any of them. The
 * download test starts the app's service by hand and feeds it each intent the activity starts.
 */
package com.calreren.InsDown2;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.calreren.InsDown2.DB.DB;
import com.calreren.InsDown2.Model.InstaData;
import com.calreren.InsDown2.Service.MessengerServiceDic;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: the history of copied links, from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestSupport {
    /**
     * Set by openHistory(); every later helper reads views from this activity.
     */
    Main2Activity activity;

    /**
     * Stores one history row whose media and post URLs point at the mock server and returns it, so
     * a caller can change it and store it again. In these tests notdownload 1 shows no status
     * label, 0 shows download_failed and -1 shows reqeust_downloading.
     */
    InstaData row(String name, int notdownload) {
        InstaData data = new InstaData();
        data.name = name;
        data.downloadURL = url("/media/" + name + ".jpg");
        data.origianl = url("/instagram.com/p/" + name);
        data.notdownload = notdownload;
        DB.getInstance(app).setDownloadInfo(data);
        return data;
    }

    RecyclerView openHistory() {
        // Picasso's content provider is set up before the activity starts, so it exists when the
        // screen is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        activity = startMain(new Intent()).get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        idle();
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /**
     * Only rows that have been laid out have a view holder; for any other position this returns
     * null and the field access throws.
     */
    View cell(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(RecyclerView list, int position, int id) {
        TextView view = (TextView) cell(list, position).findViewById(id);
        // A hidden label reads as null, so assertNull means the view is not visible, not that its
        // text is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    void contextMenu(RecyclerView list, int position, int item) {
        cell(list, position).performClick();
        idle();
        // A row tap opens a framework AlertDialog with a list, and item picks its entry by index:
        // 0 downloads again and 1 opens the user page in these tests.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void historyListsRowsNewestFirstWithTheirStatus() throws Exception {
        // Stored oldest to newest, but the list shows newest first, so "pending" lands at position
        // 0 and "done" at 2.
        row("done", 1);
        row("failed", 0);
        row("pending", -1);
        RecyclerView list = openHistory();

        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("pending", text(list, 0, R.id.blogname));
        assertEquals(url("/instagram.com/p/pending"), text(list, 0, R.id.originalurl));
        // The row was stored moments earlier, so its age is given in seconds.
        assertTrue(text(list, 0, R.id.date).endsWith(" Secs"));
        assertEquals(activity.getString(R.string.reqeust_downloading), text(list, 0, R.id.notdownload));
        assertEquals(activity.getString(R.string.download_failed), text(list, 1, R.id.notdownload));
        assertNull(text(list, 2, R.id.notdownload));
    }

    @Test
    public void ageIsToldInTheLargestUnit() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        InstaData data = new InstaData();
        // The extra second pushes each age just past a whole unit, so 5 min 1 s reads "5 Mins", 2
        // h 1 s reads "2 Hours", and 3 days 1 s reads "3 Days".
        data.reg_date = format.format(new Date(System.currentTimeMillis() - 5 * 60000 - 1000));
        assertEquals("5 Mins", data.getDownloadReadDate());
        data.reg_date = format.format(new Date(System.currentTimeMillis() - 2 * 3600000 - 1000));
        assertEquals("2 Hours", data.getDownloadReadDate());
        data.reg_date = format.format(new Date(System.currentTimeMillis() - 3 * 86400000L - 1000));
        assertEquals("3 Days", data.getDownloadReadDate());
        // A reg_date that cannot be parsed yields an empty string rather than an exception.
        data.reg_date = "not a date";
        assertEquals("", data.getDownloadReadDate());
    }

    @Test
    public void downloadAgainFetchesTheRowAndClearsItsLabel() throws Exception {
        // Every request gets the same short body, so the repeated download writes exactly one
        // file.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write("again".getBytes()));
            }
        });
        row("tester", 0);
        RecyclerView list = openHistory();
        // The service the activity started on launch is built from that intent and started with id
        // 1. Each later intent is fed to the same instance.
        ServiceController<MessengerServiceDic> service = Robolectric.buildService(MessengerServiceDic.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        contextMenu(list, 0, 0);
        // The label switches to downloading as soon as the entry is chosen, before any bytes
        // arrive.
        assertEquals(activity.getString(R.string.reqeust_downloading), text(list, 0, R.id.notdownload));
        Intent again = shadowOf(activity.getApplication()).getNextStartedService();
        service.withIntent(again).startCommand(0, 2);

        File folder = new File(Const.BASEPATH, "tester");
        // The download lands in a folder named after the row's name, and the label clears only
        // once the row is marked done.
        waitFor(() -> folder.listFiles() != null && folder.listFiles().length == 1 && text(list, 0, R.id.notdownload) == null);
        assertEquals(1, DB.getInstance(app).getDownloadStatus(url("/media/tester.jpg")));
        // One download drops the quota from its starting 30 to 29.
        assertEquals(29, DB.getInstance(app).getDownloadCount(false));

        // Subtracting more than is left clamps the quota at zero. The same entry then shows the
        // not-enough dialog and starts no service.
        DB.getInstance(app).addDownloadCount(-100);
        contextMenu(list, 0, 0);
        assertEquals(activity.getString(R.string.dlg_msg_downloadall_not_enough), message(latestDialog()));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void openUserPageUsesTheAppElseAnyViewer() throws Exception {
        row("tester", 1);
        RecyclerView list = openHistory();
        // Item 1 picked here has no row behind it, so no activity may start.
        list.performLongClick(); // the menu opened from the list itself, before any row was tapped
        idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // From here on, starting an activity needs a matching registered one. A viewer is added
        // for the view filter, so the profile link can open without the photo app.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, GalleryTest.viewFilter());
        contextMenu(list, 0, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://www.instagram.com/tester"), opened.getData());
        // With only a generic viewer, the web profile URL is used and no package is pinned.
        assertNull(opened.getPackage());

        ComponentName photoApp = new ComponentName("com.instagram.android", "com.instagram.android.Profile");
        // Once the package com.instagram.android can take the view intent, the same entry uses the
        // "_u" profile URL and pins the intent to that package.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(photoApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(photoApp, GalleryTest.viewFilter());
        contextMenu(list, 0, 1);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://instagram.com/_u/tester"), opened.getData());
        assertEquals("com.instagram.android", opened.getPackage());
    }

    @Test
    public void deleteModeRemovesTheCheckedRowsFromScreenAndDatabase() throws Exception {
        row("a", 1);
        row("b", 1);
        row("c", 1);
        RecyclerView list = openHistory();

        // Confirming with nothing checked shows no dialog.
        menu(R.id.action_delete);
        menu(R.id.action_confirm);
        assertNull(latestDialog());

        menu(R.id.action_delete);
        assertEquals(View.VISIBLE, cell(list, 0).findViewById(R.id.checkbox).getVisibility());
        // Back leaves delete mode without deleting, and the checkboxes hide again.
        activity.onBackPressed();
        idle();
        assertNull(latestDialog());
        assertEquals(View.GONE, cell(list, 0).findViewById(R.id.checkbox).getVisibility());

        menu(R.id.action_delete);
        cell(list, 0).performClick();
        // Newest first, positions 0 and 2 are "c" and "a", so only "b" should survive.
        cell(list, 2).performClick();
        menu(R.id.action_confirm);
        // The dialog states how many rows are checked; the positive button then removes them from
        // the adapter and the database.
        assertEquals(String.format(activity.getString(R.string.delete_message), 2), message(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, list.getAdapter().getItemCount());
        ArrayList<InstaData> left = DB.getInstance(app).getDownloadList();
        assertEquals(1, left.size());
        assertEquals("b", left.get(0).name);

        // The empty view is found through the list's parent. It stays hidden while a row remains
        // and shows once the last row is deleted.
        View empty = ((View) list.getParent()).findViewById(R.id.empty);
        assertEquals(View.GONE, empty.getVisibility());
        menu(R.id.action_delete);
        cell(list, 0).performClick();
        menu(R.id.action_confirm);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void downloadAllRetriesTheFailedRowsOrOffersTheReward() throws Exception {
        RecyclerView list = openHistory();
        // With no rows at all, download all only reports that there is nothing to fetch.
        menu(R.id.action_archive);
        assertEquals(activity.getString(R.string.dlg_msg_downloadall_nodata), message(latestDialog()));
        latestDialog().dismiss();

        row("a", 0);
        row("b", 1);
        row("c", 0);
        list = openHistory();
        // Drops the service start from opening the activity, so the loop below counts only the
        // retry intents.
        shadowOf(activity.getApplication()).clearStartedServices();
        menu(R.id.action_archive);
        assertEquals(activity.getString(R.string.dlg_msg_downloadall), message(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        ArrayList<String> retried = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // Each retry intent carries the row's InstaData under the "clipboardURL" extra.
            retried.add(((InstaData) started.getSerializableExtra("clipboardURL")).name);
        }
        assertEquals(2, retried.size());
        // Only the failed rows "a" and "c" are retried; "b" was already done.
        assertTrue(retried.contains("a") && retried.contains("c"));
        // A retried row is marked -1 in the database, the downloading status.
        assertEquals(-1, DB.getInstance(app).getDownloadStatus(url("/media/a.jpg")));

        DB.getInstance(app).addDownloadCount(-100);
        // Storing "a" again as failed gives download all something to retry once the quota is
        // empty.
        row("a", 0);
        openHistory();
        menu(R.id.action_archive);
        assertEquals(activity.getString(R.string.dlg_msg_downloadall_not_enough), message(latestDialog()));
    }

    @Test
    public void databaseKeepsOneRowPerMediaAndRecordsEachUrlOnce() {
        // Storing the same media a second time updates the existing row instead of adding one, so
        // one row remains and it has the newer notdownload.
        InstaData first = row("a", 1);
        first.notdownload = 0;
        DB.getInstance(app).setDownloadInfo(first);
        ArrayList<InstaData> rows = DB.getInstance(app).getDownloadList();
        assertEquals(1, rows.size());
        assertEquals(0, rows.get(0).notdownload);

        row("b", 1);
        // Rows are deleted by their no key, and a successful delete returns true.
        assertTrue(DB.getInstance(app).deleteDownloadInfo(rows.get(0).no));
        rows = DB.getInstance(app).getDownloadList();
        assertEquals(1, rows.size());
        assertEquals("b", rows.get(0).name);

        // checkDownloadURL returns true the first time a URL is seen and false after that, because
        // each URL is recorded once.
        assertTrue(DB.getInstance(app).checkDownloadURL(url("/media/a.jpg")));
        assertFalse(DB.getInstance(app).checkDownloadURL(url("/media/a.jpg")));
    }
}
