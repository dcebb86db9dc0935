// Stand-in for the Play Install Referrer library 2.2 (com.android.installreferrer:installreferrer), which is not in this build.
// Own code written from this project's calls. See InstallReferrerClient.java.
// No Play Store is asked. startConnection answers on the main thread:
// - OK, when a test's own call InstallReferrerClient.setTestReferrer(referrer, clickSeconds,
//   installBeginSeconds) or the system property "standin.installreferrer" gave a referrer string;
//   getInstallReferrer() then returns it;
// - SERVICE_UNAVAILABLE otherwise.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    /**
     * Only OK and SERVICE_UNAVAILABLE are defined here; the library also has codes such as
     * FEATURE_NOT_SUPPORTED and DEVELOPER_ERROR.
     */
    public @interface InstallReferrerResponse {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
    }

    private static ReferrerDetails testReferrer;

    /** A test's own call: the referrer every later connection reads (null referrer: none). */
    public static synchronized void setTestReferrer(String referrer, long clickSeconds, long installBeginSeconds) {
        testReferrer = referrer == null ? null : new ReferrerDetails(referrer, clickSeconds, installBeginSeconds);
    }

    private static synchronized ReferrerDetails givenReferrer() {
        if (testReferrer != null) {
            return testReferrer;
        }
        String referrer = System.getProperty("standin.installreferrer");
        return referrer == null ? null : new ReferrerDetails(referrer, 0L, 0L);
    }

    private ReferrerDetails details;
    private boolean connected;

    private InstallReferrerClient() {}

    /**
     * The context is ignored here, where the library uses it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final InstallReferrerStateListener listener) {
        details = givenReferrer();
        connected = details != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInstallReferrerSetupFinished(connected ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
            }
        });
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return details;
    }

    public void endConnection() {
        connected = false;
    }

    public static final class Builder {
        private Builder() {}

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
