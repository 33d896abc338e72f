/*
 * Application subclass that starts app-wide services at process launch: MultiDex, Firebase, a push
 * topic subscription, Google Analytics tracking and Crashlytics.
 */
package com.calreren.InsDown2.Model;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calreren.InsDown2.util.Log;

import io.fabric.sdk.android.Fabric;

/**
 * 앱의 Application Start 정의 클래스
 */


public class MyAppInfo extends MultiDexApplication {

    public static Tracker tracker;

    public static GoogleAnalytics analytics;

    @Override
    public void onCreate() {

        MultiDex.install(this);
        FirebaseApp.initializeApp(this);


        // The heart topic is subscribed only if a token already exists; when getToken returns null
        // on first launch, no subscription is made here.
        String pushtoken = FirebaseInstanceId.getInstance().getToken();
        Log.d("pushtoken : " + pushtoken);

        if(pushtoken != null) {
            FirebaseMessaging.getInstance().subscribeToTopic("heart");
        }

        analytics = GoogleAnalytics.getInstance(this);
        // Hits are stored locally and sent every 1800 seconds, that is, every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        // super.onCreate runs only after the services above are set up, and Fabric with
        // Crashlytics starts last.
        super.onCreate();

        Fabric.with(this, new Crashlytics());
    }





    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
