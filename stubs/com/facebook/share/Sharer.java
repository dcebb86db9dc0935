// Stand-in for the Facebook SDK (com.facebook.android:facebook-share), which is not in this build.
// Own code written from this project's calls.
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
