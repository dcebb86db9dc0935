// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login/-share), which is not in this build.
// Own code written from this project's calls; nothing reaches Facebook. See login/LoginManager.java.
// Results are handed to the registered callbacks directly by the stand-in's LoginManager and
// ShareDialog, so onActivityResult has nothing to route and answers false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
