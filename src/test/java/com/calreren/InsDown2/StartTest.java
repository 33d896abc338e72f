package com.calreren.InsDown2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calreren.InsDown2.Model.MyAppInfo;
import com.calreren.InsDown2.Service.MessengerServiceDic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
public class StartTest {

    @Test
    public void appBootsIntoTheMainScreenAndStartsTheService() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyAppInfo);

        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.app_title), activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.instarun).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingroot).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MessengerServiceDic.class.getName(), started.getComponent().getClassName());
        MessengerServiceDic service = Robolectric.buildService(MessengerServiceDic.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
