/*
 * Implements the settings screen: onCreate copies the stored sound, animation, random-game and
 * notification flags from PreferenceHelper into fields, and onCreateView, which needs those fields
 * and the helper, builds every control and paints it from them. Each toggle flips its field,
 * repaints the button and writes the matching preference key at once; the two multiplayer toggles
 * also start a background service after two seconds, with onPause as a second path for the same
 * start. The language spinner maps positions to two-letter codes and recreates the activity when
 * the code changes. A Facebook link flow (SDK login, Graph request, backend call) is offered only
 * when login_provider is 1, and logout clears all preferences and restarts at the Login screen.
 */
package qualatix.com.quiz360.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.CategoriesSelection;
import qualatix.com.quiz360.activities.Login;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.ApiConnectUserToFacebook;
import qualatix.com.quiz360.services.UpdateMpRandomPref;
import qualatix.com.quiz360.services.UpdatenotificationsPref;
import qualatix.com.quiz360.utils.Utils;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

/**
 * Also registered as the Google API connection-failure listener; Google sign-in results return
 * through onActivityResult under the request code held in googleSignInRequestCode.
 */
public class SettingsFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created in onCreate and read or written by nearly every handler below, so no view code may
     * run before onCreate.
     */
    PreferenceHelper preferences;
    /**
     * These four booleans mirror the stored preference values, so each toggle handler can decide
     * its next state without reading storage again; they must be changed together with the
     * preference.
     */
    boolean soundsEnabled;
    boolean levelAnimationsEnabled;
    boolean randomGamesEnabled;
    boolean notificationsEnabled;
    Button soundButton, timer60Button, timer90Button, timer120Button, timer240Button;
    Button categoriesButton, logoutButton, animationButton, randomGameButton, notificationsButton;
    ImageView facebookLoginButton;
    Spinner languageSpinner;
    CallbackManager callbackManager;
    private FirebaseAnalytics analytics;
    /**
     * The only read permission requested when linking Facebook; it is enough for the Graph "me"
     * request, which asks for id and name.
     */
    List<String> facebookPermissions = Arrays.asList("public_profile");
    TextView loginWithTextView;
    RelativeLayout loginButtonLayout;
    /**
     * Set by a multiplayer toggle and cleared once its service has been started, either by the
     * delayed start or by onPause, whichever runs first.
     */
    boolean notificationsPrefPending=false,randomGamesPrefPending=false;

    //Google Sign In fields
    private static int googleSignInRequestCode = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Obtained at attach time so the analytics object exists before any view or callback logs
        // an event; onResume still checks it for null.
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new PreferenceHelper(getActivity());
        // Defaults used when a key was never written: sounds start off, while level animations,
        // random games and notifications start on.
        soundsEnabled = preferences.getBoolean("sounds", false);
        levelAnimationsEnabled = preferences.getBoolean("level_animations", true);
        randomGamesEnabled = preferences.getBoolean("mp_random_games", true);
        notificationsEnabled = preferences.getBoolean("mp_notifications", true);

        try {

            // Any exception from reading the provider or from starting the SDK is swallowed, so
            // the screen still opens without Facebook set up.
            int loginProvider = preferences.getInt("login_provider");

            // Provider 1 is also the only value for which setupFacebookLogin shows the Facebook
            // link button, so the SDK is started only when that button can be used.
            if (loginProvider == 1) {
                FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());
            }

        } catch (Exception e) {
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Applied before inflating, so every string resource in the layout and in the list below
        // resolves in the chosen locale.
        Utils.applyLanguage(getActivity(), preferences);
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        languageSpinner = (Spinner) view.findViewById(R.id.languageSpinner);
        // The order of this list fixes the spinner positions: 0 English, 1 Hebrew, and so on up to
        // 12 Swedish, which the selection chain below depends on.
        final List<String> languageNames = new ArrayList<String>();
        languageNames.add(getActivity().getResources().getString(R.string.english));
        languageNames.add(getActivity().getResources().getString(R.string.hebrew));
        languageNames.add(getActivity().getResources().getString(R.string.italian));
        languageNames.add(getActivity().getResources().getString(R.string.spanish));
        languageNames.add(getActivity().getResources().getString(R.string.portuguese));
        languageNames.add(getActivity().getResources().getString(R.string.french));
        languageNames.add(getActivity().getResources().getString(R.string.german));
        languageNames.add(getActivity().getResources().getString(R.string.russian));
        languageNames.add(getActivity().getResources().getString(R.string.japanese));
        languageNames.add(getActivity().getResources().getString(R.string.hindi));
        languageNames.add(getActivity().getResources().getString(R.string.korean));
        languageNames.add(getActivity().getResources().getString(R.string.dutch));
        languageNames.add(getActivity().getResources().getString(R.string.swedish));


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, languageNames);
        languageSpinner.setAdapter(dataAdapter);

        // Captured once as the language in force when the view was built; the listener compares
        // against it, not against the value it has just written.
        final String lang = preferences.getString("lang");

        // Maps the stored code to its position, e.g. "fr" selects position 5. An unknown or
        // unmatched code sets nothing, so the spinner keeps its default position 0 (English), and
        // the listener will then store "en" and apply the change because lang is not "en".
        if (lang.equals("en"))
            languageSpinner.setSelection(0);
        else if (lang.equals("he"))
            languageSpinner.setSelection(1);
        else if (lang.equals("it"))
            languageSpinner.setSelection(2);
        else if (lang.equals("es"))
            languageSpinner.setSelection(3);
        else if (lang.equals("pt"))
            languageSpinner.setSelection(4);
        else if (lang.equals("fr"))
            languageSpinner.setSelection(5);
        else if (lang.equals("de"))
            languageSpinner.setSelection(6);
        else if(lang.equals("ru"))
            languageSpinner.setSelection(7);
        else if(lang.equals("ja"))
            languageSpinner.setSelection(8);
        else if(lang.equals("hi"))
            languageSpinner.setSelection(9);
        else if(lang.equals("ko"))
            languageSpinner.setSelection(10);
        else if(lang.equals("nl"))
            languageSpinner.setSelection(11);
        else if(lang.equals("sv"))
            languageSpinner.setSelection(12);


        // Android delivers a selection event for the initial selection as well, so this runs once
        // on every view creation; the lang comparison is what keeps that first call from
        // recreating the activity again.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The chosen language is found by comparing the displayed name with each string
                // resource rather than by the position number, and any exception is swallowed so
                // the random-task step below still runs.
                try {
                    if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.english))) {
                        // The code is stored before the comparison; e.g. with lang "fr", picking
                        // German stores "de", finds "fr" differs and calls applyLanguageChange,
                        // whose recreate builds a new view that selects position 6.
                        preferences.putString("lang", "en");
                        if (!lang.equals("en"))
                            applyLanguageChange();

                    } else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.hebrew))) {
                        preferences.putString("lang", "he");
                        if (!lang.equals("he"))
                            applyLanguageChange();

                    } else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.italian))) {
                        preferences.putString("lang", "it");
                        if (!lang.equals("it"))
                            applyLanguageChange();

                    } else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.spanish))) {
                        preferences.putString("lang", "es");
                        if (!lang.equals("es"))
                            applyLanguageChange();

                    } else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.portuguese))) {
                        preferences.putString("lang", "pt");
                        if (!lang.equals("pt"))
                            applyLanguageChange();

                    } else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.french))) {
                        preferences.putString("lang", "fr");
                        if (!lang.equals("fr"))
                            applyLanguageChange();

                    } else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.german))) {
                        preferences.putString("lang", "de");
                        if (!lang.equals("de"))
                            applyLanguageChange();

                    }else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.russian))) {
                        preferences.putString("lang", "ru");
                        if (!lang.equals("ru"))
                            applyLanguageChange();

                    }else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.japanese))) {
                        preferences.putString("lang", "ja");
                        if (!lang.equals("ja"))
                            applyLanguageChange();

                    }else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.hindi))) {
                        preferences.putString("lang", "hi");
                        if (!lang.equals("hi"))
                            applyLanguageChange();

                    }else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.korean))) {
                        preferences.putString("lang", "ko");
                        if (!lang.equals("ko"))
                            applyLanguageChange();

                    }else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.dutch))) {
                        preferences.putString("lang", "nl");
                        if (!lang.equals("nl"))
                            applyLanguageChange();

                    }else if (languageNames.get(position).equals(getActivity().getResources().getString(R.string.swedish))) {
                        preferences.putString("lang", "sv");
                        if (!lang.equals("sv"))
                            applyLanguageChange();

                    }




                } catch (Exception e) {

                }


                // Both callbacks are empty, so the result of the task is not watched here.
                QuestionsManager questionsManager = new QuestionsManager() {
                    @Override
                    public void onLoadFinished() {
                    }

                    @Override
                    public void onDatabaseError() {

                    }
                };
                // Only when ApplicationData reports offline, the task is started for the "general"
                // category at the stored user level; this happens on every selection event,
                // including the initial one.
                if(!ApplicationData.isOnline) {
                    questionsManager.startRandomTask(getActivity(), "general", preferences.getInt("user_level"));
                }



            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        timer60Button = (Button) view.findViewById(R.id.timer60);
        timer90Button = (Button) view.findViewById(R.id.timer90);
        timer120Button = (Button) view.findViewById(R.id.timer120);
        timer240Button = (Button) view.findViewById(R.id.timer240);

        soundButton = (Button) view.findViewById(R.id.soundButton);
        // Besides the preference, the static flag in ApplicationData is updated so code that reads
        // it sees the change without reloading preferences.
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundsEnabled) {
                    soundButton.setBackgroundResource(R.drawable.settings_off);
                    preferences.putBoolean("sounds", false);
                    soundsEnabled = false;
                    ApplicationData.setSoundsEnabled(false);
                } else {
                    soundButton.setBackgroundResource(R.drawable.settings_on);
                    preferences.putBoolean("sounds", true);
                    soundsEnabled = true;
                    ApplicationData.setSoundsEnabled(true);
                }
            }
        });

        animationButton = (Button) view.findViewById(R.id.animationButton);
        // Same toggle pattern as sound, but only the preference and the field change; nothing in
        // ApplicationData is touched.
        animationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (levelAnimationsEnabled) {
                    animationButton.setBackgroundResource(R.drawable.settings_off);
                    preferences.putBoolean("level_animations", false);
                    levelAnimationsEnabled = false;
                } else {
                    animationButton.setBackgroundResource(R.drawable.settings_on);
                    preferences.putBoolean("level_animations", true);
                    levelAnimationsEnabled = true;
                }
            }
        });

        randomGameButton = (Button) view.findViewById(R.id.randomGameButton);
        // These two toggles differ from the others because their change must also be pushed by a
        // background service; see toggleRandomGames and toggleNotifications.
        randomGameButton.setOnClickListener(this::toggleRandomGames);

        notificationsButton = (Button) view.findViewById(R.id.notificationsButton);
        notificationsButton.setOnClickListener(this::toggleNotifications);

        // Highlights the stored limit; a value other than 60, 90, 120 or 240 leaves all four
        // buttons as the layout draws them.
        int timeLimit = preferences.getInt("time_limit");
        updateTimeLimitButtons(timeLimit);

        // Each timer button repaints first and then stores its number of seconds under time_limit,
        // e.g. tapping 90 makes 90 the only white, highlighted button.
        timer60Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimeLimitButtons(60);
                preferences.putInt("time_limit", 60);
            }
        });

        timer90Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimeLimitButtons(90);
                preferences.putInt("time_limit", 90);
            }
        });

        timer120Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimeLimitButtons(120);
                preferences.putInt("time_limit", 120);
            }
        });

        timer240Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimeLimitButtons(240);
                preferences.putInt("time_limit", 240);
            }
        });

        categoriesButton = (Button) view.findViewById(R.id.categoriesButton);
        categoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CategoriesSelection.class);
                startActivity(intent);
                // Called right after startActivity so the new screen slides up from the bottom
                // while this one stays in place.
                getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.stay);
            }
        });

        logoutButton = (Button) view.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout never runs directly from the button; it always passes through a yes/no
                // dialog.
                confirmLogout();
            }
        });


        // Must follow the four findViewById calls above, since it sets the background on all four
        // toggle buttons.
        updateToggleButtons();

        facebookLoginButton = (ImageView) view.findViewById(R.id.facebook_login);
        loginWithTextView=(TextView)view.findViewById(R.id.loginWithTv);
        loginButtonLayout=(RelativeLayout)view.findViewById(R.id.loginButtonLo);

        // Must follow the three lookups above, because it either hides the layout and label or
        // wires a listener on the image button.
        setupFacebookLogin();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is routed to Google sign-in handling; every other result is handed to the
        // Facebook callback manager, which completes the flow started in loginWithFacebook.
        if (requestCode == googleSignInRequestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignIn(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Starts the Facebook login and defines how each outcome is handled; the result reaches the
     * registered callback only after onActivityResult passes it to callbackManager.
     */
    public void loginWithFacebook() {
        // A fresh callback is registered on the shared LoginManager on every call, replacing the
        // previous one for this callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // The raw Facebook token is stored for later use and passed on to the
                        // backend once the Graph request confirms the profile.
                        final String token = loginResult.getAccessToken().getToken();

                        preferences.putString("facebook_token", token);


                        // Fetches the user's own profile so its id can build the photo address
                        // before the account is linked on the backend.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {

                                        try {

                                            // A null profile means the Graph call failed; the user
                                            // sees a dark blue snackbar and the button is enabled
                                            // again so the user can retry.
                                            if (object != null) {

                                                // The id is inserted into a formatted string
                                                // resource, giving the stored user_photo value.
                                                preferences.putString("user_photo", getResources().getString(R.string.facebook_photo_url, object.getString("id")));

                                                connectUserToFacebook(token);

                                            } else {
                                                Snackbar snackbar = Snackbar
                                                        .make(getActivity().findViewById(android.R.id.content), "Something went wrong, please check your internet connection", Snackbar.LENGTH_LONG);

                                                View snackbarView = snackbar.getView();
                                                snackbarView.setBackgroundColor(getResources().getColor(R.color.bg_blue_dark));
                                                snackbar.setActionTextColor(getResources().getColor(R.color.white));
                                                snackbar.show();

                                                facebookLoginButton.setEnabled(true);
                                            }

                                        } catch (JSONException e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });


                        // Only id and name are requested; just the id is used in the callback.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name");
                        request.setParameters(parameters);
                        request.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                        // Cancelling re-enables the button disabled in the click handler and logs
                        // the cancel; exceptions, for example when the view is gone, are ignored.
                        try {
                            facebookLoginButton.setEnabled(true);
                            Bundle params = new Bundle();
                            params.putString("action", "Facebook");
                            analytics.logEvent("settings_login_cancelled", params);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Logs the SDK error message with the action name; failures while logging
                        // are ignored.
                        try {
                            Bundle params = new Bundle();
                            params.putString("action", "Facebook");
                            params.putString("error", exception.getMessage());
                            analytics.logEvent("settings_login_failure", params);
                        } catch (Exception e) {
                        }
                    }
                });

        // Passing the fragment makes the login activity result come back to this fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, facebookPermissions);

    }




    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Asks the backend to link the Facebook account to the current app account: the stored
     * app_token and the Facebook token are posted, and the reply decides between success,
     * already-linked and failure.
     */
    private void connectUserToFacebook(String facebookToken) {

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // A new Retrofit instance and client are built on every call; Gson converts the request
        // object and the JSON reply.
        Retrofit baseRetrofit = new Retrofit.Builder()
                .baseUrl("https://quiz-backend.example/service1.svc/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        Quiz360ServiceInterface api = baseRetrofit.create(Quiz360ServiceInterface.class);

        ApiConnectUserToFacebook postParams = new ApiConnectUserToFacebook();
        postParams.setToken(preferences.getString("app_token"));
        postParams.setProviderToken(facebookToken);

        Call<JsonObject> call = api.connectUserToFacebook(postParams);

        // enqueue runs the request in the background; Retrofit on Android delivers these callbacks
        // on the main thread, so they may touch views.
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                //Log error in google analytics
                try {
                    // Transport failures change no UI state; only an analytics event with the
                    // error message is logged.
                    String error = t.getMessage();
                    Bundle params = new Bundle();
                    params.putString("action", "trivia_360");
                    params.putString("error", error);
                    analytics.logEvent("connect_user_to_facebook", params);
                } catch (Exception e) {
                }

            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // A null response or body leaves the UI as it is; only a parsed body reaches the
                // status checks.
                if (response != null && response.body() != null) {

                    // The body is turned into text and reduced to its first JSON object before
                    // parsing, e.g. the status fields sit inside that object.
                    String json = Utils.getFirstJsonObject(response.body().toString());
                    try {
                        JSONObject jsonObject = new JSONObject(json);

                        // get returns an Object, so equals compares it with the literal; a missing
                        // statusMessage key throws JSONException and lands in the catch.
                        if (jsonObject.get("statusMessage").equals("success")) {

                            // The payload replaces the stored app token, so later backend calls
                            // use the token issued for the linked account.
                            String appToken = jsonObject.getString("payload");

                            preferences.putString("app_token", appToken);

                            // Provider 2 marks a Facebook-linked account; logout uses it to revoke
                            // Facebook permissions, and setupFacebookLogin will hide the link
                            // button from then on.
                            preferences.putInt("login_provider", 2);

                            facebookLoginButton.setVisibility(View.GONE);

                            showFacebookSuccess();

                            //Log in google analytics
                            Bundle params = new Bundle();
                            params.putString("action", "Facebook");
                            analytics.logEvent("settings_login_success", params);
                        } else if (jsonObject.get("statusMessage").equals("exist")) {
                            facebookLoginButton.setEnabled(true);
                            showFacebookLoginMessage(true);

                            //Log in google analytics
                            Bundle params = new Bundle();
                            params.putString("action", "Facebook");
                            analytics.logEvent("settings_login_exist", params);
                        } else {
                            facebookLoginButton.setEnabled(true);
                            showFacebookLoginMessage(false);

                            //Log in google analytics
                            Bundle params = new Bundle();
                            params.putString("action", "Facebook");
                            analytics.logEvent("settings_login_failed", params);
                        }


                    } catch (JSONException e) {
                        // Parse errors are recorded in Crashlytics, shown as the generic failure
                        // message and logged as a failed login.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        showFacebookLoginMessage(false);

                        //Log in google analytics
                        Bundle params = new Bundle();
                        params.putString("action", "Facebook");
                        params.putString("error", e.getMessage());
                        analytics.logEvent("settings_login_failed", params);
                    }


                }
            }
        });
    }

    /**
     * Shows a red snackbar with either the already-linked text (exist true) or the generic error;
     * nothing is shown once the fragment has no activity.
     */
    private void showFacebookLoginMessage(boolean exist) {

        // The network reply can arrive after the fragment is detached, when getActivity returns
        // null and a snackbar would have no root view.
        if (getActivity() != null) {

            String message;

            if (exist)
                message = getString(R.string.facebook_account_exist);
            else
                message = getString(R.string.something_went_wrong);

            Snackbar snackbar = Snackbar
                    .make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.bg_red));
            snackbar.setActionTextColor(getResources().getColor(R.color.white));
            snackbar.show();
        }
    }

    /**
     * Shows the success snackbar on the dark blue background used for non-error messages, again
     * only while an activity is attached.
     */
    private void showFacebookSuccess() {
        if (getActivity() != null) {
            Snackbar snackbar = Snackbar
                    .make(getActivity().findViewById(android.R.id.content), R.string.connect_facebook_success, Snackbar.LENGTH_LONG);

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.bg_blue_dark));
            snackbar.setActionTextColor(getResources().getColor(R.color.white));
            snackbar.show();
        }

    }

    /**
     * Leaving the screen within two seconds of a toggle starts the pending service here; the flag
     * is then cleared so onPause does not start it a second time.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(notificationsPrefPending) {
            //start service to update notifications pref
            Intent intensStartService = new Intent(getActivity(), UpdatenotificationsPref.class);
            getActivity().startService(intensStartService);
            notificationsPrefPending = false;
        }
        if(randomGamesPrefPending) {
            //start service to update random games pref
            Intent intensStartService = new Intent(getActivity(), UpdateMpRandomPref.class);
            getActivity().startService(intensStartService);
            randomGamesPrefPending = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen-view event each time the fragment resumes.
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Settings Fragment");

            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    /**
     * Signs the user out: revokes Facebook access for provider 2, erases every stored preference
     * and opens Login as a new task; any exception is recorded and the user stays on this screen.
     */
    private void logout() {
        try {

            int loginProvider = preferences.getInt("login_provider");

            // Only a Facebook-linked account (provider 2) has permissions to revoke; its own
            // exceptions are recorded so the rest of logout still runs.
            if (loginProvider == 2) {//Facebook
                try {
                    revokeFacebookPermissions();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // commit writes synchronously, so the preferences are empty before Login starts and
            // reads them; this also erases language, timer and toggle settings.
            getActivity().getSharedPreferences(PreferenceHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();

            Intent intent = new Intent(getActivity(), Login.class);
            // NEW_TASK with CLEAR_TASK removes the current activities, so Back from Login cannot
            // return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Paints the button for the given seconds with the "on" background and white text and the
     * other three as unselected, e.g. 120 highlights only timer120Button; any other value changes
     * nothing.
     */
    private void updateTimeLimitButtons(int timeLimit) {
        if (timeLimit == 60) {
            timer60Button.setBackgroundResource(R.drawable.settings_timer_on);
            timer60Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            timer90Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer90Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
            timer120Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer120Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
            timer240Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer240Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
        } else if (timeLimit == 90) {
            timer60Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer60Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
            timer90Button.setBackgroundResource(R.drawable.settings_timer_on);
            timer90Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            timer120Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer120Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
            timer240Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer240Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
        } else if (timeLimit == 120) {
            timer60Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer60Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
            timer90Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer90Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
            timer120Button.setBackgroundResource(R.drawable.settings_timer_on);
            timer120Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            timer240Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer240Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
        } else if (timeLimit == 240) {
            timer60Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer60Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
            timer90Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer90Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
            timer120Button.setBackgroundResource(R.drawable.settings_timer_off);
            timer120Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_time_not_selected));
            timer240Button.setBackgroundResource(R.drawable.settings_timer_on);
            timer240Button.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        }

    }

    /**
     * Paints the four on/off buttons from the cached flags; it only reads the fields, so it must
     * run after onCreate has loaded them.
     */
    private void updateToggleButtons() {
        if (levelAnimationsEnabled) {
            animationButton.setBackgroundResource(R.drawable.settings_on);
        } else {
            animationButton.setBackgroundResource(R.drawable.settings_off);
        }

        if (soundsEnabled) {
            soundButton.setBackgroundResource(R.drawable.settings_on);
        } else {
            soundButton.setBackgroundResource(R.drawable.settings_off);
        }

        if (randomGamesEnabled) {
            randomGameButton.setBackgroundResource(R.drawable.settings_on);
        } else {
            randomGameButton.setBackgroundResource(R.drawable.settings_off);
        }

        if (notificationsEnabled) {
            notificationsButton.setBackgroundResource(R.drawable.settings_on);
        } else {
            notificationsButton.setBackgroundResource(R.drawable.settings_off);
        }

    }

    /**
     * The positive button runs logout; the negative one only dismisses the dialog, leaving every
     * setting as it was.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.logout))
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * Deletes the app's Facebook permissions via the Graph API and then logs out of the SDK; with
     * no current access token there is nothing to revoke.
     */
    private void revokeFacebookPermissions() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        // The request is asynchronous, so logout continues clearing preferences without waiting;
        // the SDK logout runs when the DELETE completes, whatever its outcome.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new
                GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();

    }

    /**
     * Shows the Facebook link option only when login_provider is 1 and hides it for every other
     * value.
     */
    private void setupFacebookLogin() {

        if (preferences.getInt("login_provider") != 1)
        {
            hideFacebookLogin();
        } else {
            // The callback manager is created only in this branch, so it exists only when the
            // Facebook button can start a login.
            callbackManager = CallbackManager.Factory.create();
            facebookLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Disabled before starting so repeated taps cannot start several logins;
                        // the handlers above re-enable it on cancel, on a null profile and on a
                        // non-success reply.
                        facebookLoginButton.setEnabled(false);
                        loginWithFacebook();
                        Bundle params = new Bundle();
                        params.putString("action", "Facebook");
                        analytics.logEvent("settings_connect", params);
                    } catch (Exception e) {
                    }

                }
            });
        }
    }

    /**
     * Hides both the button container and its label, so no gap or orphan text is left.
     */
    private void hideFacebookLogin() {
        loginButtonLayout.setVisibility(View.GONE);
        loginWithTextView.setVisibility(View.GONE);
    }

    /**
     * Marks every category as selected so the category list matches the newly chosen language.
     */
    private void saveCategories() {
        //Mark all categories as selected

        String[] categories = getActivity().getResources().getStringArray(R.array.categories);
        // Each category name maps to true and the map is stored as JSON, e.g. two categories give
        // {"A":true,"B":true} under the key categories.
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        for (int i = 0; i < categories.length; ++i) {
            map.put(categories[i], true);
        }
        preferences.putString("categories", new Gson().toJson(map));
    }

    /**
     * Applies a newly stored language: updates the locale on older systems, informs other screens,
     * resets dependent settings and recreates the activity.
     */
    private void applyLanguageChange() {
        ApplicationData.adsEnabled = true;

        //update language
        if (Build.VERSION.SDK_INT <= 25) {
            // On API 25 and below the locale is set directly on the configuration; on newer
            // systems the recreate below relies on Utils.applyLanguage in onCreateView.
            Locale locale = new Locale(preferences.getString("lang"));
            Locale.setDefault(locale);
            getResources().getConfiguration().locale = locale;
            getActivity().getBaseContext().getResources().updateConfiguration(getResources().getConfiguration(), getActivity().getBaseContext().getResources().getDisplayMetrics());
        }


        // Other screens are told to rebuild through this broadcast action, since recreate only
        // rebuilds this activity.
        getActivity().sendBroadcast(new Intent("recreate_main"));
        // Set to false after each change, which records that the server has not yet been given the
        // new language.
        preferences.putBoolean("server_update_lang", false);
        //save default categories
        saveCategories();

        // Must be last: recreate destroys this fragment, and a new onCreateView then reads the
        // language stored by the listener.
        getActivity().recreate();


    }


    /**
     * On success records Google (3) as the login provider; on failure logs the status message,
     * falling back to "not_available" when reading the status throws.
     */
    private void handleGoogleSignIn(GoogleSignInResult result) {
        if (result.isSuccess()) {
            preferences.putInt("login_provider", 3);
            GoogleSignInAccount acc = result.getSignInAccount();
            acc.getIdToken();

        } else {
            // The outer try covers a failing status lookup or analytics call; the inner one only
            // logs a fixed error text and ignores its own failure.
            try {
                Bundle params = new Bundle();
                params.putString("action", "Google");
                params.putString("error", result.getStatus().getStatusMessage());
                analytics.logEvent("login_failed", params);
            } catch (Exception e) {
                try {
                    Bundle params = new Bundle();
                    params.putString("action", "Google");
                    params.putString("error", "not_available");
                    analytics.logEvent("login_failed", params);
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Starts the service that pushes the notifications setting and clears its pending flag so
     * onPause will not start it again; failures are recorded in Crashlytics.
     */
    private void startNotificationsPrefService() {
        try {
            //start service to update notifications pref
            Intent intensStartService = new Intent(getActivity(), UpdatenotificationsPref.class);
            getActivity().startService(intensStartService);

            notificationsPrefPending = false;

        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same as the notifications version, for the random-games setting and its own service and
     * flag.
     */
    private void startRandomGamesPrefService() {
        try {
            //start service to update random games pref
            Intent intensStartService = new Intent(getActivity(), UpdateMpRandomPref.class);
            getActivity().startService(intensStartService);

            randomGamesPrefPending = false;

        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Flips the random-games setting, repaints its button and stores it immediately, then
     * schedules the service that pushes it.
     */
    private void toggleRandomGames(View v) {
        // Marked pending before anything else, so onPause can still start the service if the
        // screen closes before the delay ends.
        randomGamesPrefPending = true;
        if (randomGamesEnabled) {
            randomGameButton.setBackgroundResource(R.drawable.settings_off);
            preferences.putBoolean("mp_random_games", false);
            randomGamesEnabled = false;
        } else {
            randomGameButton.setBackgroundResource(R.drawable.settings_on);
            preferences.putBoolean("mp_random_games", true);
            randomGamesEnabled = true;
        }

        // The Handler uses this thread's Looper and runs the start 2000 ms later; each tap posts
        // its own start, so three quick taps start the service three times.
        new Handler().postDelayed(this::startRandomGamesPrefService, 2000);
    }

    /**
     * Same pattern as toggleRandomGames for the mp_notifications key: pending flag, repaint,
     * store, then a delayed service start.
     */
    private void toggleNotifications(View v){
        notificationsPrefPending = true;
        if (notificationsEnabled) {
            notificationsButton.setBackgroundResource(R.drawable.settings_off);
            preferences.putBoolean("mp_notifications", false);
            notificationsEnabled = false;
        } else {
            notificationsButton.setBackgroundResource(R.drawable.settings_on);
            preferences.putBoolean("mp_notifications", true);
            notificationsEnabled = true;
        }

        // The 2000 ms delay matches the random-games toggle; if the screen pauses first, onPause
        // starts the service and clears the flag.
        new Handler().postDelayed(this::startNotificationsPrefService, 2000);
    }

}
