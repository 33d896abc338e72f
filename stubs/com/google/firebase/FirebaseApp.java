/*
 * Stand-in for Firebase, which needs Google Play services and its servers that cannot be had here.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
