// Stand-in for the Play Install Referrer library 2.2 (com.android.installreferrer:installreferrer), which is not in this build.
// Own code written from this project's calls. See InstallReferrerClient.java.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
