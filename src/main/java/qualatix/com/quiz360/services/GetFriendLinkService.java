/*
 * Gets a friend-request ID from the game API and turns it into a short shareable link, stored in
 * preferences as "mp_share_link". It runs only when an app token is stored. LinkBuilder builds a
 * long link from the request ID, and its texts and store IDs depend on whether the stored language
 * is "he". Firebase Dynamic Links then shortens that link, and the completion listener saves the
 * result. Both network steps are asynchronous, so the preference is written after onHandleIntent
 * returns, or not at all if either step fails.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import app.game.PreferenceHelper;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import qualatix.com.quiz360.model.LinkBuilder;

public class GetFriendLinkService extends IntentService {

    /**
     * Set in onCreate; the callbacks below read and write through it.
     */
    PreferenceHelper prefs;

    public GetFriendLinkService() {
        super("GetFriendLinkService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String token = prefs.getString("app_token");
            // A null or empty token means no request is made and nothing is stored.
            if (token != null && !token.isEmpty()) {
                final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

                Retrofit retrofit = new Retrofit.Builder().baseUrl("https://game-api.example/api/").addConverterFactory(GsonConverterFactory.create()).client(httpClient.build()).build();
                Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
                Call<String> call = service.getFriendRequest(token);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Retrofit returns a null body for non-2xx replies, so those are skipped
                        // here along with empty ones.
                        if (response.body() != null) {
                            try {
                                // Uri.encode percent-escapes the ID so it stays one path segment
                                // of the link.
                                String requestID = response.body();
                                String lang = prefs.getString("lang");

                                String myUri;

                                // Only the exact code "he" picks this variant; "iw" and every
                                // other value take the English branch.
                                if (lang.equals("he")) {

                                    myUri = new LinkBuilder().setDomain("links.example/friend")
                                            .setLink("https://links.example/" + Uri.encode(requestID))
                                            .setSd("This link works whether the app is installed or not!")
                                            .setSt("הצטרף למשחק טריוויה 360!")
                                            .setSi("https://firebasestorage.googleapis.com/v0/b/example-app.appspot.com/o/share.png?alt=media&token=YOUR_STORAGE_TOKEN")
                                            .setApn("com.example.android")
                                            .setIbi("com.example.ios.he")
                                            .setIsi("YOUR_APP_STORE_ID_HE")
                                            .build();
                                } else {
                                    myUri = new LinkBuilder().setDomain("links.example/friend")
                                            .setLink("https://links.example/" + Uri.encode(requestID))
                                            .setSd("This link works whether the app is installed or not!")
                                            .setSt("Join me on TRIVIA 360")
                                            .setSi("https://firebasestorage.googleapis.com/v0/b/example-app.appspot.com/o/share.png?alt=media&token=YOUR_STORAGE_TOKEN")
                                            .setApn("com.example.android")
                                            .setIbi("com.example.ios")
                                            .setIsi("YOUR_APP_STORE_ID")
                                            .build();
                                }

                                FirebaseDynamicLinks.getInstance().createDynamicLink()
                                        .setLongLink(Uri.parse(myUri))
                                        .buildShortDynamicLink(2)
                                        .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                                            @Override
                                            public void onComplete(Task<ShortDynamicLink> task) {

                                                String link;
                                                // getResult throws when the shortening task failed.
                                                // That lands in this catch and is reported, and any
                                                // link stored earlier stays.
                                                try {
                                                    link = task.getResult().getShortLink().toString();
                                                    // The link is logged at error level under the tag
                                                    // "quiz360".
                                                    Log.e("quiz360", link);
                                                    prefs.putString("mp_share_link", link);
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {

                                            }
                                        });
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {

                    }
                });
            }
        }
    }


}
