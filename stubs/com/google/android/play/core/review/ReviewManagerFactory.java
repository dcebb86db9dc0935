// Stand-in for Play In-App Review (com.google.android.play:review), which is not in this build.
// Own code written from this project's calls. See ReviewManagerFactory.java.
// The review flow shows nothing: requestReviewFlow and launchReviewFlow answer completed, successful
// Tasks, as the real flow does whether or not a review was given. Each launch is written to the log
// (tag "ReviewManager").
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {}

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.<ReviewInfo>forResult(new ReviewInfo() {});
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                Log.d("ReviewManager", "review flow launched on " + activity.getClass().getSimpleName());
                return Tasks.forResult(null);
            }
        };
    }
}
