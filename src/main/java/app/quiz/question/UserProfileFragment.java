/*
 * Drives the player's profile screen: it shows name, country flag, level, score, ranks and a daily
 * countdown, and lets the user edit the name, pick a country, choose a built-in avatar or crop a
 * gallery photo. Views are bound once in onCreateView, then refreshed from PreferenceHelper values
 * in onResume and by three broadcast receivers that onResume registers and onPause removes. The
 * host activity must implement ProfileListener, which receives photo, ads and multiplayer events.
 * A gallery photo passes a permission check, the chooser (request 999), UCrop, a copy into app
 * storage and an upload service. A built-in avatar is stored by resource name and sent to the
 * backend with Retrofit.
 */
package app.quiz.question;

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
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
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

import com.google.gson.JsonObject;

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

import app.quiz.adapters.AvatarAdapter;
import app.game.GameUtils;
import app.game.LevelThresholds;
import app.game.PreferenceHelper;
import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.BadgeList;
import qualatix.com.quiz360.activities.GamePlay;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ApiUpdateImageUrl;
import qualatix.com.quiz360.services.UpdateProfileService;
import qualatix.com.quiz360.services.UploadImageService;
import qualatix.com.quiz360.utils.Utils;

public class UserProfileFragment extends Fragment {

    /**
     * Callbacks the host activity must provide; onAttach enforces this and onDetach clears the
     * reference, so calls made after detach are skipped by the null checks around them.
     */
    public interface ProfileListener {
        void onPhotoFileSaved(String path, String fileName);
        void onProfilePhotoChanged();
        void onRemoveAdsRequested();
        void onMultiplayerRequested();
    }

    /**
     * Created in onCreate, so it is ready before onCreateView and every handler that reads stored
     * profile values.
     */
    PreferenceHelper preferences;
    CircleImageView userImage;
    RecyclerView.LayoutManager avatarsLayoutManager;
    RecyclerView.Adapter avatarAdapter;
    /**
     * Last level and score read from preferences; onResume compares userScore with the stored
     * score to decide whether the level display must be rebuilt.
     */
    int userLevel;
    int userScore;
    CountdownView challengesCountdown;
    FrameLayout playButtonFrame;
    FrameLayout multiplayerButtonFrame;
    FrameLayout challengesPlayButtonFrame;
    ConstraintLayout userProfileLayout;
    LinearLayout localRankLayout;
    LinearLayout avatarsLayout;
    Button closeAvatarButton;
    Button removeAdsButton;
    ImageButton editProfileButton;
    ImageButton editCancelButton;
    ImageButton editDoneButton;
    ImageButton badgesButton;
    EditText userNameEdit;
    AutoCompleteTextView countrySearchEdit;
    ImageView cameraButton;
    RoundCornerProgressBar progressBar;
    TextView levelTv;
    TextView scoreTv;
    TextView nextBadgeScoreTv;
    TextView userNameTv;
    TextView rankTv;
    TextView localRankTv;
    TextView badgeTv;
    TextView selectAvatarTv;
    /**
     * Name shown when the edit dialog opened; saves compare the trimmed new text against it, so an
     * unchanged name causes no write and no service call.
     */
    String savedName;
    RecyclerView avatarsRecyclerView;
    ImageView userImageMask;
    ImageView countryFlag;
    ImageView localRankFlagView;
    /**
     * True while the placeholder image is shown because no photo is stored; badgeReceiver then
     * keeps the badge counter hidden, and setProfileImage clears the flag when an avatar is
     * picked.
     */
    boolean usingDefaultPhoto = false;
    private ProfileListener listener;
    private FirebaseAnalytics analytics;

    /**
     * Registered in onResume for the "country_update" action; it redraws only the local-rank flag
     * from the stored country.
     */
    private BroadcastReceiver countryUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCountryFlag();
        }
    };

    /**
     * Handles "update_user_ranking" broadcasts by rereading both ranks from preferences.
     */
    private BroadcastReceiver rankingUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRanks();
        }
    };

    /**
     * On a "new_badge" broadcast, sets the badge counter to "1" and shows it unless the
     * placeholder photo is in use, because the badges button is hidden in that state.
     */
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (badgeTv != null) {
                badgeTv.setText("1");
                if (!usingDefaultPhoto) {
                    badgeTv.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public static UserProfileFragment newInstance(String param1, String param2) {
        UserProfileFragment fragment = new UserProfileFragment();
        return fragment;
    }

    /**
     * Routes results from the two activities this fragment starts. Request 999 is the gallery
     * chooser from pickImageFromGallery, and its image goes to startImageCrop. UCrop.REQUEST_CROP
     * carries the cropped file to handleCropResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 999) {
                startImageCrop(data.getData());
            } else if (requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(data);
            }
        } else {
            // Backing out of the gallery while no photo is stored reopens the avatar picker, so
            // the user is sent back to choose an image. A cancelled crop does nothing.
            if (requestCode == 999 && preferences.getString("user_photo").isEmpty()) {
                showAvatarSelection();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Analytics is bound to the attaching context before the listener check; a host that does
        // not implement ProfileListener makes attachment fail with a RuntimeException.
        analytics = FirebaseAnalytics.getInstance(context);
        if (context instanceof ProfileListener) {
            listener = (ProfileListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new PreferenceHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_screen, container, false);


        challengesCountdown = (CountdownView) view.findViewById(R.id.challengesTimeLeftCountDownView);

        // The countdown style has to be applied before updateCountdown starts it.
        setupCountdown();
        updateCountdown();


        challengesPlayButtonFrame = (FrameLayout) view.findViewById(R.id.challengesPlayButtonFrameLayout);
        challengesPlayButtonFrame.setOnClickListener(this::onChallengesClick);

        playButtonFrame = (FrameLayout) view.findViewById(R.id.playButtonFrameLayout);
        playButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabling the frame stops a second tap from launching GamePlay twice; onResume
                // enables it again when the user comes back.
                playButtonFrame.setEnabled(false);
                ApplicationData.playSound(5, getActivity());

                Intent i = new Intent(getActivity(), GamePlay.class);
                startActivity(i);

                getActivity().overridePendingTransition(R.anim.activity_slide_in_from_right,
                        R.anim.activity_slide_out_to_left);
            }
        });

        multiplayerButtonFrame = (FrameLayout) view.findViewById(R.id.mpPlayButtonFrameLayout);
        multiplayerButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Multiplayer is handed to the host; while detached the tap does nothing.
                if (listener != null) {
                    listener.onMultiplayerRequested();
                }
            }
        });

        removeAdsButton = (Button) view.findViewById(R.id.removeAds);
        setupRemoveAdsButton();

        levelTv = (TextView) view.findViewById(R.id.user_level);
        ViewCompat.setElevation(levelTv, 30f);
        userNameTv = (TextView) view.findViewById(R.id.userNameTv);
        userNameTv.setText(preferences.getString("user_name"));
        userNameEdit = (EditText) view.findViewById(R.id.userNameEdit);
        countrySearchEdit = (AutoCompleteTextView) view.findViewById(R.id.searchCountryEditText);
        editProfileButton = (ImageButton) view.findViewById(R.id.editProfileButton);
        editDoneButton = (ImageButton) view.findViewById(R.id.editDoneProfileButton);
        editProfileButton.setOnClickListener(this::onEditProfileClick);
        countrySearchEdit.setOnItemClickListener((parent, view1, position, id) ->
                onCountrySelected(parent, view1, position, id));

        String country = preferences.getString("user_country");
        // Flag drawables are looked up by the country name with spaces removed, lowercased and
        // suffixed with "_r", so "United States" becomes "unitedstates_r". getIdentifier returns 0
        // when no drawable has that name.
        int id = getResources().getIdentifier(country.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
        countryFlag = (ImageView) view.findViewById(R.id.flag);
        countryFlag.setImageResource(id);

        userProfileLayout = (ConstraintLayout) view.findViewById(R.id.userProfileLo);
        userImageMask = (ImageView) view.findViewById(R.id.userImageMask);
        userImage = (CircleImageView) view.findViewById(R.id.userImage);

        ViewCompat.setElevation(userImage, 30f);
        // An id of -1 tells setProfileImage to show whatever photo is stored rather than set a new
        // avatar.
        setProfileImage(-1);


        avatarsLayout = (LinearLayout) view.findViewById(R.id.avatarsLo);
        // The high Z value keeps the avatar panel drawn above the rest of the profile when it
        // slides in.
        ViewCompat.setTranslationZ(avatarsLayout, 1000f);
        closeAvatarButton = (Button) view.findViewById(R.id.closeAvatarSelection);
        selectAvatarTv = (TextView) view.findViewById(R.id.selectAvatarTv);
        avatarsRecyclerView = (RecyclerView) view.findViewById(R.id.avatarsRecyclerView);

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showAvatarSelection();
            }
        });

        cameraButton = (ImageView) view.findViewById(R.id.cameraButton);
        ViewCompat.setTranslationZ(cameraButton, 35f);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showAvatarSelection();
            }
        });

        nextBadgeScoreTv = (TextView) view.findViewById(R.id.next_badge_score_tv);
        scoreTv = (TextView) view.findViewById(R.id.user_score);
        progressBar = (RoundCornerProgressBar) view.findViewById(R.id.progress_bar);
        // The bar starts empty; updateLevelProgress animates it to the real value after a delay.
        progressBar.setProgress(0f);
        userScore = preferences.getInt("user_score");

        localRankLayout = (LinearLayout) view.findViewById(R.id.localRankLo);
        localRankFlagView = (ImageView) view.findViewById(R.id.localRankFlag);
        // localRankTv is bound only when a country is stored. Otherwise it stays null and
        // updateRanks skips the local rank.
        if (!country.isEmpty()) {
            int flagResourceId = getActivity().getResources().getIdentifier(country.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
            localRankFlagView.setImageResource(flagResourceId);
            localRankTv = (TextView) view.findViewById(R.id.localRankTv);
        }
        rankTv = (TextView) view.findViewById(R.id.rank);

        // Needs levelTv, scoreTv, nextBadgeScoreTv and progressBar, all bound above.
        updateLevelProgress();


        // Without a saved photo, ask the user to pick an avatar once the layout is measured
        userImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first call makes the check run once, after the
                // first layout pass. By then userImage has a size and a position for
                // showAvatarSelection to measure, and badgesButton and badgeTv, which are assigned
                // further down in this method, are set.
                userImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if (preferences.getString("user_photo").isEmpty()) {

                    userImage.setImageResource(R.drawable.silo_man);
                    // Marks the placeholder state so badgeReceiver keeps the counter hidden until
                    // an avatar is picked.
                    usingDefaultPhoto = true;
                    badgesButton.setVisibility(View.INVISIBLE);
                    badgeTv.setVisibility(View.INVISIBLE);
                    showAvatarSelection();
                }
            }
        });

        badgeTv = (TextView) view.findViewById(R.id.badge_textView);
        ViewCompat.setTranslationZ(badgeTv, 1145f);
        // Hidden until badgeReceiver marks a new badge.
        badgeTv.setVisibility(View.INVISIBLE);
        badgesButton = (ImageButton) view.findViewById(R.id.badgesButton);
        ViewCompat.setTranslationZ(badgesButton, 35f);
        badgesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the badge list, then hides the new-badge counter one second later.
                Intent i = new Intent(getActivity(), BadgeList.class);
                getActivity().startActivity(i);
                getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.stay);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (badgeTv != null) {
                            badgeTv.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 1000);
            }
        });


        return view;
    }

    /**
     * Assumes the host is MainSlidingTabs and switches it to tab index 4; any other host makes the
     * cast throw.
     */
    private void onChallengesClick(View view) {

        ((MainSlidingTabs) getActivity()).setTab(4);
    }

    /**
     * listener is used without a null check, so this relies on the fragment being attached when
     * the button is tapped. The analytics event carries the current stored score.
     */
    private void onRemoveAdsClick(View view) {

        listener.onRemoveAdsRequested();

        if (analytics != null) {
            Bundle adParams = new Bundle();
            adParams.putInt("user_score", preferences.getInt("user_score"));
            analytics.logEvent("Remove_ads_clicked", adParams);
        }


    }

    /**
     * Splits the label at its first space onto two lines and enlarges the second line. For a label
     * such as "Remove Ads" the result is "Remove\nAds": indices 0 to 6 stay at normal size and 7
     * to 10 are drawn 1.3 times as large.
     */
    private SpannableString buildRemoveAdsText() {
        String measureString = getResources().getString(R.string.remove_ads).replaceFirst(" ", "\n");
        SpannableString spannableString = new SpannableString(measureString);
        RelativeSizeSpan size1 = new RelativeSizeSpan(1f);
        RelativeSizeSpan size2 = new RelativeSizeSpan(1.3f);
        int space = measureString.indexOf('\n');
        spannableString.setSpan(size1, 0, space, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        // Skips the second span when the space is the label's last character, because nothing
        // would follow the line break.
        if (space + 1 < measureString.length()) {
            spannableString.setSpan(size2, space + 1, measureString.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    private void setupRemoveAdsButton() {

        removeAdsButton.setText(buildRemoveAdsText());
        // display_ads defaults to true, so the button shows unless ads were turned off or the
        // device check in Utils matches.
        boolean showRemoveAds = preferences.getBoolean("display_ads", true);
        if (!showRemoveAds || Utils.isAmazonDevice()) {
            removeAdsButton.setVisibility(View.INVISIBLE);
        } else {
            removeAdsButton.setVisibility(View.VISIBLE);
        }

        removeAdsButton.setOnClickListener(view -> onRemoveAdsClick(view));
    }

    /**
     * Sets the countdown to white bold hours:minutes:seconds, with no day or millisecond fields.
     */
    private void setupCountdown() {

        DynamicConfig.Builder cadn = new DynamicConfig.Builder();
        cadn.setTimeTextColor(Color.WHITE)
                .setTimeTextBold(true)
                .setSuffixTextColor(Color.WHITE)
                .setSuffixTextBold(true)
                .setSuffixHour(":")
                .setSuffixMinute(":")
                .setSuffixGravity(1)
                .setShowDay(false)
                .setShowHour(true)
                .setShowMinute(true)
                .setShowSecond(true)
                .setShowMillisecond(false);

        challengesCountdown.dynamicShow(cadn.build());
    }

    /**
     * Public so the host can restart the timer. It counts down the milliseconds that GameUtils
     * reports until the end of the day. It does nothing before the view exists, and any failure is
     * logged to Crashlytics instead of crashing.
     */
    public void updateCountdown() {

        try {
            if (challengesCountdown != null) {
                challengesCountdown.start(GameUtils.getMillisUntilEndOfDay());
                challengesCountdown.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void onEditProfileClick(View view) {
        showEditNameDialog();
    }

    private void showEditNameDialog() {

        // Captured before the dialog opens so saveNameFromDialog can tell whether the name really
        // changed.
        savedName = userNameTv.getText().toString();

        final Dialog epDialog = new Dialog(getActivity());
        epDialog.setContentView(R.layout.edit_username_popup);
        final EditText usernameEditText = (EditText) epDialog.findViewById(R.id.usernameEditText);

        Button cancelButton = (Button) epDialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> dismissDialog(epDialog, v));
        Button okButton = (Button) epDialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(v -> onNameDialogOk(usernameEditText, epDialog, v));

        // The text is set after show, so the field in the live dialog holds the current name. An
        // empty name leaves the field blank.
        epDialog.show();
        if (savedName != null && !savedName.isEmpty()) {
            usernameEditText.setText(savedName);
        }

        usernameEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // SHOW_FORCED opens the keyboard right away on the focused field.
        imm.showSoftInput(usernameEditText, InputMethodManager.SHOW_FORCED);

        // The transparent window background leaves only the popup layout's own drawing visible.
        epDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Dismisses only after a valid save. On invalid input the snackbar explains why and the dialog
     * stays open for correction.
     */
    private void onNameDialogOk(EditText usernameEditText, Dialog epDialog, View v) {
        if (saveNameFromDialog(usernameEditText)) {
            epDialog.dismiss();
        }
    }

    private void onCountrySelected(AdapterView<?> parent, View view, int position, long id) {

        String selection = (String) parent.getItemAtPosition(position);

        int flagResourceId = getResources().getIdentifier(selection.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
        // Only a real resource id, above 0, replaces the flag, so a list entry without a drawable
        // keeps the current flag.
        if (flagResourceId > 0) {
            countryFlag.setImageResource(flagResourceId);
        }

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses the window token of the fragment's root view to close the keyboard opened by the
        // country search field.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        applyProfileEdits();
    }

    /**
     * Leaves edit mode only when validateName accepts both fields. In that case the inline views
     * switch back to display mode, and the name is stored and sent to UpdateProfileService only if
     * its trimmed text differs from savedName. On rejection the edit field is reset to savedName
     * and the flag goes back to the stored country, so the unsaved country choice is undone on
     * screen.
     */
    private void applyProfileEdits() {

        if (validateName()) {
            editProfileButton.setVisibility(View.VISIBLE);
            editDoneButton.setVisibility(View.INVISIBLE);
            if (editCancelButton != null) {
                editCancelButton.setVisibility(View.GONE);
            }
            userNameTv.setVisibility(View.VISIBLE);
            userNameEdit.setVisibility(View.INVISIBLE);
            countrySearchEdit.setVisibility(View.GONE);
            if (editCancelButton != null) {
                editCancelButton.setVisibility(View.GONE);
            }
            countryFlag.setVisibility(View.VISIBLE);
            showSnackbar("Changes Saved", R.color.bg_green);
            if (!userNameEdit.getText().toString().trim().equals(savedName)) {
                String displayName = userNameEdit.getText().toString().trim();
                userNameTv.setText(displayName);
                preferences.putString("user_name", displayName);

                final Intent updateProfileService = new Intent(getActivity(), UpdateProfileService.class);
                updateProfileService.putExtra("displayName", displayName);
                try {
                    // Service start failures are logged to Crashlytics rather than thrown; the
                    // platform can raise them, for example for starts from the background.
                    getActivity().startService(updateProfileService);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        } else {
            userNameEdit.setText(savedName);
            String country = preferences.getString("user_country");
            if (country != null && !country.isEmpty()) {
                int id = getResources().getIdentifier(country.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
                countryFlag.setImageResource(id);
            }
        }
    }

    /**
     * Same save flow as applyProfileEdits, but for the dialog's field. It also sends the stored
     * country with the new name, or "United States" when none is stored. Returns whether the input
     * was valid so the caller knows whether to dismiss.
     */
    private boolean saveNameFromDialog(EditText edit) {

        if (validateNameText(edit)) {

            showSnackbar("Changes Saved", R.color.bg_green);

            // savedName was set when the dialog opened, so this compares against the name shown
            // then; equal trimmed text writes nothing.
            if (!savedName.equals(edit.getText().toString().trim())) {
                String displayName = edit.getText().toString().trim();
                userNameTv.setText(displayName);
                preferences.putString("user_name", displayName);

                final Intent updateProfileService = new Intent(getActivity(), UpdateProfileService.class);
                updateProfileService.putExtra("displayName", displayName);

                String country = preferences.getString("user_country");

                if (country == null || country.isEmpty()) {
                    country = "United States";
                }

                updateProfileService.putExtra("country", country);
                try {
                    getActivity().startService(updateProfileService);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            return true;
        } else {

            return false;
        }

    }

    /**
     * Accepts a name of 2 to 25 characters, counted before trimming. The country field must be
     * empty or, once trimmed, match one of the countries_array entries exactly. Each failure shows
     * a red snackbar and returns false.
     */
    public boolean validateName() {
        if ((userNameEdit.getText() != null && userNameEdit.getText().toString().length() < 2) ||
                (userNameEdit.getText().toString().length() > 25)) {
            showSnackbar("Name should be at least 2 characters", R.color.bg_red);
            return false;
        }
        if (userNameEdit.getText() != null && userNameEdit.getText().toString().length() > 25) {
            showSnackbar("Name should be no more than 25 characters", R.color.bg_red);
            return false;
        }

        // For example, "France " is trimmed to "France" and accepted if that string is in the
        // array, while a partial entry such as "Fra" is rejected.
        if (countrySearchEdit.getText() != null && countrySearchEdit.getText().toString().length() > 0) {

            List<String> countriesArray = Arrays.asList(getActivity().getResources().getStringArray(R.array.countries_array));

            if (!countriesArray.contains(countrySearchEdit.getText().toString().trim())) {
                showSnackbar("Please select your country from the list", R.color.bg_red);
                return false;
            }
        }

        return true;
    }

    /**
     * The parameter shadows the field of the same name, so these checks apply to whichever field
     * is passed, here the dialog's name box. The limits are the same 2 to 25 characters as in
     * validateName.
     */
    public boolean validateNameText(EditText countrySearchEdit) {
        if ((countrySearchEdit.getText() != null && countrySearchEdit.getText().toString().length() < 2) ||
                (countrySearchEdit.getText().toString().length() > 25)) {
            showSnackbar("Name should be at least 2 characters", R.color.bg_red);
            return false;
        }
        if (countrySearchEdit.getText() != null && countrySearchEdit.getText().toString().length() > 25) {
            showSnackbar("Name should be no more than 25 characters", R.color.bg_red);
            return false;
        }
        return true;
    }

    /**
     * Anchored on the activity's content root, not on this fragment's view; the color argument is
     * a resource id resolved here.
     */
    private void showSnackbar(String message, int color) {

        Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View snackBarView = snackBar.getView();
        snackBarView.setBackgroundColor(getResources().getColor(color));

        snackBar.show();
    }

    /**
     * Sizes the avatar grid to the space below the photo, parks the panel at the bottom edge of
     * the screen and slides it up over one second. For example, a 1920-pixel screen with the
     * photo's top at 300 and a photo height of 200 leaves 1420 pixels; with a 100-pixel title the
     * grid gets 1320.
     */
    private void showAvatarSelection() {

        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        int[] pos = new int[2];
        userImage.getLocationOnScreen(pos);
        screenHeight = screenHeight - pos[1] - userImage.getHeight();

        int selectAvatarHeight = selectAvatarTv.getHeight();

        avatarsRecyclerView.getLayoutParams().height = screenHeight - selectAvatarHeight;

        // Setting Y to the screen height puts the panel just below the visible area, so animating
        // translationY to 0 brings it back to its laid-out position.
        avatarsLayout.setY(getResources().getDisplayMetrics().heightPixels);

        avatarsRecyclerView.setVisibility(View.VISIBLE);
        avatarsRecyclerView.setHasFixedSize(true);
        // Tablets get five avatar columns, other devices three.
        if (getResources().getBoolean(R.bool.isTablet)) {
            avatarsLayoutManager = new GridLayoutManager(getActivity(), 5);
        } else {
            avatarsLayoutManager = new GridLayoutManager(getActivity(), 3);
        }
        avatarsRecyclerView.setLayoutManager(avatarsLayoutManager);

        // A new adapter is built each time the panel opens, and it receives this fragment.
        avatarAdapter = new AvatarAdapter(getActivity(), this);
        avatarsRecyclerView.setAdapter(avatarAdapter);
        avatarsLayout.setVisibility(View.VISIBLE);
        selectAvatarTv.setVisibility(View.VISIBLE);

        ObjectAnimator translationY = ObjectAnimator.ofFloat(avatarsLayout, "translationY", 0f);
        translationY.setDuration(1000);
        translationY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The close button appears only once a photo is stored, so a first-time user has
                // to pick an avatar before the panel can be dismissed.
                if (!preferences.getString("user_photo").isEmpty()) {
                    closeAvatarButton.setVisibility(View.VISIBLE);
                    closeAvatarButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            hideAvatarSelection();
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
        translationY.start();
    }

    /**
     * Needs read access to images first: READ_MEDIA_IMAGES on API 33 and above,
     * READ_EXTERNAL_STORAGE below. Without access it requests the permission with code 101 and
     * returns, and onRequestPermissionsResult calls it again when access is granted. With access
     * it opens a chooser for openable images under request 999.
     */
    public void pickImageFromGallery() {

        try {

            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, 101);
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                    return;
                }
            }
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(Intent.createChooser(i, "Select photo"), 999);
        } catch (Exception err) {

            // Any failure falls back to the placeholder avatar through setProfileImage, which also
            // stores that avatar and notifies the listener.
            showSnackbar("We couldn't set your profile picture!", R.color.bg_red);
            FirebaseCrashlytics.getInstance().recordException(err);
            setProfileImage(R.drawable.silo_man);
        }
    }

    /**
     * Handles only request 101. A grant restarts pickImageFromGallery, and a denial that still
     * allows a rationale explains the need and asks again. A denial without a rationale offers to
     * open the app's system settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 101) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            } else if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_MEDIA_IMAGES)) {
                showPermissionRationale("TRIVIA 360",
                        getActivity().getString(R.string.external_storage_expl),
                        android.Manifest.permission.READ_MEDIA_IMAGES, 101);
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle("TRIVIA 360")
                        .setMessage(R.string.storage_permission_denied_settings)
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                Intent in = new Intent();
                                in.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // details page.
                                in.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(in);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.mipmap.ic_launcher)
                        .show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The yes button requests the same permission again with the same code, so the answer comes
     * back through onRequestPermissionsResult; the no button just closes the dialog.
     */
    public void showPermissionRationale(String title, String message, String permission, int requestCode) {

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> requestPermissionAgain(permission, requestCode, dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> closeDialog(dialog, which))
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    private void requestPermissionAgain(String permission, int requestCode, DialogInterface dialog, int which) {
        dialog.dismiss();
        requestPermissions(new String[]{permission}, requestCode);
    }

    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The null check lets the host call this before the view exists.
     */
    public void hideRemoveAds() {

        if (removeAdsButton != null) {
            removeAdsButton.setVisibility(View.INVISIBLE);
        }
    }

    public void showRemoveAds() {
        if (removeAdsButton != null) {
            removeAdsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each crop writes to a new random .jpg name in the Facebook SDK cache directory, so one
     * result never overwrites another. Passing this fragment to start sends the result to
     * onActivityResult with UCrop.REQUEST_CROP.
     */
    private void startImageCrop(Uri source) {
        String destinationFileName = UUID.randomUUID().toString() + ".jpg";

        UCrop uCrop = UCrop.of(source, Uri.fromFile(new File(FacebookSdk.getCacheDir(), destinationFileName)));
        uCrop = configureCrop(uCrop);
        uCrop.start(getActivity(), this, UCrop.REQUEST_CROP);
    }

    /**
     * Forces a square crop of at most 400 by 400 pixels, saved as JPEG at quality 30, with the
     * crop screen in the app's blue and white colors.
     */
    private UCrop configureCrop(UCrop crop) {

        crop = crop.withAspectRatio(1, 1);
        crop = crop.withMaxResultSize(400, 400);

        UCrop.Options cropOptions = new UCrop.Options();
        cropOptions.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        cropOptions.setCompressionQuality(30);

        cropOptions.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.bg_blue));
        cropOptions.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.bg_blue));

        cropOptions.setActiveControlsWidgetColor(ContextCompat.getColor(getActivity(), R.color.bg_blue));

        cropOptions.setToolbarWidgetColor(ContextCompat.getColor(getActivity(), R.color.white));

        crop = crop.withOptions(cropOptions);

        return crop;

    }

    /**
     * A null result intent is ignored, and a result with no output Uri shows a toast. Otherwise
     * the cropped Uri goes to setProfileImageFromUri.
     */
    private void handleCropResult(Intent result) {

        if (result != null) {
            final Uri resultUri = UCrop.getOutput(result);
            if (resultUri != null) {
                setProfileImageFromUri(resultUri);
            } else {
                Toast.makeText(getActivity(), "cannot_retrieve_cropped_image",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Accepts only file: Uris, which is the kind startImageCrop asks UCrop to write. The cropped
     * file is copied into app storage and becomes the stored photo, then the crop Uri, not the
     * copy, is handed to UploadImageService. A failed copy, a scheme other than file, or a null
     * Uri shows an error and falls back to the placeholder avatar.
     */
    private void setProfileImageFromUri(Uri sourceFileUri) {

        if (sourceFileUri != null) {

            if (sourceFileUri.getScheme().equals("file")) {

                try {
                    copyImageToFiles(sourceFileUri);

                    final Intent uploadPhotoService = new Intent(getActivity(), UploadImageService.class);
                    uploadPhotoService.putExtra("imageUri", sourceFileUri.toString());
                    try {
                        getActivity().startService(uploadPhotoService);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                } catch (Exception ex) {

                    FirebaseCrashlytics.getInstance().recordException(ex);
                    showSnackbar("We couldn't set your profile picture!", R.color.bg_red);
                    setProfileImage(R.drawable.silo_man);

                }
            } else {

                showSnackbar("We couldn't set your profile picture!", R.color.bg_red);
                setProfileImage(R.drawable.silo_man);
            }
        } else {

            showSnackbar("We couldn't set your profile picture!", R.color.bg_red);
            setProfileImage(R.drawable.silo_man);
        }

    }

    /**
     * Copies the file into the app's private files directory under the name "<millis>_<last path
     * segment>". A copy of "abc.jpg" made at 1234 ms becomes "1234_abc.jpg", so repeated crops get
     * distinct names. The full path is stored as user_photo, which setProfileImage(-1) later loads
     * through its file-path branch, and the listener gets the folder and the file name separately.
     */
    private void copyImageToFiles(Uri sourceUri) throws Exception {

        String folderName = getActivity().getFilesDir().getAbsolutePath();
        String fileName = String.format("%d_%s", Calendar.getInstance().getTimeInMillis(), sourceUri.getLastPathSegment());
        File destination = new File(folderName, fileName);

        FileInputStream fIn = new FileInputStream(new File(sourceUri.getPath()));
        FileOutputStream fOut = new FileOutputStream(destination);
        FileChannel fIChan = fIn.getChannel();
        FileChannel fOChan = fOut.getChannel();
        // transferTo copies the whole source channel, from offset 0 to its size, straight into the
        // destination.
        fIChan.transferTo(0, fIChan.size(), fOChan);

        fIn.close();
        fOut.close();

        userImage.setImageBitmap(Utils.loadBitmap(getActivity(), folderName + "/" + fileName));
        preferences.putString( "user_photo", folderName + "/" + fileName);
        try {
            if (listener != null) {
                listener.onPhotoFileSaved(folderName, fileName);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Sends the chosen avatar's resource name to the backend together with the stored app_token. A
     * Retrofit client is built on each call, and the request runs asynchronously once enqueued.
     * Both callbacks are empty, so neither a response nor a failure changes anything on screen.
     */
    private void uploadAvatarUrl(String imageResourceName) {

        ApiUpdateImageUrl updateRequest = new ApiUpdateImageUrl();

        updateRequest.setToken(preferences.getString("app_token"));
        updateRequest.setAvatar(imageResourceName);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://backend.example/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder
                        .build())
                .build();

        Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);

        Call<JsonObject> call = apiService.updateAvatar(updateRequest);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Has two modes. A negative id displays the stored photo without changing it. Any other id is
     * a new avatar drawable, which is shown, stored by its resource entry name, uploaded, and ends
     * placeholder mode. Both paths then notify the listener, and errors from the listener are
     * logged.
     */
    public void setProfileImage(int imageResourceId) {

        if (imageResourceId < 0) {

            String userPhoto = preferences.getString("user_photo");
            // Stored values that are empty, or that contain "av" (but don't start with "http") or
            // "silo_man", are treated as drawable names. Values starting with "http" are loaded
            // through Picasso. Anything else is read as a local file path.
            if (userPhoto.isEmpty() || (!userPhoto.startsWith("http") && userPhoto.indexOf("av") >= 0) || userPhoto.indexOf("silo_man") >= 0) {
                // getIdentifier returns 0 for an empty or unknown name.
                int imageResource = getResources().getIdentifier(userPhoto, "drawable", getActivity().getPackageName());
                userImage.setImageResource(imageResource);
            } else if (userPhoto.startsWith("http")) {
                Picasso.get().load(userPhoto).into(userImage);
            } else {
                userImage.setImageBitmap(Utils.loadBitmap(getActivity(), userPhoto));
            }
        } else {

            userImage.setImageResource(imageResourceId);
            // The drawable's entry name is what gets stored and sent, so the first branch above
            // can resolve it back to a drawable with getIdentifier.
            String imageResourceName = getResources().getResourceEntryName(imageResourceId);
            this.hideAvatarSelection();
            preferences.putString("user_photo", imageResourceName);

            uploadAvatarUrl(imageResourceName);

            usingDefaultPhoto = false;
            // Undoes the hiding done for the placeholder: the badges button comes back, and the
            // counter is checked against the "1" that badgeReceiver sets.
            if (badgesButton.getVisibility() == View.INVISIBLE) {
                badgesButton.setVisibility(View.VISIBLE);
            }
            if (badgeTv != null && badgeTv.getVisibility() == View.INVISIBLE && badgeTv.getText() == "1") {
                badgeTv.setVisibility(View.VISIBLE);
            }
        }
        try {
            if (listener != null) {
                listener.onProfilePhotoChanged();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Slides the panel down by its own height over 0.6 seconds, back off-screen, while it stays
     * VISIBLE. The close button is hidden, and it reappears only when a later open finds a stored
     * photo.
     */
    public void hideAvatarSelection() {

        if (closeAvatarButton != null) {
            closeAvatarButton.setVisibility(View.GONE);
        }

        ObjectAnimator translationY = ObjectAnimator.ofFloat(avatarsLayout, "translationY", avatarsLayout.getHeight());
        translationY.setDuration(600);
        translationY.start();
    }

    /**
     * Updates only the local-rank flag, using the same name-to-drawable rule as onCreateView.
     */
    private void refreshCountryFlag() {
        String country = preferences.getString("user_country");
        int id = getResources().getIdentifier(country.replace(" ", "").toLowerCase() + "_r", "drawable", getActivity().getPackageName());
        if (localRankFlagView != null) {
            localRankFlagView.setImageResource(id);
        }
    }

    /**
     * A stored rank of 0 means no rank yet and shows "---". Other ranks are grouped by locale, so
     * 12345 shows as "12,345" in an English locale.
     */
    private void updateRanks() {
        int rank = preferences.getInt("user_rank");
        int rankLocal = preferences.getInt( "user_rank_local");

        if (rank == 0) {
            rankTv.setText("---");
        } else {
            String rankStr = NumberFormat.getIntegerInstance().format(rank);
            rankTv.setText("" + rankStr);
        }

        if (localRankTv != null) {
            if (rankLocal == 0) {
                localRankTv.setText("---");
            } else {
                String rankStr = NumberFormat.getIntegerInstance().format(rankLocal);
                localRankTv.setText("" + rankStr);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that arrive after detach skip the host through their null checks.
        listener = null;
    }

    /**
     * Unregisters the three receivers that onResume registers. The pairing matters because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(rankingUpdateReceiver);
        getActivity().unregisterReceiver(badgeReceiver);
        getActivity().unregisterReceiver(countryUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // gameSyncing is a one-shot flag: it is cleared here, and the stored photo is reloaded
        // once each time the flag is set.
        if (ApplicationData.gameSyncing) {
            ApplicationData.gameSyncing = false;
            setProfileImage(-1);
        }

        if (playButtonFrame != null) {
            playButtonFrame.setEnabled(true);
        }

        // Rebuilds the level display only when the stored score changed since it was last read.
        if (userScore != preferences.getInt( "user_score")) {
            userLevel = preferences.getInt( "user_level");
            updateLevelProgress();
        }

        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from within this app.
        getActivity().registerReceiver(
                rankingUpdateReceiver, new IntentFilter("update_user_ranking"), Context.RECEIVER_NOT_EXPORTED);

        getActivity().registerReceiver(
                badgeReceiver, new IntentFilter("new_badge"), Context.RECEIVER_NOT_EXPORTED);

        getActivity().registerReceiver(
                countryUpdateReceiver, new IntentFilter("country_update"), Context.RECEIVER_NOT_EXPORTED);

        // Refreshes the ranks right away, because broadcasts sent while the fragment was paused
        // were not received.
        updateRanks();

        // Logs a screen_view event each time the fragment resumes.
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "User Profile Fragment");
            analytics.logEvent("screen_view", bundle);
        }

    }

    /**
     * Reads the level and the score, picks the level badge background, shows the score and the
     * target for the next level, and starts the bar animation 800 ms later. Any exception is
     * logged to Crashlytics and leaves the views as they were.
     */
    private void updateLevelProgress() {

        int nextLevelScore = 0;
        try {
            userLevel = preferences.getInt( "user_level");
            userScore = preferences.getInt( "user_score");


            // The background steps with the number of digits: levels 0 to 9 use style 1, 10 to 99
            // style 2, and so on up to 10000 to 99999 with style 5, so level 42 gets
            // progress_level_yellow_2. A level of 100000 or more keeps the current background.
            if (userLevel < 10) {
                levelTv.setBackgroundResource(R.drawable.progress_level_yellow_1);
            } else if (userLevel < 100) {
                levelTv.setBackgroundResource(R.drawable.progress_level_yellow_2);
            } else if (userLevel < 1000) {
                levelTv.setBackgroundResource(R.drawable.progress_level_yellow_3);
            } else if (userLevel < 10000) {
                levelTv.setBackgroundResource(R.drawable.progress_level_yellow_4);
            } else if (userLevel < 100000) {
                levelTv.setBackgroundResource(R.drawable.progress_level_yellow_5);
            }
            levelTv.setText("" + userLevel);

            String scoreStr = NumberFormat.getIntegerInstance().format(userScore);
            scoreTv.setText(scoreStr);

            try {
                // Loads the thresholds on first use. A failure here is ignored and shows up at the
                // lookup below, where the outer catch logs it.
                if (LevelThresholds.levels == null || LevelThresholds.levels.size() == 0) {
                    LevelThresholds.initLevels(getActivity(), false);
                }
            } catch (Exception ex) {
            }

            // The target is the threshold stored for the level after the current one.
            nextLevelScore = LevelThresholds.levels.get(userLevel + 1);

            // A score at or below the target shows as "score / target", for example "450 / 600".
            if (userScore <= nextLevelScore) {
                nextBadgeScoreTv.setText(userScore + " / " + nextLevelScore);
            } else {

                // Score passed the threshold: recompute the level and show its target
                try {
                    // Lets Utils recompute the stored level from the score, then reads the next
                    // threshold for the new level. An error here leaves the text unchanged.
                    Utils.updateUserLevel(preferences, getActivity());
                    int newLevel = preferences.getInt( "user_level");
                    int newLevelScore = LevelThresholds.levels.get(newLevel + 1);
                    nextBadgeScoreTv.setText(userScore + " / " + newLevelScore);
                } catch (Exception ex) {

                }
            }


            try {
                // The bar animation receives nextLevelScore as it was computed before any
                // recompute above.
                final int nextLevelScoreF = nextLevelScore;
                Handler h = new Handler();
                h.postDelayed(() -> animateProgressDelayed(nextLevelScoreF), 800);
            } catch (Exception ex) {

                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Runs on the main thread 800 ms after posting and reads userScore as it is at that moment.
     */
    private void animateProgressDelayed(int nextLevelScoreF) {
        animateProgress(nextLevelScoreF, userScore);
    }

    /**
     * Animates the bar to progress as a rounded percentage of maxValue, with a duration scaled by
     * the raw score: 100 ms per hundred points, capped at 1500 ms from a score of 1450 up. For
     * example, 750 of 1000 gives 75 over 800 ms, because 7.5 rounds to 8, and 2500 of 4000 gives
     * 63 over 1500 ms.
     */
    private void animateProgress(int maxValue, int progress) {
        int pg = Math.round(progress / 100f);
        int ppg = Math.round(progress * 100f / maxValue);
        ObjectAnimator animator = ObjectAnimator.ofFloat(progressBar, "progress", ppg);
        if (pg < 15) {
            animator.setDuration(100 * pg);
        } else {
            animator.setDuration(1500);
        }
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }



}
