/*
 * Stand-in for Firebase, which needs Google Play services and its servers that cannot be had here.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    /**
     * No push registration here, so there is no token.
     */
    public String getToken() {
        return null;
    }
}
