/*
 * Stand-in for Firebase Authentication's FirebaseUser (not served by any registry): an account
 * held in memory by the FirebaseAuth stand-in. Anonymous users have no e-mail address.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseUser {

    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String email;
    final String password;
    private String displayName;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.later(() -> {
            // A request with no name set clears the name here; Firebase leaves the name as it was.
            displayName = request.displayName;
            return null;
        });
    }

    // Sends nothing.
    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.later(() -> null);
    }
}
