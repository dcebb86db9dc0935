/*
 * Sends a friend-request approval to the multiplayer server in the background and announces the
 * new friend to the app. onHandleIntent reads the id extra and posts it with the stored token and
 * language through a Retrofit call. It returns at once because the call is enqueued
 * asynchronously. When the server answers successfully, the returned Friend goes to
 * ApplicationData.addFriend, and only if that returns true is a broadcast sent carrying the
 * friend's name, id, image URL and country.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import app.game.PreferenceHelper;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ApiApproveFriendRequest;
import qualatix.com.quiz360.model.Friend;

public class AddFriendService extends IntentService {

    /**
     * Set in onCreate, which the framework runs before onHandleIntent, so the handler can read
     * preferences without a null check.
     */
    PreferenceHelper preferences;
    public AddFriendService() {
        super("AddFriendService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            String opId = intent.getStringExtra("id");

            // A missing or empty id ends the request here, with nothing sent and no broadcast.
            if(opId != null && !opId.isEmpty()) {
                String token = preferences.getString("app_token");

                // A new client and Retrofit instance are built on every intent; nothing is cached
                // between requests.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://mp-server.example/api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(builder.build())
                        .build();
                Quiz360ServiceInterface api = retrofit.create(Quiz360ServiceInterface.class);
                ApiApproveFriendRequest friendRequest = new ApiApproveFriendRequest();
                friendRequest.setId(opId);
                friendRequest.setLang(preferences.getString("lang"));
                // The token goes as the first argument of addFriend, separate from the request
                // body holding id and lang.
                api.addFriend(token,friendRequest).enqueue(new Callback<Friend>() {
                    @Override
                    public void onResponse(Call<Friend> call, Response<Friend> response) {
                        // Non-2xx responses fall through silently, so the app gets no broadcast
                        // for them.
                        if(response.isSuccessful()) {
                            Friend friend = response.body();
                            // A false result from addFriend suppresses both broadcasts.
                            boolean approved = ApplicationData.addFriend(friend);

                            if(approved == true) {

                                // The action is "newFriend" only when ApplicationData.visibleActivity
                                // equals "MainSlidingTabs", otherwise "refreshFriendsList". Both
                                // carry the same four extras, so key changes must be made in both
                                // branches.
                                if(ApplicationData.visibleActivity.equals("MainSlidingTabs")) {
                                    Intent i = new Intent("newFriend");
                                    i.putExtra("friend_name",friend.getDisplayName());
                                    i.putExtra("opId", friend.getId());
                                    i.putExtra("imageUrl", friend.getImageUrl());
                                    i.putExtra("country", friend.getCountry());
                                    sendBroadcast(i);
                                } else {
                                    Intent i = new Intent("refreshFriendsList");
                                    i.putExtra("friend_name",friend.getDisplayName());
                                    i.putExtra("opId", friend.getId());
                                    i.putExtra("imageUrl", friend.getImageUrl());
                                    i.putExtra("country", friend.getCountry());
                                    sendBroadcast(i);
                                }
                            }
                        }
                    }

                    // Network errors are ignored; no retry is scheduled.
                    @Override
                    public void onFailure(Call<Friend> call, Throwable t) {

                    }
                });



            }
        }
    }
}
