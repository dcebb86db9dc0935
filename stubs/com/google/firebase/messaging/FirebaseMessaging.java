// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which is not in this build.
// Own code written from this project's calls. getToken() answers a completed Task with a token made
// locally once per process, or the value of the system property "standin.messaging.token" when set.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String LOCAL_TOKEN = "local-" + UUID.randomUUID();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(System.getProperty("standin.messaging.token", LOCAL_TOKEN));
    }
}
