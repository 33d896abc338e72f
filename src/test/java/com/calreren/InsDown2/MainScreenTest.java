/*
 * Robolectric tests of the main activity: drawer navigation, the save folder setting, the settings
 * file, and the linked app loaded from a banner URL on the mock server. They also cover the
 * first-run explain and storage-permission dialogs, the prompt about an older app, the order in
 * which back unwinds the screen, and the service's foreground notification. nav and shownFragment
 * drive the drawer and report which fragment fills the main frame. serveBanner points
 * Const.APPLINK_URL at the mock server. Several tests change the static Const.BASEPATH, so later
 * assertions read whatever the last settings save or start put there.
 */
package com.calreren.InsDown2;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.EditText;

import com.calreren.InsDown2.DB.DB;
import com.calreren.InsDown2.Fragment.HistoryTypeFragment;
import com.calreren.InsDown2.Fragment.PhotoTypeFragment;
import com.calreren.InsDown2.Model.InstaData;
import com.calreren.InsDown2.Service.MessengerServiceDic;
import com.calreren.InsDown2.util.NModelLoadAndSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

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
 * Jobs 1 (its dialogs), 8, 9 and 10: the drawer, the settings screen, the linked app, the first-run
 * dialogs, back and exit, and the service's foreground notice.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    /**
     * Fires a drawer item by id and idles, so the fragment swap, dialog or activity start has
     * happened before the caller checks.
     */
    static void nav(Main2Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static Object shownFragment(Main2Activity activity) {
        // The fragment in the main frame, or null if none is attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainframe);
    }

    @Test
    public void drawerSwapsListsAndOpensHelpSettingAndShare() throws Exception {
        Main2Activity activity = startMain(new Intent()).get();
        // The gallery fragment is shown on start, and the history and download items swap between
        // the two fragments.
        assertTrue(shownFragment(activity) instanceof PhotoTypeFragment);
        nav(activity, R.id.nav_history);
        assertTrue(shownFragment(activity) instanceof HistoryTypeFragment);
        nav(activity, R.id.nav_download);
        assertTrue(shownFragment(activity) instanceof PhotoTypeFragment);

        nav(activity, R.id.nav_help);
        // The help dialog renders explain_message as HTML, so the expected text goes through the
        // same HTML step first.
        assertEquals(android.text.Html.fromHtml(activity.getString(R.string.explain_message)).toString(), message(latestDialog()));
        latestDialog().dismiss();

        // Clears earlier starts so the next started activity is the one the settings item
        // launches.
        shadowOf(activity).clearNextStartedActivities();
        nav(activity, R.id.nav_setting);
        assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        nav(activity, R.id.nav_share);
        // Share goes through a chooser: the real share intent sits inside the started intent under
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.app_name) + ":\n" + activity.getString(R.string.shareurl),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsScreenChangesTheSaveFolderForDownloadsAndGallery() throws Exception {
        ActivityController<Main2Activity> main = startMain(new Intent());
        // Before any setting is saved, BASEPATH is the default path.
        assertEquals(Const.getDefaultPath(), Const.BASEPATH);

        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        EditText path = (EditText) setting.findViewById(R.id.savepath);
        assertEquals(Const.getDefaultPath(), path.getText().toString());
        File folder = new File(app.getFilesDir(), "Saved");
        path.setText(folder.getPath());
        // Saving writes the typed folder to the settings file, sets BASEPATH to it and finishes
        // the screen.
        setting.findViewById(R.id.save).performClick();
        assertTrue(setting.isFinishing());
        assertEquals(folder.getPath(), Const.BASEPATH);
        assertEquals(folder.getPath(), Const.getSetting(app).get(Setting.KEY_SAVEPATH));

        InstaData data = new InstaData();
        data.name = "tester";
        data.downloadURL = "http://127.0.0.1/media/a.jpg";
        // getDestPath places the file in a sub-folder named after data.name under the new folder.
        File dest = Const.getDestPath(data, Const.getSettingPath(app));
        assertEquals(new File(folder, "tester"), dest.getParentFile());
        Files.write(dest.toPath(), new byte[]{1});

        // Pausing and resuming the main screen reloads the gallery from the new folder, so the one
        // file just written appears as one item.
        main.pause().resume();
        idle();
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // the next start keeps the user's folder and does not seed the count again
        DB.getInstance(app).addDownloadCount(-10);
        startMain(new Intent());
        assertEquals(folder.getPath(), Const.BASEPATH);
        // The first start put 30 in the count, less the 10 taken gives 20; seeding again would
        // have reset it.
        assertEquals(20, DB.getInstance(app).getDownloadCount(false));
    }

    @Test
    public void settingsFileIsWrittenOnlyWhenThereIsNone() {
        String path = Const.getSettingPath(app);
        // With no settings file present, initSetting writes the default count and path.
        Setting.initSetting(path, app);
        HashMap<String, String> written = Const.getSetting(app);
        assertEquals(Const.DEFAULT_DOWNLOADCOUNT, written.get(Setting.KEY_DOWNLOADCOUNT));
        assertEquals(Const.getDefaultPath(), written.get(Setting.KEY_SAVEPATH));

        written.put(Setting.KEY_SAVEPATH, "/elsewhere");
        NModelLoadAndSave.writeBaseData(written, path);
        // With a file present, initSetting loads it into BASEPATH and leaves it as written.
        Setting.initSetting(path, app);
        assertEquals("/elsewhere", Const.BASEPATH);
        assertEquals("/elsewhere", Const.getSetting(app).get(Setting.KEY_SAVEPATH));
    }

    /**
     * Answers the banner path with the given text and any other path, such as the icon URL, with a
     * short image body.
     */
    void serveBanner(String json) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/banner")) return new MockResponse().setBody(json);
                return new MockResponse().setBody(new Buffer().write(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
            }
        });
        Const.APPLINK_URL = url("/banner");
    }

    static MenuItem linkedApp(Main2Activity activity) {
        // The linked app is added to the drawer menu under item id 1; null means it was left out.
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(1);
    }

    @Test
    public void linkedAppFromTheBannerServerIsAddedToTheDrawerAndOpens() throws Exception {
        serveBanner("{\"image_9578\":\"" + url("/icon.png") + "\",\"android_url\":\"market://details?id=com.example.other\","
                + "\"packagename\":\"com.example.other\",\"name\":\"Other app\"}");
        Main2Activity activity = startMain(new Intent()).get();
        // The banner is fetched in the background, so the test waits until the item shows up.
        waitFor(() -> linkedApp(activity) != null);

        assertEquals("Other app", linkedApp(activity).getTitle().toString());
        // The banner's icon is downloaded and saved to a per-package file.
        assertTrue(new File(Const.myAppFileIcon(activity, "com.example.other")).exists());
        shadowOf(activity).clearNextStartedActivities();
        // Tapping the added item opens the banner's android_url.
        nav(activity, 1);
        assertEquals(Uri.parse("market://details?id=com.example.other"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void linkedAppIsLeftOutWhenInstalledOrTheAnswerIsBad() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.other";
        // Three answers must each leave the app out: one naming an installed package, one with a
        // malformed package name, and one that is not JSON.
        shadowOf(app.getPackageManager()).installPackage(installed);
        for (String answer : new String[]{
                "{\"packagename\":\"com.example.other\",\"name\":\"Other app\"}",
                "{\"packagename\":\"not a package\",\"name\":\"Bad\"}",
                "not json"}) {
            serveBanner(answer);
            // The request count taken before the start lets the wait tell when this start's banner
            // request arrives. settle() then lets the answer be handled before the item is checked
            // for absence.
            int before = server.getRequestCount();
            Main2Activity activity = startMain(new Intent()).get();
            waitFor(() -> server.getRequestCount() > before);
            settle();
            assertNull(linkedApp(activity));
        }
    }

    @Test
    public void firstStartExplainsOnceAsksForStorageAndOffersSettingsWhenDenied() throws Exception {
        // Clearing UserInfo makes this a first run. Storage permission is denied, so the explain
        // dialog and then the permission request appear.
        app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main2Activity activity = startMain(new Intent()).get();

        assertEquals(activity.getString(R.string.noti_user_explain), message(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Accepting the explanation stores the noti_user_explain flag and then asks for storage
        // permission.
        assertTrue(app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("noti_user_explain", false));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered by hand with request code 1000. The dialog that follows offers
        // this app's details page in the system settings.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity).clearNextStartedActivities();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.calreren.InsDown2", settings.getDataString());

        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After a second denial, the negative button finishes the activity.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        startMain(new Intent());
        // With the flag stored, a later start shows no dialog.
        assertNull(latestDialog());
    }

    @Test
    public void oldAppPromptOpensItsDetailsPage() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.calreren.InsDown";
        // Installing a package under the older app's name makes the main screen show the preappmsg
        // prompt.
        shadowOf(app.getPackageManager()).installPackage(old);
        Main2Activity activity = startMain(new Intent()).get();

        assertEquals(activity.getString(R.string.preappmsg), message(latestDialog()));
        shadowOf(activity).clearNextStartedActivities();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the system details page of that older package.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.calreren.InsDown", details.getDataString());
    }

    @Test
    public void backClosesDrawerThenDeleteModeThenSubFolderElseAsksBeforeExit() throws Exception {
        File folder = new File(Const.getDefaultPath(), "tester");
        // Two files in one sub-folder make the gallery's first cell that folder.
        folder.mkdirs();
        Files.write(new File(folder, "a.jpg").toPath(), new byte[]{1});
        Files.write(new File(folder, "b.jpg").toPath(), new byte[]{2});
        Main2Activity activity = startMain(new Intent()).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        // The drawer opens without animation. The first back only starts closing it, so the loop
        // below runs the slide to its end.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        for (int i = 0; i < 20; i++) { // the host's frames, as the drawer slides shut
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Opening the folder, then delete mode, then checking a file sets up three layers for back
        // to unwind.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.onBackPressed();
        idle();
        PhotoTypeFragment gallery = (PhotoTypeFragment) shownFragment(activity);
        // The first back after checking only leaves delete mode; the gallery is still inside the
        // sub-folder.
        assertTrue(gallery.isSubfoler());

        activity.onBackPressed();
        idle();
        // The next back returns to the top level without any dialog.
        assertFalse(gallery.isSubfoler());
        assertNull(latestDialog());

        activity.onBackPressed();
        idle();
        // Only at the top level does back ask before exiting. No keeps the activity open and Yes
        // finishes it.
        assertEquals(activity.getString(R.string.exit_alert_msg), message(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Both files are still there, so leaving delete mode by back deleted nothing.
        assertEquals(2, folder.listFiles().length);
    }

    @Test
    public void tappingTheForegroundNoticeStopsTheService() throws Exception {
        startMain(new Intent());
        MessengerServiceDic service = startRequestedService();
        service.onStartCommand(new Intent(app, MessengerServiceDic.class), 0, 2); // started again
        idle();
        // A second start of the service does not make it stop itself.
        assertFalse(shadowOf(service).isStoppedBySelf());

        Notification notice = shadowOf(service).getLastForegroundNotification();
        // The notification's PendingIntent is sent as a tap would send it, and that makes the
        // service stop itself.
        notice.contentIntent.send();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
