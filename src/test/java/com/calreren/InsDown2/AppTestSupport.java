package com.calreren.InsDown2;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calreren.InsDown2.DB.DB;
import com.calreren.InsDown2.Service.MessengerServiceDic;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's static state reset between tests (the host would start a new
 * process), a local HTTP server, the host's part of starting activities and services, and waiting
 * for the app's own threads.
 */
public abstract class AppTestSupport {
    protected MockWebServer server = new MockWebServer();
    protected Context app;

    @Before
    public void resetAppState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(DB.class, "instance", null);
        setStatic(DB.class, "mDbHelper", null);
        setStatic(DB.class, "mDb", null);
        setStatic(MessengerServiceDic.class, "clipText", "");
        Const.BASEPATH = "";
        server.start();
        Const.APPLINK_URL = url("/banner"); // the banner server of a run is this machine's
        // the user has seen the first-run explanation and granted storage; the start's own tests undo this
        app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("noti_user_explain", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected String url(String path) {
        return server.url(path).toString();
    }

    protected ActivityController<Main2Activity> startMain(Intent intent) {
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class, intent).setup();
        idle();
        return controller;
    }

    /** The host's part: creates and starts the service that the app asked for last. */
    protected MessengerServiceDic startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(MessengerServiceDic.class, intent).create().startCommand(0, 1).get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs the app's threads for a while, for what must not happen. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    protected static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }
}
