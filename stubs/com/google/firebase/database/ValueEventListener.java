/*
 * Stand-in for the Firebase Realtime Database's ValueEventListener (not served by any registry).
 * The in-memory database never cancels a listener.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
