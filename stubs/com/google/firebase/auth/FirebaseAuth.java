/*
 * Stand-in for Firebase Authentication (not served by any registry). A sign-in service is not
 * rebuilt here: accounts live in memory, no e-mail is ever sent, and every result arrives later
 * on the main looper, as Firebase delivers it.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    // As on a device, where one process runs one application, the accounts, the current user and
    // the listeners belong to the running Application. Under Robolectric each test gets a fresh
    // Application, so each test starts with no accounts and nobody signed in, and listeners of
    // earlier tests never fire. Only the current application's state is held, so the activities
    // of finished tests can be collected; with no application there is one shared state.
    private static Application owner;
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || application != owner) {
            owner = application;
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return later(() -> {
            // A null e-mail or password fails the task here, while Firebase throws
            // IllegalArgumentException at once. Failures here are plain Exceptions, not Firebase's
            // FirebaseAuthException subclasses.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                throw new Exception("The email address is badly formatted.");
            }
            if (password.length() < 6) {
                throw new Exception("The password must be at least 6 characters long.");
            }
            if (accounts.containsKey(key(email))) {
                throw new Exception("The email address is already in use by another account.");
            }
            FirebaseUser user = new FirebaseUser(email, password);
            accounts.put(key(email), user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return later(() -> {
            FirebaseUser user = account(email);
            if (!user.password.equals(password)) {
                throw new Exception("The password is invalid.");
            }
            return signIn(user);
        });
    }

    public Task<AuthResult> signInAnonymously() {
        return later(() -> signIn(new FirebaseUser(null, null)));
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            for (AuthStateListener listener : listeners) {
                notify(listener);
            }
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return later(() -> {
            account(email);
            return null;
        });
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            notify(listener);
        }
        return new AuthResult() {
        };
    }

    private FirebaseUser account(String email) throws Exception {
        FirebaseUser user = accounts.get(key(email));
        if (user == null) {
            throw new Exception("There is no user record corresponding to this e-mail address.");
        }
        return user;
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    // A listener removed before its turn is not called.
    private void notify(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    // Does the work later on the main looper; the task fails with whatever the work throws.
    static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
