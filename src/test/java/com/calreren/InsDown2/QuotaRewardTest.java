/*
 * Robolectric tests of the download quota kept in DB. The settings file seeds it only on the first
 * start. It shows as a badge on the toolbar's count item and never goes below zero. Once it runs
 * out, clipboard links are recorded but not downloaded, and a notice leads to the reward dialog,
 * which can add to the quota. The mock server plays the post pages, and the clipboard drives the
 * running service the way a user copying links would.
 */
package com.calreren.InsDown2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.calreren.InsDown2.DB.DB;
import com.calreren.InsDown2.Model.InstaData;
import com.calreren.InsDown2.util.NModelLoadAndSave;
import com.calreren.InsDown2.util.View.BadgeDrawable;
import com.google.android.gms.ads.reward.RewardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 and 4: the remaining-download quota, its badge and limit notice, and the reward.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotaRewardTest extends AppTestSupport {

    int remaining() {
        // The quota as read with the false flag, which is the value the badge and the dialogs
        // follow in these tests.
        return DB.getInstance(app).getDownloadCount(false);
    }

    /**
     * Reads the badge text by reflection from the private mCount field of the BadgeDrawable layer
     * inside the count item's icon. Renaming that field or that layer id breaks this helper.
     */
    String badge(Main2Activity activity) throws Exception {
        LayerDrawable icon = (LayerDrawable) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_downloadcount).getIcon();
        Field count = BadgeDrawable.class.getDeclaredField("mCount");
        count.setAccessible(true);
        return (String) count.get(icon.findDrawableByLayerId(R.id.ic_badge));
    }

    @Test
    public void quotaIsSeededOnceFromTheSettingsFileAndShownAsBadge() throws Exception {
        HashMap<String, String> settings = new HashMap<>();
        settings.put(Setting.KEY_DOWNLOADCOUNT, "7");
        // The settings file is written before the first start, so the seeded quota is 7, not the
        // default.
        NModelLoadAndSave.writeBaseData(settings, Const.getSettingPath(app));

        Main2Activity activity = startMain(new Intent()).get();
        assertEquals(7, remaining());
        assertEquals("7", badge(activity));

        settings.put(Setting.KEY_DOWNLOADCOUNT, "50");
        NModelLoadAndSave.writeBaseData(settings, Const.getSettingPath(app));
        // A changed file on a later start does not change the quota: it stays 7.
        startMain(new Intent());
        assertEquals(7, remaining());

        // addDownloadCount returns the new count, which clamps at 0 instead of going negative.
        assertEquals(0, DB.getInstance(app).addDownloadCount(-100));
        assertEquals(0, DB.getInstance(app).getDownloadCount(true));
    }

    @Test
    public void atZeroTheLinkIsRecordedNotDownloadedAndTheNoticeOffersTheReward() throws Exception {
        // The server answers on its own threads while the test reads this list, hence a
        // thread-safe list.
        List<String> requested = new CopyOnWriteArrayList<>();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.add(request.getPath());
                // Every page answers with an og:image tag pointing at its own path plus
                // "media.jpg", so each post link resolves to a media URL on the server.
                return new MockResponse().setBody("<html><head><meta property=\"og:image\" content=\""
                        + url(request.getPath() + "media.jpg") + "\"/></head></html>");
            }
        });
        ActivityController<Main2Activity> main = startMain(new Intent());
        startRequestedService();
        DB.getInstance(app).addDownloadCount(-100);
        // Draining and then adding 1 leaves exactly one download, so the first link is fetched and
        // the second meets an empty quota.
        DB.getInstance(app).addDownloadCount(1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The last download posts the done notice; the limit notice after it must keep its own intent.
        clipboard.setPrimaryClip(ClipData.newPlainText("", url("/instagram.com/p/ONE")));
        waitFor(() -> remaining() == 0 && shadowOf(notices).getNotification(10) != null);
        clipboard.setPrimaryClip(ClipData.newPlainText("", url("/instagram.com/p/TWO")));
        waitFor(() -> shadowOf(notices).getNotification(11) != null);
        settle();

        InstaData row = DB.getInstance(app).getDownloadList().get(0);
        assertEquals(url("/instagram.com/p/TWO"), row.origianl);
        // The second link is stored as a row marked 0, not downloaded. Its page was fetched but
        // its media was not, and only the first link's file exists.
        assertEquals(0, row.notdownload);
        assertTrue(requested.contains("/instagram.com/p/TWO/"));
        assertFalse(requested.contains("/instagram.com/p/TWO/media.jpg"));
        assertEquals(1, new File(Const.BASEPATH).listFiles(File::isFile).length);

        Notification notice = shadowOf(notices).getNotification(11);
        assertEquals(app.getString(R.string.download_noti), shadowOf(notice).getContentText());
        // The intent saved in the notice's PendingIntent is delivered both to the running activity
        // and to a fresh start, and each time it opens the reward dialog.
        Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();

        main.newIntent(tapped);
        idle();
        assertEquals(app.getString(R.string.reward_dlg_msg), message(latestDialog()));

        startMain(tapped);
        assertEquals(app.getString(R.string.reward_dlg_msg), message(latestDialog()));
    }

    @Test
    public void rewardDialogAddsFiveWhenNoAdLoadsAndTheRewardWhenOneIsWatched() throws Exception {
        Main2Activity activity = startMain(new Intent()).get();
        // A fresh install starts with a quota of 30.
        assertEquals(30, remaining());

        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_downloadcount));
        idle();
        // No ad loads in tests, so accepting the reward dialog adds 5 directly, shows the add5
        // message and updates the badge to 35.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(35, remaining());
        assertEquals(activity.getString(R.string.action_rewarafile_add5), message(latestDialog()));
        assertEquals("35", badge(activity));

        // A watched-ad reward passed to onRewarded raises the quota to 35 plus
        // Const.REMAINCOUNT_ADD; the item's own amount of 1 is not what the test expects to be
        // added.
        activity.onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return "download";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        });
        idle();
        assertEquals(35 + Const.REMAINCOUNT_ADD, remaining());
    }
}
