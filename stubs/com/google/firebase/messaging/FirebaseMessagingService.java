// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (see FirebaseMessaging.java).
// Nothing delivers messages in this build: a test creates the subclass (e.g. with Robolectric's
// setupService) and calls onMessageReceived(new RemoteMessage(map)) or onNewToken(token) itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
