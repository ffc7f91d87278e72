/*
 * Stand-in for Firebase's FirebaseApp (Firebase is not served by any registry). The other
 * stand-ins need no set-up, so there is nothing to initialise.
 */
package com.google.firebase;

import android.content.Context;

/**
 * Does nothing and returns nothing here; Firebase's initializeApp reads the app's Firebase options
 * and returns the app.
 */
public class FirebaseApp {

    private FirebaseApp() {
    }

    public static void initializeApp(Context context) {
    }
}
