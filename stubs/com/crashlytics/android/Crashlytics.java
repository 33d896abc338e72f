/*
 * Stand-in for Crashlytics and Fabric, whose crash reporting servers cannot be had here. Nothing is
 * reported.
 */
package com.crashlytics.android;

public class Crashlytics {
}
