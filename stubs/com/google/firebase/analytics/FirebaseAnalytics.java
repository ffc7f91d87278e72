/*
 * Stand-in for Firebase Analytics (not served by any registry): the app only obtains the
 * instance, so it records nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // Gives a new instance on every call, where Firebase gives one shared instance.
        return new FirebaseAnalytics();
    }
}
