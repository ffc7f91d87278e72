/*
 * Stand-in for the Firebase Realtime Database's DatabaseError (not served by any registry): the
 * in-memory database never cancels a listener, so no error is ever made.
 */
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
