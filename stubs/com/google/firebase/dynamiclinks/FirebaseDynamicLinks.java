// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which is not in this build.
// Own code written from this project's calls. No link service is reached:
// - getDynamicLink(intent) hands back the link carried in the intent's data. For a long dynamic link
//   (one with a "link" query parameter) that parameter is the deep link and "amv" the minimum app
//   version; any other data Uri is itself the deep link. No data gives a successful null result.
// - a "short" link is the long link itself.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {}

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
        if (link == null) {
            return Tasks.forResult(new PendingDynamicLinkData(data, 0));
        }
        int minimumVersion = 0;
        try {
            String amv = data.getQueryParameter("amv");
            if (amv != null) {
                minimumVersion = Integer.parseInt(amv);
            }
        } catch (NumberFormatException ignored) {
        }
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link), minimumVersion));
    }
}
