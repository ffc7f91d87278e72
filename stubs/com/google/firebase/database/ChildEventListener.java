/*
 * Stand-in for the Firebase Realtime Database's ChildEventListener (not served by any registry).
 * The in-memory database calls onChildAdded, onChildChanged and onChildRemoved; it never moves
 * children or cancels.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
