// Stand-in for Firebase Dynamic Links' DynamicLink (see FirebaseDynamicLinks.java): only the builder
// calls this project makes. buildShortDynamicLink answers at once with the long link as the "short" one.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private DynamicLink() {}

    public static final class Builder {
        private Uri longLink;

        Builder() {}

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        /**
         * The suffix is ignored; Firebase passes it to its link service to shape the short path.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (longLink == null) {
                return Tasks.forException(new IllegalStateException("no long link set"));
            }
            final Uri link = longLink;
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return link;
                }
            });
        }
    }
}
