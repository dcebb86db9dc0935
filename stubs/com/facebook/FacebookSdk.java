// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login/-share), which is not in this build.
// Own code written from this project's calls; nothing reaches Facebook. See login/LoginManager.java.
package com.facebook;

import android.content.Context;

import java.io.File;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {}

    public static synchronized void sdkInitialize(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    /** The context given to sdkInitialize, else the running application. */
    public static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            try {
                // The SDK does not look up the running application: without sdkInitialize, its
                // getApplicationContext throws FacebookSdkNotInitializedException.
                Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                sdkInitialize(app);
            } catch (Exception e) {
                throw new IllegalStateException("The SDK has not been initialized", e);
            }
        }
        return applicationContext;
    }

    public static File getCacheDir() {
        return getApplicationContext().getCacheDir();
    }
}
