/*
 * Stand-in for Crashlytics and Fabric, whose crash reporting servers cannot be had here. Nothing is
 * reported.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
