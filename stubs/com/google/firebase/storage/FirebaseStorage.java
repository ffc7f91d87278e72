/*
 * Stand-in for Cloud Storage for Firebase (not served by any registry, and its server can't be
 * had): a folder on this machine stands for the bucket. Its path is the system property
 * firebase.storage.dir, by default the folder firebase-storage in the system's temporary folder;
 * the object "Playbacks/a/b.mp3" is the file of that path under it.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private FirebaseStorage() {
    }

    /**
     * Gives a new instance each call; Firebase returns a shared one.
     */
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location);
    }
}
