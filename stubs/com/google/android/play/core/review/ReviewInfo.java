// Stand-in for Play In-App Review (com.google.android.play:review), which is not in this build.
// Own code written from this project's calls. See ReviewManagerFactory.java.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
