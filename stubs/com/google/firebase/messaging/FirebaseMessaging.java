/*
 * Stand-in for Firebase Cloud Messaging (not served by any registry): no messages arrive, and
 * subscribing to a topic succeeds at once. As with any play-services Task, listeners added to the
 * completed task are still called later, on the main looper.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private FirebaseMessaging() {
    }

    /**
     * Gives a new instance each call; Firebase returns one shared instance.
     */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }
}
