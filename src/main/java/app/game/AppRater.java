/*
 * Shows the Play in-app review prompt based on a launch counter kept in the 'apprater'
 * preferences. onAppLaunch increments launch_count and stores the first launch time once. From the
 * sixth launch on it requests review info, and only when that request succeeds is the flow
 * launched on the context, which must be an Activity. When the flow completes the counter is set
 * back to 0, so the next request comes six launches later; failures are sent to Crashlytics.
 */
package app.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import qualatix.com.quiz360.R;

public class AppRater {
    private static String appName;

    /**
     * Counts app launches and asks for a review from the sixth launch on,
     * unless "dontshowagain" is set.
     *
     * @param context
     */
    public static void onAppLaunch(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        appName = context.getString(R.string.app_name);

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        // Committed before requesting a review so the incremented count is saved even when the
        // request later fails.
        editor.commit();

        // Example: counts 1 to 5 return here and count 6 requests a review; if that request fails
        // the count goes on to 7, 8 and so on, and each later launch tries again.
        if (launch_count >= 6) {
            try {
                requestReview(context, editor);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    private static void requestReview(Context context, SharedPreferences.Editor editor) {

        final ReviewManager reviewManager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {

            launchReviewFlow(reviewManager, context, editor, task);


        });
    }

    private static void resetLaunchCount(SharedPreferences.Editor editor, Task task) {
        editor.putLong("launch_count", 0);
        editor.commit();
    }

    private static void launchReviewFlow(ReviewManager reviewManager, Context context, SharedPreferences.Editor editor, Task task) {
        try {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = (ReviewInfo) task.getResult();

                Task<Void> flow = reviewManager.launchReviewFlow((Activity) context, reviewInfo);
                flow.addOnCompleteListener(task12 -> resetLaunchCount(editor, task12));

            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }
}
