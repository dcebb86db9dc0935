/*
 * Shows the player's profile (name, country flags, avatar, level badge, score progress, global and
 * local ranks, and a countdown) and lets the player rename themselves, pick a preset avatar or
 * crop and upload a photo. Nearly all displayed values are read from AppPreferences, which
 * onCreate builds before onCreateView binds the views and fills them, and changes are written back
 * there before being sent to background services or the server. onResume registers three broadcast
 * receivers for rank, badge and country updates, and onPause unregisters them, so the two calls
 * must stay paired. A photo travels from pickImage through onActivityResult, startCrop,
 * handleCropResult and uploadImage, which copies it internally and hands it to UploadImageService.
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
package qualatix.com.quiz360.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;
import cn.iwgang.countdownview.DynamicConfig;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.facebook.FacebookSdk;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import adapters.AvatarAdapter;
import resources.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.activities.BadgeList;
import qualatix.com.quiz360.activities.GamePlay;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.AppPreferences;
import qualatix.com.quiz360.bll.GameUtils;
import qualatix.com.quiz360.bll.LevelScores;
import qualatix.com.quiz360.infra.ServicesClient;
import qualatix.com.quiz360.model.ApiUpdateImageUrl;
import qualatix.com.quiz360.services.UpdateProfileService;
import qualatix.com.quiz360.services.UploadImageService;
import qualatix.com.quiz360.utils.Utils;

/**
 * The view fields below are bound in onCreateView, so any method that dereferences them
 * (setAvatar, setupAvatarGrid, updateLevelAndScore and others) must only run after the view
 * exists.
 */
public class UserProfileFragment extends Fragment {

    // Firebase tracker
    private FirebaseAnalytics mFirebaseAnalytics;


    ImageView countryFlag;
    ImageView countryFlagSmall;
    CircleImageView avatarImage;
    CountdownView countdownView;
    RecyclerView avatarGrid;
    /**
     * Both the adapter and the layout manager are replaced with new instances on every
     * setupAvatarGrid call rather than reused.
     */
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    FrameLayout playButton;
    FrameLayout mpTabButton;
    FrameLayout topTabButton;
    Button adsButton;
    Button doneButton;
    ImageButton badgesButton;
    TextView gridTitleText;


    /**
     * Cached copies of user_level and user_score; onResume compares userScore with the stored
     * score to decide whether the level display needs a refresh.
     */
    int userLevel;
    int userScore;

    ConstraintLayout profileLayout;

    LinearLayout bottomPanel;
    EditText nameInput;
    TextView nameText;
    /**
     * Set from the displayed name when the name dialog opens; validateAndSaveName compares the new
     * name against it and saveOrRevertProfile restores it on invalid input.
     */
    String oldName;
    TextView levelText;
    TextView scoreText;
    TextView nextLevelText;
    TextView rankText;     // global rank
    /**
     * Bound only when a country is stored at view creation, so it can stay null and updateRanks
     * checks for that.
     */
    TextView rankLocalText; // local country rank
    TextView badgeCountText;
    RoundCornerProgressBar progressBar;
    AutoCompleteTextView countryInput;
    LinearLayout statsLayout;
    ImageButton editButton;
    ImageButton cancelButton;
    ImageButton okButton;
    /**
     * Set true by the first-layout listener when no user_photo is stored, and back to false once
     * setAvatar receives a real resource id; the badge receiver keeps the count hidden while it is
     * true.
     */
    boolean hasNoAvatar = false;

    ImageView bannerImage;
    ImageView cameraButton;
    /**
     * Created in onCreate; onCreateView reads it right away, so it must exist before the view is
     * built.
     */
    AppPreferences preferences;

    /**
     * Set in onAttach and cleared in onDetach, which is why callers check it for null.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Registered in onResume for the "country_update" action; redraws the small flag from the
     * stored country.
     */
    private BroadcastReceiver countryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCountryFlag();
        }
    };

    /**
     * Registered in onResume for "update_user_ranking"; re-reads both ranks from preferences.
     */
    private BroadcastReceiver rankBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRanks();
        }
    };

    /**
     * Copies the cropped image file into the app's files directory and makes that copy the avatar,
     * so the picture no longer depends on the cache file. The URI must have a file path, because
     * it is opened directly as a File; uploadImage only calls this for the "file" scheme.
     */
    private void copyImageToInternal(Uri uri) throws IOException {

        String destinationPath = getActivity().getFilesDir().getAbsolutePath();
        // The millisecond timestamp prefix keeps repeated crops with the same last segment from
        // overwriting each other, e.g. a segment "crop.jpg" becomes "12345_crop.jpg".
        String destinationFileName = String.format("%d_%s", Calendar.getInstance().getTimeInMillis(), uri.getLastPathSegment());

        File newImage = new File(destinationPath, destinationFileName);
        FileInputStream inStream = new FileInputStream(new File(uri.getPath()));
        FileOutputStream outStream = new FileOutputStream(newImage);
        FileChannel src = inStream.getChannel();
        FileChannel dst = outStream.getChannel();
        // Copies the whole source in a single channel transfer, starting at position 0.
        src.transferTo(0, src.size(), dst);
        inStream.close();
        outStream.close();

        // The absolute path stored under user_photo is what setAvatar(-1) later reads back to
        // redisplay this photo.
        avatarImage.setImageBitmap(Utils.loadBitmap(getActivity(), destinationPath + "/" + destinationFileName));
        preferences.putString("user_photo", destinationPath + "/" + destinationFileName); // remember the photo path

        // update the image in the drawer. do it safely, only if the drawer is initialized
        try {
            // Drawer update failures are reported to Crashlytics instead of propagating, so the
            // photo change still completes.
            if (listener != null)
                listener.UpdateDrawerImageFromInternalStorage(destinationPath, destinationFileName);
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    // Display unlocked badges count above the badges button
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (badgeCountText != null) {
                badgeCountText.setText("1");
                if (!hasNoAvatar)
                    badgeCountText.setVisibility(View.VISIBLE); // only if we have an avatar!
            }
        }
    };

    /**
     * Both parameters are ignored, and the fragment is returned without arguments.
     */
    public static UserProfileFragment newInstance(String param1, String param2) {
        UserProfileFragment fragment = new UserProfileFragment();
        return fragment;
    }

    /**
     * Splits the remove-ads label at its first space so it renders on two lines, with the second
     * line enlarged. For "Remove Ads" the text becomes "Remove\nAds", with 1.0x size on characters
     * 0 to 6 and 1.30x on 7 to 10.
     */
    private SpannableString buildSubtitleSpan() {

       String title = getResources().getString(R.string.option_remove_ads);
       title = title.replaceFirst(" ", "\n");
       SpannableString ss1=  new SpannableString(title);
       RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.00f); // set size
       int firstNewLine = title.indexOf('\n');
       ss1.setSpan(sizeSpan, 0, firstNewLine, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

       sizeSpan = new RelativeSizeSpan(1.30f); // set size
       // Skips the second span when the newline is the final character, since the range would be
       // empty.
       if (firstNewLine + 1 < title.length())
           ss1.setSpan(sizeSpan, firstNewLine + 1, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

       return ss1;
    }

    /**
     * Shows the button only when the display_ads preference (default true) is set and Utils
     * reports the app is not ad-free. INVISIBLE rather than GONE keeps its layout space.
     */
    private void setupAdsButton() {
        adsButton.setText(buildSubtitleSpan());
        if (preferences.getBoolean("display_ads", true) &&
                !Utils.isAdFree())
            adsButton.setVisibility(View.VISIBLE);
        else
            adsButton.setVisibility(View.INVISIBLE);

        // Purchasing is delegated to the host through listener.removeAds, then the click is logged
        // with the player's current score.
        adsButton.setOnClickListener(v -> {
            listener.removeAds();

            // log remove ads click
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("user_score", preferences.getInt("user_score"));
                mFirebaseAnalytics.logEvent("Remove_ads_clicked", bundle);
            }
        });
    }

    // Configure the countdown's look
    private void setupCountdown() {
        DynamicConfig.Builder builder = new DynamicConfig.Builder();
        builder.R(Color.WHITE)
                .Q(true)
                .P(Color.WHITE)
                .O(true)
                .M(":")
                .N(":").L(1)
                .G(false)
                .H(true)
                .J(true)
                .K(true)
                .I(false);

        countdownView.c(builder.E());
    }

    // Hide the ads button
    public void hideAdsButton() {
        if (adsButton != null)
            adsButton.setVisibility(View.INVISIBLE);
    }

    // Show the ads button
    public void showAdsButton() {
        if (adsButton != null)
            adsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the duration from GameUtils.getCountdownMillis() to the countdown view and reveals it.
     * Exceptions are recorded rather than thrown because the host may call this as well.
     */
    public void startCountdown() {
        try {
            // Start the timer
            if (countdownView != null) {
                countdownView.g(GameUtils.getCountdownMillis());
                countdownView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    // Show the selected country's flag and save the profile
    private void onCountrySelected(AdapterView parent, View view, int position, long id) {
        // The flag resource name is derived from the country text, e.g. "United States" becomes
        // "unitedstates_r".
        String country = (String) parent.getItemAtPosition(position);
        // Show the country's flag, if there is one
        int countryFlagId = getResources().getIdentifier(country.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
        // getIdentifier returns 0 for a name it can't find, so a country without a flag keeps the
        // previous image.
        if (countryFlagId > 0)
            countryFlag.setImageResource(countryFlagId);

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before saving so the snackbar shown by saveOrRevertProfile is not
        // covered.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // Save changes
        saveOrRevertProfile();
    }

    /**
     * A negative argument (callers pass -1) means redisplay whatever user_photo holds; a real
     * drawable id is shown, saved by entry name, sent to the server and closes the avatar grid.
     * pickImage and uploadImage pass default_avatar on failure, which goes through the saving
     * branch too.
     */
    public void setAvatar(final int imgResourceId) {

        // If no parameter is provided (imgResourceId = -1)
        // Look into preferences for a selected avatar, or a new photo taken with the camera
        if (imgResourceId < 0) {

            // We have a saved avatar setting
            String userPhoto = preferences.getString("user_photo");
            // user_photo holds either a drawable entry name or a photo location. Any value
            // containing "av" (unless it starts with "http") or "siol_man" is treated as a drawable
            // name. Anything else is a URL starting with "http" or an absolute file path written by
            // copyImageToInternal.
            if (!userPhoto.isEmpty() &&
                    (userPhoto.startsWith("http") || userPhoto.indexOf("av") < 0) &&
                    userPhoto.indexOf("siol_man") < 0)
            {
                // http values load asynchronously through Picasso, while file paths are decoded
                // synchronously by Utils.loadBitmap.
                if (userPhoto.startsWith("http")) {
                    Picasso.get().load(userPhoto).into(avatarImage);
                }
                else {
                    avatarImage.setImageBitmap(Utils.loadBitmap(getActivity(), userPhoto));
                }
            }
            else {
                // Convert saved resource name to local id and set the image
                int resourceId = getResources().getIdentifier(userPhoto, "drawable", getActivity().getPackageName());
                avatarImage.setImageResource(resourceId);
            }
        }
        else {
            // use provided parameter
            avatarImage.setImageResource(imgResourceId);

            // Save avatar image as preference, and update on server
            String avatarName = getResources().getResourceEntryName(imgResourceId);
            hideBottomPanel(); // close the grid
            preferences.putString("user_photo", avatarName);
            updateAvatarOnServer(avatarName);
            hasNoAvatar = false;
            // Reveals the badges button that the first-layout listener hid while the player had no
            // avatar.
            if (badgesButton.getVisibility() == View.INVISIBLE)
                badgesButton.setVisibility(View.VISIBLE);
            if (badgeCountText != null &&
                    badgeCountText.getVisibility() == View.INVISIBLE &&
                    badgeCountText.getText() == "1") {
                badgeCountText.setVisibility(View.VISIBLE);
            }

        }

        // update the image in the drawer. do it safely, only if the drawer is initialized
        try {
            // Both branches end here, so the drawer picture follows every avatar change.
            if (listener != null)
                listener.UpdateDrawerImage();
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    /**
     * Sends the chosen avatar name along with the stored app_token. The call is asynchronous and
     * nothing waits for its result.
     */
    private void updateAvatarOnServer(String avatarName) {

        // call server to update avatar preferences
        ApiUpdateImageUrl request = new ApiUpdateImageUrl();
        request.setToken(preferences.getString("app_token"));
        request.setAvatar(avatarName);
        callUpdateProfile(request);
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call and enqueues the avatar
     * update on a background thread.
     */
    private void callUpdateProfile(ApiUpdateImageUrl request) {
        // logging interceptor, not attached to the client
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor = loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
        OkHttpClient okhttp  = okhttpBuilder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://backend.example/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okhttp)
                .build();

        ServicesClient.Quiz360ServiceInterface apiService = retrofit.create(ServicesClient.Quiz360ServiceInterface.class);
        Call call = apiService.updateAvatar(request);
        // Both callbacks are empty, so a server failure goes unnoticed; the local preference and
        // image were already updated before the request.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {

            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }
        });
    }

    // Slide up the avatar selection grid below the avatar image
    private void setupAvatarGrid() {

        // Calculate the available height = device height - (position of avatar + height of avatar) - height of grid title
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int deviceHeight = displayMetrics.heightPixels;
        int[] location = new int[2];
        avatarImage.getLocationOnScreen(location);
        int yPos = location[1];
        int avatarHeight = avatarImage.getHeight();
        // For example, a 1920 px screen with the avatar top at 300 and a height of 200 leaves 1420
        // px; a 80 px title then gives 1340 px for the grid.
        int availHeight = deviceHeight - (yPos + avatarHeight);

        // reduce available height by the title text height
        availHeight -= gridTitleText.getHeight();

        avatarGrid.getLayoutParams().height = availHeight;
        // Placing the panel at the screen height offsets its translation, so animating
        // translationY to 0 brings it back to its laid-out position.
        bottomPanel.setY(deviceHeight);
        avatarGrid.setVisibility(View.VISIBLE);
        avatarGrid.setHasFixedSize(true);
        // Five columns on tablets and three on phones.
        if (getResources().getBoolean(R.bool.is_tablet))
            layoutManager = new GridLayoutManager(getActivity(), 5);
        else
            layoutManager = new GridLayoutManager(getActivity(), 3);
        avatarGrid.setLayoutManager(layoutManager);
        // The adapter receives this fragment as a reference back to it.
        adapter = new AvatarAdapter(getActivity(), this);
        avatarGrid.setAdapter(adapter);
        bottomPanel.setVisibility(View.VISIBLE);
        gridTitleText.setVisibility(View.VISIBLE); // no animation
        ObjectAnimator animation = ObjectAnimator.ofFloat(bottomPanel, "translationY", 0);
        animation.setDuration(1000);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // Done is offered only once some user_photo is saved, so a first-time player has
                // no Done button and leaves the grid by choosing an avatar.
                if (!preferences.getString("user_photo").isEmpty()) {
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideBottomPanel();
                        }
                    });
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animation.start();
    }


    /**
     * Starts image selection with request code 999, which onActivityResult turns into a crop. On
     * API 33 and newer the system photo picker needs no permission. Older versions first request
     * READ_EXTERNAL_STORAGE with code 101, whose grant calls this method again from
     * onRequestPermissionsResult.
     */
    public void pickImage() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Build.VERSION_CODES.TIRAMISU = API 33
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
                startActivityForResult(intent, 999);
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // We might need to ask for permissions
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                } else {

                    // either old OS version or permission is granted
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, "Select photo"), 999);
                }
            }
        }
        catch (Exception ex) {
            // On failure the player sees an error and falls back to the default avatar, which is
            // also saved and sent to the server.
            showSnackbar("We couldn't set your profile picture!", R.color.colorRed);
            FirebaseCrashlytics.getInstance().recordException(ex);
            setAvatar(R.drawable.default_avatar);
        }

    }

    // Slide the avatar grid panel out of view
    public void hideBottomPanel() {

        if (doneButton != null)
            doneButton.setVisibility(View.GONE);



        ObjectAnimator animation = ObjectAnimator.ofFloat(bottomPanel, "translationY", bottomPanel.getHeight());
        animation.setDuration(600);
        animation.start();
    }

   /**
    * Always animates the cached userScore against the given threshold.
    */
   private void animateScoreProgress(int maxPointsPerLvl) {

         animateProgress(maxPointsPerLvl, userScore);
    }

    /**
     * Animates the bar to currentNum as a percent of maxNum, with a duration of about one
     * millisecond per point, capped at 1500 ms. For example, 850 of 2000 gives round(42.5) = 43
     * percent over round(8.5) x 100 = 900 ms, while 5000 points gives 50, which is not below 15,
     * so 1500 ms.
     */
    private void animateProgress(int maxNum, int currentNum) {
        int refreshRate = 100;
        int progress = Math.round((float)currentNum / refreshRate);
        int progressPercent = Math.round((float)currentNum * 100 / maxNum);
        ObjectAnimator animator = ObjectAnimator.ofFloat(progressBar, "progress", progressPercent);
        if (progress < 15)
            progress = progress * refreshRate;
        else
            progress = 1500;
        animator.setDuration(progress);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    // Switch the main activity to another tab
    private void onTabClick(View v) {
        ((MainSlidingTabs)getActivity()).selectTab(4);
    }

    /**
     * Shows a red snackbar and returns false at the first broken rule: the name length must be 2
     * to 25 characters, and a non-empty country must exactly match an entry of
     * country_array_autocomplete after trimming. An empty country passes.
     */
    public boolean validateProfile() {
        if ((nameInput.getText() != null && nameInput.getText().toString().length() < 2) || nameInput.getText().toString().length() > 25) {
            showSnackbar("Name should be at least 2 characters", R.color.colorRed);
            return false;
        }

        if ((nameInput.getText() != null && nameInput.getText().toString().length() > 25)) {
            showSnackbar("Name should be no more than 25 characters", R.color.colorRed);
            return false;
        }

        if (countryInput.getText() != null &&
                countryInput.getText().toString().length() > 0 &&
                !Arrays.asList(getActivity().getResources().getStringArray(R.array.country_array_autocomplete)).contains(countryInput.getText().toString().trim()))
        {
            showSnackbar("Please select your country from the list", R.color.colorRed);
            return false;
        }


        return true;
    }

    /**
     * Applies the same 2 to 25 character rule to the dialog's field; the length is measured before
     * trimming.
     */
    public boolean validateName(EditText editText) {
        if ((editText.getText() != null && editText.getText().toString().length() < 2)  || editText.getText().toString().length() > 25) {
            showSnackbar("Name should be at least 2 characters", R.color.colorRed);
            return false;
        }
        else if (editText.getText() != null && editText.getText().toString().length() > 25) {
            showSnackbar("Name should be no more than 25 characters", R.color.colorRed);
            return false;
        }

        return true;
    }


    private void onEditClick(View v) {
        showEditNameDialog();
    }

    /**
     * Opens a small name-only dialog. Save dismisses it only when validateAndSaveName succeeds, so
     * invalid input keeps it open with the snackbar message.
     */
    private void showEditNameDialog() {
        oldName = nameText.getText().toString();

        // don't show edit profile dialog, only name edit
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.edit_name);
        EditText editName = (EditText)dialog.findViewById(R.id.txtEditName);
        Button cancelBtn = (Button)dialog.findViewById(R.id.bt_cinema_save_cancel);
        Button saveBtn = (Button)dialog.findViewById(R.id.bt_cinema_save_ok);

        cancelBtn.setOnClickListener(v -> { dialog.dismiss(); });

        saveBtn.setOnClickListener(v -> {
            if (validateAndSaveName(editName))
                dialog.dismiss();
        });

        dialog.show();
        // Prefills the current name so the player edits rather than retypes it.
        if (oldName != null && !oldName.isEmpty()) {
            editName.setText(oldName);
        }
        editName.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editName, InputMethodManager.SHOW_FORCED);
        // A transparent window background lets the edit_name layout's own shape show without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Returns true once the name is valid, even if unchanged. Only a trimmed name that differs
     * from oldName updates the label and the user_name preference and starts UpdateProfileService.
     */
    private boolean validateAndSaveName(EditText editText) {
        if (validateName(editText)) {

            showSnackbar("Changes Saved", R.color.colorPrimaryDark);

            if (!oldName.equals(editText.getText().toString().trim())) {
                String newName = editText.getText().toString().trim();
                nameText.setText(newName);
                preferences.putString("user_name", newName);

                // start a background service to update the server with the new name
                Intent updateIntent = new Intent(getActivity(), UpdateProfileService.class);
                updateIntent.putExtra("displayName", newName);
                String country = preferences.getString("user_country");
                // The service always gets a country; "United States" is used when none is stored.
                if (country == null || country.isEmpty()) {
                    country = "United States";
                }
                updateIntent.putExtra("country", country);
                // startService can throw, for example when the app is not allowed to start
                // services from its current state, so the failure is recorded rather than crashing
                // the dialog.
                try {
                    getActivity().startService(updateIntent);
                }
                catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            return true;
        }
        else
            return false;
    }

    /**
     * Called after a country is picked. Valid input switches the inline editor back to display
     * mode, saves a non-empty country and pushes the name; invalid input restores oldName and
     * redraws the flag of the stored country.
     */
    private void saveOrRevertProfile() {
        if (validateProfile()) {
            editButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.GONE);
            nameText.setVisibility(View.VISIBLE);
            nameInput.setVisibility(View.INVISIBLE);
            countryInput.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            countryFlag.setVisibility(View.VISIBLE);

            showSnackbar("Changes Saved", R.color.colorPrimaryDark);

            String selectedCountry = countryInput.getText().toString().trim();
            // An empty country field leaves the stored country untouched rather than clearing it.
            if (!selectedCountry.isEmpty())
                preferences.putString("user_country", selectedCountry);

            // only update if the name has changed
            if (oldName != nameInput.getText().toString().trim()) {

                String newName = nameInput.getText().toString().trim();
                nameText.setText(newName);

                preferences.putString("user_name", newName);

                // start a background service to update the server with the new name
                Intent updateIntent = new Intent(getActivity(), UpdateProfileService.class);
                updateIntent.putExtra("displayName", newName);
                // Unlike validateAndSaveName, no default country is added here, so the extra is
                // absent when the field is empty.
                if (!selectedCountry.isEmpty())
                    updateIntent.putExtra("country", selectedCountry);

                try {
                    getActivity().startService(updateIntent);
                }
                catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
        else {
            // Revert name and country flag
            nameInput.setText(oldName);

            String oldCountry = preferences.getString("user_country");
            if (oldCountry != null && !oldCountry.isEmpty()) {
                int countryFlagId = getResources().getIdentifier(oldCountry.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
                countryFlag.setImageResource(countryFlagId);
            }
        }
    }

    /**
     * Anchors a long snackbar to the activity's content view; colorId is a color resource id, not
     * a color value.
     */
    private void showSnackbar(String message, int colorId) {
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.D().setBackgroundColor(getResources().getColor(colorId));
        snackbar.Q();
    }

    /**
     * The analytics instance is created here so the click and screen events logged later have a
     * tracker.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Any host that does not implement the listener interface fails at attach time instead of
        // at the first callback.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which reads preferences immediately.
        preferences = new AppPreferences(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference prevents callbacks to a detached activity; every call site checks
        // for null.
        listener = null;
    }

    /**
     * Inflates the profile layout, binds views and wires clicks in an order that matters.
     * setAvatar(-1) runs before badgesButton is bound, which works because its -1 branch never
     * touches that button. updateLevelAndScore needs levelText, scoreText, nextLevelText and
     * progressBar, which are all bound before it is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_user_profile, container, false);

        // Countdown timer
        countdownView = (CountdownView) view.findViewById(R.id.timer_midnight);

        // Setup and start the countdown timer
        setupCountdown();
        startCountdown();

        topTabButton = (FrameLayout) view.findViewById(R.id.tab_button);
        topTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(v);
            }
        });

        playButton = (FrameLayout) view.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Prevent double click while transitioning to activity. re-enabled in onResume
                playButton.setEnabled(false);

                // Game mode 5 is set before GamePlay starts so that activity reads the correct
                // mode.
                ApplicationData.setGameMode(5, getActivity());
                Intent intent = new Intent(getActivity(), GamePlay.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.game_enter, R.anim.game_exit);
            }
        });

        // Multiplayer tab button
        mpTabButton = (FrameLayout) view.findViewById(R.id.multiplayer_button);
        mpTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.MoveToMPTab();
            }
        });

        // Remove ads button
        adsButton = (Button)view.findViewById(R.id.btnRemoveAds);
        setupAdsButton();

        levelText = (TextView)view.findViewById(R.id.txtLevelNumber);
        ViewCompat.v0(levelText, 30);

        nameText = (TextView)view.findViewById(R.id.txtName);
        nameText.setText(preferences.getString("user_name"));

        nameInput = (EditText)view.findViewById(R.id.txtNameEdit);
        countryInput = (AutoCompleteTextView)view.findViewById(R.id.autoCompleteCountry);

        // edit User Profile
        editButton = (ImageButton)view.findViewById(R.id.btnEdit);
        okButton = (ImageButton)view.findViewById(R.id.btnOk);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClick(v);
            }
        });

        countryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCountrySelected(parent, view, position, id);
            }
        });

        // Display a flag to the right of the country input
        String country = preferences.getString("user_country");
        // The large flag is set from the stored country without checking for a missing resource.
        int countryFlagId = getResources().getIdentifier(country.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
        countryFlag = (ImageView)view.findViewById(R.id.countryFlag);
        countryFlag.setImageResource(countryFlagId);

        // Profile background layout
        profileLayout = (ConstraintLayout )view.findViewById(R.id.profileLayout);

        // Banner image
        bannerImage = (ImageView)view.findViewById(R.id.bannerImage);

        // User profile image. Tapping it opens the avatar grid
        avatarImage = (CircleImageView)view.findViewById(R.id.avatarImage);
        ViewCompat.v0(avatarImage, 30);
        // Loads the saved avatar, or leaves the image empty when none is saved; the first-layout
        // listener below covers that case.
        setAvatar(-1);

        // Grid of avatars
        bottomPanel = (LinearLayout)view.findViewById(R.id.llBottomPanel);
        ViewCompat.E0(bottomPanel, 1000);
        doneButton = (Button)view.findViewById(R.id.bt_avatar_done);
        gridTitleText = (TextView)view.findViewById(R.id.txtAvatarTitle);
        avatarGrid = (RecyclerView)view.findViewById(R.id.lvAvatarList);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupAvatarGrid();
            }
        });

        // Camera button also opens the avatar grid
        cameraButton = (ImageView) view.findViewById(R.id.btnCamera);
        ViewCompat.E0(cameraButton, 35);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupAvatarGrid();
            }
        });

        nextLevelText = (TextView)view.findViewById(R.id.txtNextLevelMessage);
        scoreText = (TextView)view.findViewById(R.id.txtRankMessage);
        progressBar = (RoundCornerProgressBar)view.findViewById(R.id.avatarProgressBar);
        progressBar.setProgress(0);
        userScore = preferences.getInt("user_score");

        statsLayout = (LinearLayout)view.findViewById(R.id.statsLayout);
        countryFlagSmall = (ImageView)view.findViewById(R.id.countryFlagSmall);
        // The small flag and the local rank view are bound only when a country is stored.
        if (!country.isEmpty()) {
            countryFlagId = getActivity().getResources().getIdentifier(country.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
            countryFlagSmall.setImageResource(countryFlagId);
            rankLocalText = (TextView)view.findViewById(R.id.txtLocalCountryRank);
        }

        rankText = (TextView)view.findViewById(R.id.txtGlobalUserRank);

        updateLevelAndScore();


        // If the user has no avatar yet, open the avatar selection grid
        avatarImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        avatarImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        if (preferences.getString("user_photo").isEmpty()) {
                            avatarImage.setImageResource(R.drawable.default_avatar);
                            hasNoAvatar = true;
                            badgesButton.setVisibility(View.INVISIBLE); // hide badgesButton until user selects an avatar
                            badgeCountText.setVisibility(View.INVISIBLE);

                            setupAvatarGrid();
                        }
                    }

                });

        // unlocked badge count. Display on top of badges button
        badgeCountText = (TextView)view.findViewById(R.id.txtBadgesCount);
        ViewCompat.E0(badgeCountText, 1145);
        // The count starts hidden and appears only after a "new_badge" broadcast.
        badgeCountText.setVisibility(View.INVISIBLE);


        badgesButton = (ImageButton)view.findViewById(R.id.btnBadges);
        ViewCompat.E0(badgesButton, 35);
        // Display unlocked badges
        badgesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show list of unlocked badges
                Intent intent = new Intent(getActivity(), BadgeList.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);

                // The one-second delay hides the count after the badge list has started opening.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // hide the badge count
                        if (badgeCountText != null) {
                            badgeCountText.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 1000);

            }
        });

        return  view;
    }


    @Override
    public void onPause() {
        super.onPause();
        // These three unregister calls match the registrations in onResume; unregistering a
        // receiver that isn't registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(rankBroadcastReceiver);
        getActivity().unregisterReceiver(badgeReceiver);
        getActivity().unregisterReceiver(countryBroadcastReceiver);
    }

    // Update level text, score and progress bars
    private void updateLevelAndScore() {
        try {

            userLevel = preferences.getInt("user_level");
            userScore = preferences.getInt("user_score");

            // Badge by order of magnitude: level 7 uses badge 1, 45 uses badge 2 and 999 uses
            // badge 3. A level of 100000 or more leaves the background unchanged.
            if (userLevel < 10) // the level < 10 icon
                levelText.setBackgroundResource(R.drawable.level_badge_1);
            else if (userLevel < 100) // the level > 10 && < 100 icon
                levelText.setBackgroundResource(R.drawable.level_badge_2);
            else if (userLevel < 1000) // the level > 100 && < 1000 icon
                levelText.setBackgroundResource(R.drawable.level_badge_3);
            else if (userLevel < 10000) // the level > 1000 && < 10000 icon
                levelText.setBackgroundResource(R.drawable.level_badge_4);
            else if (userLevel < 100000) // the level > 10000
                levelText.setBackgroundResource(R.drawable.level_badge_5);

            levelText.setText("" + userLevel);
            NumberFormat formatter = NumberFormat.getIntegerInstance();
            String formatedScore = formatter.format(userScore);
            scoreText.setText(formatedScore);

            // The score table is loaded lazily. A load failure is swallowed here, and the lookup
            // below then throws into the outer catch, which records it.
            try {
                if (LevelScores.scores == null || LevelScores.scores.size() == 0)
                    LevelScores.load(getActivity(), false);
            }
            catch (Exception exInner) {}

            // The entry at userLevel + 1 is the score needed for the next level; level 3 looks up
            // entry 4.
            final int maxScore = (Integer) LevelScores.scores.get(userLevel + 1);

            // We earned a score that allow us to lift a level, but user doesn't have the new level yet
            if (userScore > maxScore) {
                try {
                    Utils.updateUserLevel(preferences, getActivity());
                    int newUserLevel = preferences.getInt("user_level");
                    int newMaxScore = (Integer) LevelScores.scores.get(newUserLevel + 1);
                    nextLevelText.setText(userScore + " / " + newMaxScore);
                }
                catch (Exception exInner) {}

            } else // User needs to earn more points
                nextLevelText.setText(userScore + " / " + maxScore);

            // The 800 ms delay starts the bar animation once the screen has settled.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    animateScoreProgress(maxScore);
                }
            }, 800);
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    /**
     * Called by the country receiver; recomputes the flag name the same way as onCountrySelected,
     * and skips the small flag when it was never bound.
     */
    private void updateCountryFlag() {
        String country = preferences.getString("user_country");
        int countryFlagId = getResources().getIdentifier(country.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
        // set icon to country flag, if it exists
        if (countryFlagSmall != null)
            countryFlagSmall.setImageResource(countryFlagId);
    }

    /**
     * A stored rank of 0 means unranked and shows "---". Other ranks are grouped by the default
     * locale, e.g. 12345 becomes "12,345" in an English locale.
     */
    private void updateRanks() {
        int rank = preferences.getInt("user_rank");
        int localRank = preferences.getInt("user_rank_local");
        if (rank == 0) {
            String unrankedText = "---";
            rankText.setText(unrankedText);
        }
        else {

            NumberFormat formatter = NumberFormat.getIntegerInstance();
            String rankString = formatter.format(rank);
            String messageRankText = "" + rankString;
            rankText.setText(messageRankText);
        }

        // rankLocalText is null when no country was stored at view creation.
        if (rankLocalText != null) {
            if (localRank == 0) {
                String unrankedText = "---";
                rankLocalText.setText(unrankedText);
            }
            else {

                NumberFormat formatter = NumberFormat.getIntegerInstance();
                String localRankString = formatter.format(localRank);
                String messageLocalRankText = "" + localRankString;
                rankLocalText.setText(messageLocalRankText);
            }
        }
    }

    // add your observer (listener) in onResume.
    @Override
    public void onResume() {
        super.onResume();

        // Reload the avatar if it was changed elsewhere
        if (ApplicationData.avatarUpdated) {
            // The flag is cleared before reloading so the avatar is reloaded once per change.
            ApplicationData.avatarUpdated = false;
            setAvatar(-1);
        }

        if (playButton != null)
            playButton.setEnabled(true); // re-enable

        // Skips the refresh, including its delayed animation, when the score hasn't changed since
        // the last update.
        if (userScore != preferences.getInt("user_score")) {
            userLevel = preferences.getInt("user_level");
            updateLevelAndScore();
        }

        // RECEIVER_NOT_EXPORTED restricts these receivers to broadcasts from this app. Each one
        // must be matched by the unregister calls in onPause.
        ContextCompat.registerReceiver(
                getActivity(),
                rankBroadcastReceiver,
                new IntentFilter("update_user_ranking"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );

        // Set number of unlocked badges above the button
        ContextCompat.registerReceiver(
                getActivity(),
                badgeReceiver,
                new IntentFilter("new_badge"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );

        // update the country flag when the country changes
        ContextCompat.registerReceiver(
                getActivity(),
                countryBroadcastReceiver,
                new IntentFilter("country_update"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );

        // Shows the stored ranks right away instead of waiting for the next broadcast.
        updateRanks();

        // Firebase track screen
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "User Profile Fragment");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 101 is the storage request from pickImage and showPermissionDialog. It returns
        // without calling super; other codes are passed to super.
        switch (requestCode) {
            case 101: //REQUEST_STORAGE
            {

                // After a grant, pickImage passes its permission check and opens the chooser.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                else {

                    // try to pick image - see if it works. otherwise, ask for permissions
                    try {
                        // Even after a denial, the chooser is tried, since some systems let it
                        // open anyway; only if it throws does the code fall back to explaining or
                        // redirecting.
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(Intent.createChooser(intent, "Select photo"), 999);
                    }
                    catch (Exception exInner) {


                        // The rationale dialog re-requests the permission when the system says it
                        // may still ask; otherwise the player is pointed to the app's settings
                        // screen.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                            showPermissionDialog("TRIVIA 360", getActivity().getString(R.string.reason_picture),
                                    Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                        else {
                            new AlertDialog.Builder(getActivity())
                                    .o("TRIVIA 360")
                                    .h(R.string.storage_access_denied)
                                    .l(R.string.App_Settings, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // Opens this package's details page in system
                                            // settings, where storage access can be granted by
                                            // hand.
                                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                            startActivity(intent);
                                        }
                                    })
                                    .j(android.R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                                    })
                                    .f(R.style.AlertDialogStyle)
                                    .p();
                        }

                    }

                }

                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Negative-button handler for showPermissionDialog; it only closes the dialog.
     */
    private static void dismissOnClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Closes the dialog first, then asks again, so the system prompt isn't stacked on top of it;
     * the answer returns to onRequestPermissionsResult with the same request code.
     */
    private void requestPermissionFromDialog(String permission, int request, DialogInterface dialog, int which) {
        dialog.dismiss();
        requestPermissions(new String[]{permission}, request);
    }

    /**
     * Yes requests the permission with requestcode, and No only dismisses.
     */
    public void showPermissionDialog(String title, String message, String permission, int requestcode){
        new AlertDialog.Builder(getActivity())
                .o(title)
                .i(message)
                .l(android.R.string.yes, (dialog, which) -> requestPermissionFromDialog(permission, requestcode, dialog, which))
                .j(android.R.string.no, (dialog, which) -> dismissOnClick(dialog, which))
                .f(R.style.AlertDialogStyle)
                .p();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Successful results either start a crop (code 999) or handle its output. A cancelled crop
        // is ignored.
        if (resultCode == Activity.RESULT_OK) {

            switch(requestCode)
            {
                case 999:
                {
                    // local image - start picture cropping
                    startCrop(data.getData());
                    break;
                }
                case UCrop.REQUEST_CROP: {
                    handleCropResult(data);
                    break;
                }
            }
        }
        else if (requestCode == 999) {
            // User cancelled image selection: show the avatar grid if no avatar was chosen yet
            if (preferences.getString("user_photo").isEmpty())
                setupAvatarGrid();
        }

    }

    /**
     * A random UUID file name in the cache directory from FacebookSdk gives each crop its own
     * destination. The crop screen is started with request code 69, and its result comes back
     * through onActivityResult.
     */
    private void startCrop(Uri uri) {
        String destinationFileName = UUID.randomUUID().toString() + ".jpg";
        configureCrop(UCrop.of(uri, Uri.fromFile(new File(FacebookSdk.getCacheDir(), destinationFileName)))).start(getActivity(), this, 69);
    }

    /**
     * Forces a square crop, caps the output at 400x400 pixels, saves it as JPEG and applies the
     * theme colors to the crop screen.
     */
    private UCrop configureCrop(UCrop uCrop) {
        UCrop uCropDefault = uCrop.withAspectRatio(1.f, 1.f)
                .withMaxResultSize(400, 400);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.d(30);
        options.f(ContextCompat.getColor(getActivity(), R.color.crop_theme_color));
        options.e(ContextCompat.getColor(getActivity(), R.color.crop_theme_color));
        options.b(ContextCompat.getColor(getActivity(), R.color.crop_theme_color));
        options.g(ContextCompat.getColor(getActivity(), R.color.crop_widget_color));
        uCropDefault = uCropDefault.withOptions(options);
        return uCropDefault;
    }

    private void handleCropResult(Intent result) {
        if (result != null) {
            Uri uri = UCrop.b(result);
            if (uri != null) {
                uploadImage(uri);
            }
            else
                Toast.makeText(getActivity(), "cannot_retrieve_cropped_image", Toast.LENGTH_SHORT).show();
        }
    }

    // Copy the cropped image to internal storage and upload it with a background service
    private void uploadImage(Uri selectedImage) {

        if (selectedImage != null &&
                selectedImage.getScheme().equals("file")) {

            // copy file from selected local location to app's internal storage
            try {
                copyImageToInternal(selectedImage);
                Intent intent = new Intent(getActivity(), UploadImageService.class);
                // The service receives the cache URI of the cropped file, not the path of the
                // internal copy.
                intent.putExtra("imageUri", selectedImage.toString());
                try {
                    getActivity().startService(intent);
                }
                catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                showSnackbar("We couldn't set your profile picture!", R.color.colorRed);

                setAvatar(R.drawable.default_avatar);
            }
        }
        else {
            showSnackbar("We couldn't set your profile picture!", R.color.colorRed);
            setAvatar(R.drawable.default_avatar);
        }

    }


    /**
     * Callbacks into the host activity: drawer refresh after setAvatar or after
     * copyImageToInternal, removeAds from the ads button and MoveToMPTab from the multiplayer
     * button.
     */
    public interface OnFragmentInteractionListener {
        void UpdateDrawerImage();
        void UpdateDrawerImageFromInternalStorage(String path, String filename);
        void removeAds();
        void MoveToMPTab();
        void setActivityBackgroundColor(String color);
    }
}
