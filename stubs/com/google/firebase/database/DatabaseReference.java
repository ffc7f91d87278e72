/*
 * Stand-in for the Firebase Realtime Database's DatabaseReference (not served by any registry): a
 * path in the in-memory tree of the FirebaseDatabase stand-in. Values are stored as copies, so
 * changing an object after writing it changes nothing in the database.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    private static long lastPushId;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, String.join("/", FirebaseDatabase.keys(path)), null, false, null);
    }

    /**
     * Keys with '.', '#', '$', '[' or ']' are accepted here, where Firebase throws.
     */
    public DatabaseReference child(String path) {
        return new DatabaseReference(database, this.path + "/" + path);
    }

    // The key is the time in microseconds, made unique; with its fixed width of 16 digits, later
    // keys sort after earlier ones.
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            lastPushId = Math.max(System.currentTimeMillis() * 1000, lastPushId + 1);
            return child("-" + lastPushId);
        }
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    // A null value removes the node.
    public void setValue(Object value) {
        Map<String, Object> write = new HashMap<>();
        write.put(path, FirebaseDatabase.toTree(value));
        database.write(write);
    }

    // The keys may be paths below this one ("a/b"); all values are written at once.
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> write = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            write.put(child(entry.getKey()).path, FirebaseDatabase.toTree(entry.getValue()));
        }
        database.write(write);
    }

    public void removeValue() {
        setValue(null);
    }
}
