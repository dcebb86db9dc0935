package qualatix.com.quiz360.utils;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import qualatix.com.quiz360.model.Friend;

/**
 * Helper class for handling invite token processing.
 */
public abstract class InviteTokenHelper {

    public interface InviteTokenCallback {
        void onSuccess(Friend friend);

        void onError(int errorCode, String errorMessage);

        void onNetworkError(Throwable t);
    }

    /**
     * Process an invite token for the current user
     *
     * @param context The context
     * @param inviteToken The invite token to process
     * @param appToken The user's app token (authentication)
     * @param lang The user's language preference
     * @param callback Callback for success/error handling
     */
    public static void addFriendByToken(Context context, String inviteToken, String appToken, String lang, InviteTokenCallback callback) {
        // Checks run in this order, so a missing app token reports 401 even when the invite token
        // is also empty or malformed.
        if (appToken == null || appToken.isEmpty()) {
            // Every callback use is null-checked, so callers may pass null and the preference
            // updates still happen.
            if (callback != null) {
                callback.onError(401, "User not authenticated");
            }
            return;
        }

        if (inviteToken == null || inviteToken.isEmpty()) {
            if (callback != null) {
                callback.onError(400, "Invalid invite token");
            }
            return;
        }

        // Validate token format
        if (!inviteToken.matches("^[a-z0-9]{8,10}$")) {
            if (callback != null) {
                callback.onError(400, "Invalid invite token format");
            }
            return;
        }

        // Create Retrofit service
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        Retrofit retrofitBuilder = new Retrofit.Builder()
                .baseUrl("https://game-backend.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        Quiz360ServiceInterface service = retrofitBuilder.create(Quiz360ServiceInterface.class);

        // Create request body
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("inviteToken", inviteToken);
        requestBody.addProperty("lang", lang);

        // Make the API call to add friend by invite token
        Call<Friend> friendCall = service.addFriendByInviteToken(appToken, requestBody);
        friendCall.enqueue(new Callback<Friend>() {
            @Override
            public void onResponse(Call<Friend> call, Response<Friend> response) {
                // A successful status with no body takes the error branch, which reports that
                // status code to onError.
                if (response.isSuccessful() && response.body() != null) {
                    Friend friend = response.body();

                    // Clear pending invite token since it was used
                    PreferenceHelper appPreferences = new PreferenceHelper(context);
                    // The pending token is cleared only after the server returns a friend; on any
                    // error it stays saved.
                    appPreferences.putString("pending_invite_token", "");

                    // Set flag to refresh MP friends list
                    appPreferences.putBoolean("should_refresh_mp_friends_list", true);

                    if (callback != null) {
                        callback.onSuccess(friend);
                    }
                } else {
                    String errorMessage = "Unknown error";
                    if (response.errorBody() != null) {
                        try {
                            // Reading the error body can throw; the message then stays "Unknown
                            // error".
                            errorMessage = response.errorBody().string();
                        } catch (Exception e) {
                            // Ignore
                        }
                    }

                    if (callback != null) {
                        callback.onError(response.code(), errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(Call<Friend> call, Throwable t) {
                // Only transport failures are recorded; HTTP error responses go to onError without
                // being logged.
                FirebaseCrashlytics.getInstance().recordException(t);
                if (callback != null) {
                    callback.onNetworkError(t);
                }
            }
        });
    }

    /**
     * Convenience method that automatically handles saving token if user is not authenticated
     *
     * @param context The context
     * @param inviteToken The invite token to process
     * @param callback Callback for success/error handling
     * @return true if processing started, false if the token was saved for later
     */
    public static boolean handleInviteToken(Context context, String inviteToken, InviteTokenCallback callback) {
        PreferenceHelper appPreferences = new PreferenceHelper(context);
        String appToken = appPreferences.getString("app_token");

        if (appToken != null && !appToken.isEmpty()) {
            // User is authenticated, process token immediately
            String lang = appPreferences.getString("lang");
            addFriendByToken(context, inviteToken, appToken, lang, callback);
            // True means the request was queued; the callback runs later, after this method
            // returns.
            return true;
        } else {
            // User is not authenticated, save for later processing
            appPreferences.putString("pending_invite_token", inviteToken);
            return false; // Token saved for later
        }
    }

}
