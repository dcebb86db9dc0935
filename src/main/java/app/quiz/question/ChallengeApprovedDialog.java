/*
 * Shows a full-screen dialog with a title and message taken from its fragment arguments, and lets
 * the user share a screenshot of it. Dialogs are built through newInstance, which delegates to the
 * shared Factory to store title and message in a Bundle; onCreate reads them back and onCreateView
 * puts them into the inflated layout. Tapping either share button hides both buttons and renders
 * the contentBg view to a bitmap. saveBitmap writes that bitmap to a JPEG in the app cache, then
 * shareImage offers it through a system chooser; onResume shows the buttons again.
 */
package app.quiz.question;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import qualatix.com.quiz360.R;

public final class ChallengeApprovedDialog extends DialogFragment {

    /**
     * Shared instance behind newInstance; its private constructor stops other classes from
     * creating more factories.
     */
    public static final Factory factory = new Factory();

    /**
     * Set from the "title" argument in onCreate and copied into titleTv in onCreateView; stays
     * null if the fragment has no arguments.
     */
    private String title;

    private String message;

    /**
     * The view that is rendered to an image when a share button is tapped; read through
     * getContentBg, which throws while it is unset.
     */
    public ConstraintLayout contentBg;

    public TextView messageTv;

    public TextView titleTv;

    public Button closePopupIcon;

    /**
     * Both share buttons stay null when the layout has no view with their ids, so every use checks
     * them for null first.
     */
    private ImageButton twitterShareButton;

    private ImageButton facebookShareButton;

    public ConstraintLayout content;

    /**
     * Values travel in the arguments Bundle rather than constructor fields, so the framework can
     * restore them when it recreates the fragment.
     */
    public static final ChallengeApprovedDialog newInstance(String title, String message) {
        return factory.create(title, message);
    }

    private static final void onCloseClicked(ChallengeApprovedDialog this$0, View v) {
        this$0.dismiss();
    }

    /**
     * Renders the view's current drawing into a bitmap through the drawing cache, then hands it to
     * saveBitmap, which stores and shares it.
     */
    private final void saveViewAsImage(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        Bitmap b = view.getDrawingCache();
        saveBitmap(b);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to images/image.jpeg under the cache dir, replacing
     * any earlier share. shareImage runs only after the stream closes without error; on
     * IOException the trace is printed and nothing is shared.
     */
    private final void saveBitmap(Bitmap bitmap) {
        try {

            File file = new File(getActivity() != null ? getActivity().getCacheDir() : null, "images");
            // mkdirs returns false when the folder already exists; the result is ignored, so
            // repeated shares still proceed.
            file.mkdirs();
            FileOutputStream fOut = new FileOutputStream(file + "/" + "image.jpeg");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();

            shareImage();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

    }

    /**
     * Rebuilds the same cache path that saveBitmap wrote to; the two methods must agree on folder
     * and file name.
     */
    private final void shareImage() {
        File path = getActivity() != null ? getActivity().getCacheDir() : null;
        File folder = new File(path, "images");
        File splashImage = new File(folder, "image.jpeg");

        // FileProvider throws IllegalArgumentException unless this authority is declared with a
        // path configuration that covers the images folder.
        Uri contentUri = FileProvider.getUriForFile(requireContext(), "qualatix.com.quiz360.myapp.fileprovider", splashImage);
        if (contentUri != null) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            // Gives the receiving app temporary read access to the content URI, so it needs no
            // storage permission of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // FileProvider resolves the MIME type from the file extension, so ".jpeg" yields
            // image/jpeg; the type stays null when no activity is attached.
            String type;
            Context activity = getActivity();
            if (activity != null) {
                ContentResolver cr = activity.getContentResolver();
                type = cr != null ? cr.getType(contentUri) : null;
            } else {
                type = null;
            }

            shareIntent.setDataAndType(contentUri, type);

            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_on)));
        }
    }

    /**
     * Shows both share buttons together; called from onResume, so they come back whenever the
     * dialog returns to the foreground.
     */
    public final void showShareButtons() {
        View view = facebookShareButton;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        View view2 = twitterShareButton;
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
        }
    }

    public final void hideShareButtons() {
        View view = facebookShareButton;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        View view2 = twitterShareButton;
        if (view2 != null) {
            view2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.title = arguments.getString("title");
            this.message = arguments.getString("message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container2, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenge_approved_push_dialog, container2, false);

        View findViewById = view.findViewById(R.id.contentBg);
        setContentBg((ConstraintLayout) findViewById);

        View findViewById2 = view.findViewById(R.id.content);
        setContent((ConstraintLayout) findViewById2);

        View findViewById3 = view.findViewById(R.id.closePopupIcon);
        setClosePopupIcon((Button) findViewById3);

        // Closing simply dismisses the dialog; no result is passed back.
        getClosePopupIcon().setOnClickListener((v) -> onCloseClicked(ChallengeApprovedDialog.this, v));

        View findViewById4 = view.findViewById(R.id.messageTv);
        setMessageTv((TextView) findViewById4);
        getMessageTv().setText(this.message);

        View findViewById5 = view.findViewById(R.id.titleTv);
        setTitleTv((TextView) findViewById5);
        getTitleTv().setText(this.title);

        twitterShareButton = view.findViewById(R.id.twitter_share);
        View.OnClickListener twitterClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both buttons are hidden before the capture; onResume shows them again once the
                // dialog is back in the foreground after the share chooser.
                hideShareButtons();
                captureContent(ChallengeApprovedDialog.this, getContentBg());
            }
        };
        if (twitterShareButton != null) {
            twitterShareButton.setOnClickListener(twitterClickListener);
        }

        facebookShareButton = view.findViewById(R.id.facebook_share);
        View.OnClickListener facebookClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideShareButtons();
                captureContent(ChallengeApprovedDialog.this, getContentBg());
            }
        };
        if (facebookShareButton != null) {
            facebookShareButton.setOnClickListener(facebookClickListener);
        }

        // Set the background to transparent
        Dialog dialog = getDialog();
        // getDialog() can be null when the fragment is not shown as a dialog, which is why each
        // window change checks both the dialog and its window.
        Window window;
        if (dialog != null) {
            window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        Dialog dialog2 = getDialog();
        Window window2;
        if (dialog2 != null) {
            window2 = dialog2.getWindow();
            if (window2 != null) {
                window2.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }

        Dialog dialog3 = getDialog();
        Window window3;
        if (dialog3 != null) {
            window3 = dialog3.getWindow();
            if (window3 != null) {
                window3.setStatusBarColor(Color.TRANSPARENT);
            }
        }

        return view;
    }

    // Renders the given view to an image and shares it
    public static final void captureContent(ChallengeApprovedDialog this$0, View view) {
        this$0.saveViewAsImage(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        Window window;
        if (dialog != null) {
            window = dialog.getWindow();
            if (window != null) {
                // -1 is MATCH_PARENT for both width and height, making the dialog window fill the
                // screen each time the fragment resumes.
                window.setLayout(-1, -1);
            }
        }

        showShareButtons();
    }

    /**
     * Mirrors a Kotlin lateinit property: while the field is still null, before onCreateView sets
     * it, this throws UninitializedPropertyAccessException, so the return null after it is never
     * reached.
     */
    public final Button getClosePopupIcon() {
        Button closePopupIcon = this.closePopupIcon;
        if (closePopupIcon != null) {
            return closePopupIcon;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("closePopupIcon");
            return null;
        }
    }

    public final void setClosePopupIcon(Button closePopupIcon) {
        this.closePopupIcon = closePopupIcon;
    }

    public final TextView getMessageTv() {
        TextView messageTv = this.messageTv;
        if (messageTv != null) {
            return messageTv;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("messageTv");
            return null;
        }
    }

    public final void setMessageTv(TextView messageTv) {
        this.messageTv = messageTv;
    }

    public final TextView getTitleTv() {
        TextView titleTv = this.titleTv;
        if (titleTv != null) {
            return titleTv;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("titieTv");
            return null;
        }
    }

    public final void setTitleTv(TextView titleTv) {
        this.titleTv = titleTv;
    }

    /**
     * Same unset-field check as the other getters; the share click listeners rely on it after
     * onCreateView has run.
     */
    public final ConstraintLayout getContentBg() {
        ConstraintLayout contentBg = this.contentBg;
        if (contentBg != null) {
            return contentBg;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("contentBg");
            return null;
        }
    }

    public final void setContent(ConstraintLayout content) {
        this.content = content;
    }

    public final void setContentBg(ConstraintLayout contentBg) {
        this.contentBg = contentBg;
    }

    public static final class Factory {
        /**
         * Stores title and message under the keys "title" and "message", which onCreate reads
         * back.
         */
        public final ChallengeApprovedDialog create(String title, String message) {
            ChallengeApprovedDialog fragment = new ChallengeApprovedDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            fragment.setArguments(args);

            return fragment;
        }

        private Factory() {
        }
    }
}
