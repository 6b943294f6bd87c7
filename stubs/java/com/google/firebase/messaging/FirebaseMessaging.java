// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's push
// server: neither can be had here. Only the members MainActivity calls; getToken always fails.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** No push service is reachable, so the task completes without a token. */
    public Task<String> getToken() {
        return new Task<>(false, null);
    }
}
