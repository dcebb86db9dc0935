// Stand-in for the Facebook SDK (com.facebook.android:facebook-share), which is not in this build.
// Own code written from this project's calls.
// Nothing is posted: show() writes the content to the log (tag "ShareDialog") and answers the
// registered callback's onCancel on the main thread, as if the user closed the dialog.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // The CallbackManager argument is ignored here; in the SDK, results reach the callback
        // through that manager from onActivityResult.
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        Log.d("ShareDialog", "share " + content.getContentUrl() + " \"" + content.getQuote() + "\""
                + (content.getShareHashtag() != null ? " " + content.getShareHashtag().getHashtag() : ""));
        final FacebookCallback<Sharer.Result> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onCancel();
                }
            }
        });
    }
}
