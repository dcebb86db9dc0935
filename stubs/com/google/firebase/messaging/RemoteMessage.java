// Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessaging.java).
// A test builds one with new RemoteMessage(Map<String, String> data).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        // Copied and read-only; null data is taken as empty.
        this.data = Collections.unmodifiableMap(new HashMap<>(data == null ? Collections.<String, String>emptyMap() : data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
