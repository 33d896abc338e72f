/*
 * Checks the main screen's gallery of the default save folder, and the PhotoView pager, against
 * files the test writes itself. put creates a file under the default folder with a modified time
 * one minute later than the last, and gives its parent folder the same time, so the expected
 * newest-first order is known. The helpers find RecyclerView cells, read each cell's or page's
 * private mFile by reflection, run toolbar menu items and tap cells, idling the main looper after
 * each action. The tests cover listing and ordering, opening folders and files, sharing and
 * playing, delete mode, reloading on the download-done broadcast, and the start button.
 */
package com.calreren.InsDown2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calreren.InsDown2.util.View.ItemPagerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 and 6: the gallery of the save folder and the photo viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestSupport {
    /**
     * Static so that times keep rising across put calls; each put adds 60000 ms.
     */
    static long time = 1700000000000L;

    File put(String path) throws Exception {
        File f = new File(Const.getDefaultPath(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), path.getBytes());
        // The pre-increment gives each file a later time than the previous one, e.g. 1700000060000
        // for the first and 1700000120000 for the second.
        f.setLastModified(time += 60000);
        // The folder gets the time of the file just written, so it sorts where its newest file
        // would.
        f.getParentFile().setLastModified(time);
        return f;
    }

    RecyclerView list(Main2Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    File shown(Main2Activity activity, int position) throws Exception {
        // mFile is the private field that holds the file a cell or page shows.
        return (File) readField(cell(activity, position), "mFile");
    }

    View cell(Main2Activity activity, int position) {
        // Works only for positions the RecyclerView has laid out; the lists read here stay near
        // the top.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static Object readField(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    void menu(Main2Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    void tap(Main2Activity activity, int position) {
        cell(activity, position).performClick();
        idle();
    }

    @Test
    public void galleryListsFilesAndFoldersNewestFirst() throws Exception {
        Main2Activity empty = startMain(new Intent()).get();
        // With no files, the empty view is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());

        File old = put("old.jpg");
        File user = put("tester/a.jpg").getParentFile();
        put("tester/folder_info.txt");
        new File(Const.getDefaultPath(), "emptyfolder").mkdirs();
        put("folder_info.json");
        put("partial.jpg_tmp");
        File newest = put("new.mp4");

        Main2Activity activity = startMain(new Intent()).get();
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        // Three items: new.mp4, the tester folder and old.jpg; the folder_info files, the _tmp
        // file and the empty folder are not listed.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals(newest, shown(activity, 0));
        assertEquals(user, shown(activity, 1));
        assertEquals(old, shown(activity, 2));
        // A folder cell shows its name and a count, here 1, because folder_info.txt is not
        // counted.
        assertEquals("tester (1)", ((TextView) cell(activity, 1).findViewById(R.id.foldername)).getText().toString());
        // The .mp4 at the top shows the video icon.
        assertEquals(View.VISIBLE, cell(activity, 0).findViewById(R.id.videoicon).getVisibility());
    }

    @Test
    public void filesThatShareTheirTimesStillListNewestFirst() throws Exception {
        for (int i = 0; i < 100; i++) {
            File f = new File(Const.getDefaultPath(), "same" + i + ".jpg");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1});
            // Only three different times across 100 files, i % 3 seconds apart, so the sort must
            // handle many ties and still put a file with the latest time first.
            f.setLastModified(1700000000000L + i % 3 * 1000);
        }
        Main2Activity activity = startMain(new Intent()).get();
        assertEquals(100, list(activity).getAdapter().getItemCount());
        assertEquals(1700000002000L, shown(activity, 0).lastModified());
    }

    @Test
    public void folderOpensAsSubListWithUpButtonAndShowUser() throws Exception {
        put("tester/a.jpg");
        put("tester/b.jpg");
        put("top.jpg");
        Main2Activity activity = startMain(new Intent()).get();
        // Position 1 is the tester folder; top.jpg was written last and comes first.
        tap(activity, 1);

        assertEquals(2, list(activity).getAdapter().getItemCount());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Inside a user folder the show-user item becomes visible.
        assertTrue(toolbar.getMenu().findItem(R.id.action_showuser).isVisible());

        // With activity checks on, a start that resolves to nothing fails, so a browser activity
        // with a VIEW http filter is registered first.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "Browser"), viewFilter());
        menu(activity, R.id.action_showuser);
        // Show-user opens the owner's profile page, named after the folder.
        assertEquals(Uri.parse("http://www.instagram.com/tester"), shadowOf(activity).getNextStartedActivity().getData());

        // the up button
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The up button is the toolbar's ImageButton child.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
        // Back at the top list: top.jpg and the folder again.
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertFalse(toolbar.getMenu().findItem(R.id.action_showuser).isVisible());

        tap(activity, 1);
        // Back from inside a folder returns to the top list without a dialog.
        activity.onBackPressed();
        idle();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertNull(latestDialog());
    }

    static IntentFilter viewFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        return filter;
    }

    @Test
    public void fileOpensPhotoViewThatPagesSharesAndPlays() throws Exception {
        File photo = put("a.jpg");
        File video = put("b.mp4");
        put("tester/c.jpg");
        Main2Activity activity = startMain(new Intent()).get();
        // The order is tester folder, b.mp4, a.jpg, so position 2 is a.jpg.
        tap(activity, 2);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        // STARTPOS is 1 rather than 2 because the viewer's list leaves out the folder.
        assertEquals(1, opened.getIntExtra("STARTPOS", -1));
        PhotoView viewer = Robolectric.buildActivity(PhotoView.class, opened).setup().get();
        idle();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // Two pages: only the top-level files, not c.jpg inside the folder.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        ItemPagerView page = page(pager, photo);

        page.findViewById(R.id.share).performClick();
        // Sharing starts a chooser; the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is handed out through the app's FileProvider authority, not as a file path.
        assertEquals("com.calreren.InsDown2.fileprovider", stream.getAuthority());

        pager.setCurrentItem(0);
        idle();
        ItemPagerView videoPage = page(pager, video);
        assertEquals(View.VISIBLE, videoPage.findViewById(R.id.videoicon).getVisibility());
        videoPage.findViewById(R.id.share).performClick();
        Intent shareVideo = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", shareVideo.getType());

        videoPage.findViewById(R.id.videoicon).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals("video/*", play.getType());
        assertEquals("com.calreren.InsDown2.fileprovider", play.getData().getAuthority());
        // The player gets a content URI with read permission granted.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // With activity checks on and no player registered, the tap must end in the share_error
        // toast rather than a crash.
        shadowOf(viewer.getApplication()).checkActivities(true);
        videoPage.findViewById(R.id.videoicon).performClick();
        assertEquals(viewer.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());
    }

    ItemPagerView page(ViewPager pager, File file) throws Exception {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ItemPagerView page = (ItemPagerView) pager.getChildAt(i);
            // Pages exist only near the current item, so the search covers the pager's present
            // children.
            if (file.equals(readField(page, "mFile"))) return page;
        }
        throw new AssertionError("no page for " + file);
    }

    @Test
    public void deleteModeDeletesOnlyTheCheckedItemsAfterAsking() throws Exception {
        File keep = put("keep.jpg");
        File folder = put("tester/a.jpg").getParentFile();
        File gone = put("gone.jpg");
        Main2Activity activity = startMain(new Intent()).get();

        menu(activity, R.id.action_delete);
        // Delete mode shows a checkbox on each cell.
        assertEquals(View.VISIBLE, cell(activity, 0).findViewById(R.id.checkbox).getVisibility());
        menu(activity, R.id.action_confirm);
        // Confirming with nothing checked leaves delete mode without asking.
        assertNull(latestDialog());
        assertEquals(View.GONE, cell(activity, 0).findViewById(R.id.checkbox).getVisibility());

        menu(activity, R.id.action_delete);
        // Position 0 is gone.jpg and 1 the tester folder; keep.jpg at 2 stays unchecked.
        tap(activity, 0);
        tap(activity, 1);
        assertTrue(((CheckBox) cell(activity, 1).findViewById(R.id.checkbox)).isChecked());
        menu(activity, R.id.action_confirm);
        // The message gives the number of checked items, here 2.
        assertEquals(String.format(activity.getString(R.string.delete_message), 2), message(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Cancelling deletes nothing.
        assertTrue(gone.exists() && folder.exists());

        menu(activity, R.id.action_delete);
        tap(activity, 0);
        tap(activity, 1);
        menu(activity, R.id.action_confirm);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(gone.exists());
        // A checked folder is removed together with its contents.
        assertFalse(folder.exists());
        assertTrue(keep.exists());
        // The list reloads with keep.jpg alone.
        assertEquals(1, list(activity).getAdapter().getItemCount());

        menu(activity, R.id.action_delete);
        // Back leaves delete mode without a dialog.
        activity.onBackPressed();
        idle();
        assertNull(latestDialog());
        assertEquals(View.GONE, cell(activity, 0).findViewById(R.id.checkbox).getVisibility());

        View empty = ((View) list(activity).getParent()).findViewById(R.id.empty);
        assertEquals(View.GONE, empty.getVisibility());
        menu(activity, R.id.action_delete);
        tap(activity, 0);
        menu(activity, R.id.action_confirm);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Deleting the last item brings the empty view back.
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void downloadDoneReloadsTheListAndStepsTheRateDialog() throws Exception {
        Main2Activity activity = startMain(new Intent()).get();
        View empty = ((View) list(activity).getParent()).findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        for (int i = 0; i < 10; i++) put("p" + i + ".jpg");
        // The same action the download path broadcasts; the screen reloads its list on it.
        activity.sendBroadcast(new Intent("com.calreren.InsDown.DOWNLOADDONE"));
        idle();
        assertEquals(10, list(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, empty.getVisibility());
        SharedPreferences pref = activity.getSharedPreferences("UserInfo", 0);
        // After the reload with ten files, the stored rate value is 100 and the rating dialog is
        // shown.
        assertEquals(100, pref.getInt("rate", 0));
        AlertDialog rate = latestDialog();
        assertEquals("평가하기", rate.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        rate.dismiss();

        put("p10.jpg");
        activity.sendBroadcast(new Intent("com.calreren.InsDown.DOWNLOADDONE"));
        idle();
        assertEquals(11, list(activity).getAdapter().getItemCount());
        // A later reload does not show the dialog again.
        assertNull(latestDialog());
    }

    @Test
    public void startButtonOpensThePhotoAppOrSaysItIsMissingAndHidesOnScroll() throws Exception {
        for (int i = 0; i < 30; i++) put("p" + i + ".jpg");
        Main2Activity activity = startMain(new Intent()).get();
        View button = activity.findViewById(R.id.instarun);

        button.performClick();
        // With the photo app not installed, the button only shows the not_insta toast.
        assertEquals(activity.getString(R.string.not_insta), ShadowToast.getTextOfLatestToast());

        ComponentName launcher = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a MAIN/LAUNCHER activity so the package resolves to a launch intent.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, main);
        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Skips other activities started earlier, including any without a component.
        while (started != null && started.getComponent() != null && !launcher.equals(started.getComponent())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(launcher, started.getComponent());

        list(activity).scrollBy(0, 200);
        idle();
        // Scrolling down hides the button and scrolling back up shows it; 30 files make the list
        // long enough to scroll.
        assertEquals(View.GONE, button.getVisibility());
        list(activity).scrollBy(0, -100);
        idle();
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
