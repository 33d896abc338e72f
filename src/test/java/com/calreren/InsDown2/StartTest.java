/*
 * Checks one launch of the app under Robolectric: the application class, the main activity's first
 * visible state and the foreground start of MessengerServiceDic. The PNG is written only after
 * every assertion passes, because a failing assertion ends the test first.
 */
package com.calreren.InsDown2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calreren.InsDown2.Model.MyAppInfo;
import com.calreren.InsDown2.Service.MessengerServiceDic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the app from its manifest as Android does, and saves a screenshot of the main
 * screen to target/main-screen.png. `mvn -B test -Dtest=StartTest` runs just this.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestSupport {

    @Test
    public void appBootsIntoTheMainScreenAndStartsTheService() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyAppInfo);

        Main2Activity activity = startMain(new Intent()).get();

        assertEquals(activity.getString(R.string.app_title), activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.instarun).getVisibility());
        // No load is running at start, so the loading view is hidden and the empty view below is
        // shown in its place.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingroot).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        MessengerServiceDic service = startRequestedService();
        // A service that called startForeground leaves a recorded notification, so null here means
        // it never went to the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a width or height of zero makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target folder throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
