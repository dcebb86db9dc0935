// Stand-in for the Play Install Referrer library 2.2 (com.android.installreferrer:installreferrer), which is not in this build.
// Own code written from this project's calls. See InstallReferrerClient.java.
package com.android.installreferrer.api;

/**
 * Lacks the library's instant-app and server-side timestamp getters, and takes its values directly
 * instead of from a Bundle.
 */
public class ReferrerDetails {
    private final String installReferrer;
    private final long referrerClickTimestampSeconds;
    private final long installBeginTimestampSeconds;

    ReferrerDetails(String installReferrer, long referrerClickTimestampSeconds, long installBeginTimestampSeconds) {
        this.installReferrer = installReferrer;
        this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public long getReferrerClickTimestampSeconds() {
        return referrerClickTimestampSeconds;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginTimestampSeconds;
    }
}
