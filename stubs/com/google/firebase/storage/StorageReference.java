/*
 * Stand-in for Cloud Storage for Firebase's StorageReference (not served by any registry): an
 * object in the folder that stands for the bucket (see the FirebaseStorage stand-in). Results
 * arrive later, on the main looper.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // Joins the paths as given, without Firebase's slash normalising.
        return new StorageReference(path + "/" + pathString);
    }

    // A file: Uri of the object's file.
    public Task<Uri> getDownloadUrl() {
        return later(() -> Uri.fromFile(file()));
    }

    // Copies the object's file to destination.
    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(later(() -> {
            Files.copy(file().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        }));
    }

    private File file() throws FileNotFoundException {
        String bucket = System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
        File file = new File(bucket, path).getAbsoluteFile();
        if (!file.isFile()) {
            // A missing object fails with FileNotFoundException here; Firebase fails with a
            // StorageException.
            throw new FileNotFoundException("Object does not exist at location " + path + " (" + file + ")");
        }
        return file;
    }

    // Does the work later on the main looper; the task fails with whatever the work throws.
    private static <T> Task<T> later(Callable<T> work) {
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
