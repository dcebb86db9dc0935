/*
 * Sends a request to the game API to delete one game, identified by the "gameID" extra of the
 * incoming intent and authorised with the stored app token. The call runs asynchronously through
 * Retrofit's enqueue, so onHandleIntent returns before the server answers, and nothing in this
 * class changes based on the reply.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import app.game.PreferenceHelper;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DeleteGameService extends IntentService {

    /**
     * Set in onCreate, which runs before onHandleIntent, so it is ready when the request is built.
     */
    PreferenceHelper prefs;

    public DeleteGameService() {
        super("DeleteGameService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // -1 is the default when the extra is absent, and the guard below accepts only zero or
            // positive IDs, so a missing extra sends nothing.
            int gameID = intent.getIntExtra("gameID", -1);
            if (gameID > -1) {
                final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

                Retrofit retrofit = new Retrofit.Builder().baseUrl("https://game-api.example/api/").addConverterFactory(GsonConverterFactory.create()).client(httpClient.build()).build();
                Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
                Call<Void> call = service.deleteGame(prefs.getString("app_token"), gameID);
                // The callbacks run after onHandleIntent has returned.
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {

                        } else {

                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {

                    }
                });
            }
        }
    }

}
