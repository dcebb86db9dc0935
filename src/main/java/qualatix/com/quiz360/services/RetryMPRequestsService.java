/*
 * Sends the list of failed multiplayer requests stored under "mp_failed_requests" to the retry
 * endpoint in one call, then reconciles the stored list with the per-request results the server
 * returns. Each RetryResult is matched to a stored FailedRequest by request ID, and its success
 * flag and action string decide whether the request is dropped, reported to ApplicationData, or
 * kept with a higher retry count while its game is marked pending. What is left is written back to
 * the same preference key, with an empty string meaning nothing is pending.
 * ApplicationData.challengesLoaded is raised before the asynchronous call and lowered again in
 * both callbacks.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import app.game.PreferenceHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.FailedRequest;
import qualatix.com.quiz360.model.RetryResult;

public class RetryMPRequestsService extends IntentService {
    /**
     * Created in onCreate, which runs before any onHandleIntent, so every read and write of the
     * stored list goes through this helper.
     */
    PreferenceHelper prefs;
    public RetryMPRequestsService(){
        super("RetryMPRequestsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs=new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null){
            // The stored value is a JSON array of FailedRequest written by earlier runs; an empty
            // string is the "nothing pending" marker that this service also writes back.
            String requestsJson=prefs.getString("mp_failed_requests");
            if(!requestsJson.isEmpty()){
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor()
                        .setLevel(HttpLoggingInterceptor.Level.BODY);
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://multiplayer-host.example/api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(httpClient.build())
                        .build();

                Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
                JsonObject body=new JsonObject();
                // The whole stored JSON array travels as one string value under "data", not as a
                // nested JSON structure.
                body.addProperty("data",requestsJson);
                // Held true only while the retry call is in flight; both callbacks set it back to
                // false when they finish.
                ApplicationData.challengesLoaded=true;
                final Gson jsonConverter=new Gson();
                // Final snapshot for the callback: the response is matched against this copy, and
                // the list written back is rebuilt from it.
                final String s=requestsJson;
                // enqueue is asynchronous, so onHandleIntent returns before any result arrives and
                // the callbacks below do all of the bookkeeping.
                apiService.retryFailedRequests(prefs.getString("app_token"),body).enqueue(new Callback<List<RetryResult>>() {

                    @Override
                    public void onResponse(Call<List<RetryResult>> call, Response<List<RetryResult>> response) {
                        if(response.isSuccessful()){
                            if(response.body()!=null){
                                List<RetryResult> badgeListTypeToken = response.body();
                                // The snapshot is parsed here, inside the callback, so the IDs and
                                // retry counts being compared are those that were sent.
                                Type listType = new TypeToken<List<FailedRequest>>(){}.getType();
                                ArrayList<FailedRequest> failedRequests=jsonConverter.fromJson(s,listType);
                                // requestToRemove collects entries to drop from the stored list;
                                // requestToUpdate is the subset also passed to markFailedRemoved;
                                // gamesToMarkAsPending gathers the game IDs of requests that stay
                                // queued.
                                ArrayList<FailedRequest> requestToRemove=new ArrayList<FailedRequest>();
                                ArrayList<FailedRequest> requestToUpdate=new ArrayList<FailedRequest>();
                                ArrayList<Integer> gamesToMarkAsPending=new ArrayList<>();
                                if(badgeListTypeToken!=null&&badgeListTypeToken.size()>0){
                                    // Every result is compared with every stored request, so a
                                    // result whose ID matches several stored entries acts on each
                                    // of them.
                                    for(int i=0;i<badgeListTypeToken.size();i++){
                                        if(failedRequests!=null&&failedRequests.size()>0){
                                            for(int x=0;x<failedRequests.size();x++){
                                                if(failedRequests.get(x).getRequestID()==badgeListTypeToken.get(i).getRequestID()){
                                                    if(badgeListTypeToken.get(i).isSuccess()){
                                                        String action=badgeListTypeToken.get(i).getAction();
                                                        // A successful result with no action moves on to the
                                                        // next stored request, leaving this one stored with
                                                        // its retry count unchanged.
                                                        if(action==null||action.isEmpty())
                                                            continue;
                                                        // Dropped from the store and also handed to
                                                        // markFailedRemoved through requestToUpdate.
                                                        if(action.equals("remove_retry_request")){
                                                            requestToRemove.add(failedRequests.get(x));
                                                            requestToUpdate.add(failedRequests.get(x));
                                                        }
                                                        else if(action.equals("keep_and_update_id")){
                                                            requestToRemove.add(failedRequests.get(x));
                                                            // The stored request is dropped, and the result's
                                                            // game ID and update token are passed to
                                                            // ApplicationData.
                                                            ApplicationData.setGameIdForGuid(badgeListTypeToken.get(i).getGameId(),badgeListTypeToken.get(i).getUpdateToken());
                                                        }
                                                        else if(action.equals("remove_if_duplicate")){
                                                            // The actions remove_if_duplicate,
                                                            // keep_match_in_list and keep_already_updated only
                                                            // drop the request from the store; an action that
                                                            // matches none of the branches leaves it untouched.
                                                            requestToRemove.add(failedRequests.get(x));
                                                        }
                                                        else if(action.equals("retry")){
                                                            // Give up after 3 retries once 12 hours have passed since the first failure
                                                            if(failedRequests.get(x).getRetryCount()>=3){
                                                                Calendar calendar = Calendar.getInstance();
                                                                // Worked example: a first failure 43,199,999 ms ago
                                                                // gives 719 minutes after integer division, so the
                                                                // count goes up by one; at 43,200,000 ms it is 720
                                                                // minutes (12 hours) and the request is dropped.
                                                                long differenceInMiliseconds=(calendar.getTimeInMillis()-failedRequests.get(x).getFirstFailedRequestDate());
                                                                long minutesDifference=differenceInMiliseconds/60000;
                                                                if(minutesDifference>=720){
                                                                    requestToRemove.add(failedRequests.get(x));
                                                                    requestToUpdate.add(failedRequests.get(x));
                                                                }
                                                                else{
                                                                    // A request past three retries but still inside the
                                                                    // 12-hour window stays queued, and its game is
                                                                    // marked pending.
                                                                    failedRequests.get(x).setRetryCount(failedRequests.get(x).getRetryCount()+1);
                                                                    gamesToMarkAsPending.add(badgeListTypeToken.get(i).getGameId());
                                                                }
                                                            }
                                                            else{
                                                                // Below three retries the count is always
                                                                // incremented, however old the first failure is.
                                                                failedRequests.get(x).setRetryCount(failedRequests.get(x).getRetryCount()+1);
                                                                gamesToMarkAsPending.add(badgeListTypeToken.get(i).getGameId());
                                                            }
                                                        }
                                                        else if(action.equals("keep_match_in_list")){
                                                            requestToRemove.add(failedRequests.get(x));
                                                        }
                                                        else if(action.equals("keep_already_updated")){
                                                            requestToRemove.add(failedRequests.get(x));
                                                        }
                                                    }
                                                    else {
                                                        // A result with success false goes through the same
                                                        // give-up rule as the "retry" action, whatever its
                                                        // action string says.
                                                        if(failedRequests.get(x).getRetryCount()>=3){
                                                            Calendar calendar = Calendar.getInstance();
                                                            long differenceInMiliseconds=(calendar.getTimeInMillis()-failedRequests.get(x).getFirstFailedRequestDate());
                                                            long minutesDifference=differenceInMiliseconds/60000;
                                                            if(minutesDifference>=720) {
                                                                requestToRemove.add(failedRequests.get(x));
                                                                requestToUpdate.add(failedRequests.get(x));

                                                            }
                                                            else{
                                                                failedRequests.get(x).setRetryCount(failedRequests.get(x).getRetryCount()+1);
                                                                gamesToMarkAsPending.add(badgeListTypeToken.get(i).getGameId());
                                                            }
                                                        }
                                                        else{
                                                            failedRequests.get(x).setRetryCount(failedRequests.get(x).getRetryCount()+1);
                                                            gamesToMarkAsPending.add(badgeListTypeToken.get(i).getGameId());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Only entries that were given up on, or dropped through
                                    // remove_retry_request, are reported here.
                                    if(requestToUpdate.size()>0){
                                        ApplicationData.markFailedRemoved(requestToUpdate);
                                    }
                                    // The store is rewritten when anything was dropped or any
                                    // retry count was raised, so new counts are kept even when
                                    // nothing was removed.
                                    if(requestToRemove.size()>0||gamesToMarkAsPending.size()>0){
                                        // requestToRemove holds the same instances taken from
                                        // failedRequests, so removeAll finds them.
                                        failedRequests.removeAll(requestToRemove);
                                        if(failedRequests.size()>0){
                                            prefs.putString("mp_failed_requests",jsonConverter.toJson(failedRequests));
                                        }
                                        else{
                                            // Writing the empty string makes the next run skip the
                                            // network call and go straight to markGamesPending.
                                            prefs.putString("mp_failed_requests","");
                                        }
                                    }
                                    // If any request stays queued, only those game IDs go to
                                    // updateServerStatuses; otherwise markGamesPending is called
                                    // instead.
                                    if(gamesToMarkAsPending.size()>0)
                                        ApplicationData.updateServerStatuses(gamesToMarkAsPending);
                                    else{
                                        ApplicationData.markGamesPending();
                                    }
                                }
                            }
                        }
                        else{
                            // For a non-2xx reply, nothing is removed: each stored request's retry
                            // count is raised by one and the list is written back.
                            if(s!=null&&!s.isEmpty()){
                                Type listType = new TypeToken<List<FailedRequest>>(){}.getType();

                                ArrayList<FailedRequest> failedRequests=jsonConverter.fromJson(s,listType);
                                if(failedRequests!=null&&failedRequests.size()>0){
                                    for(int x=0;x<failedRequests.size();x++){
                                        failedRequests.get(x).setRetryCount(failedRequests.get(x).getRetryCount()+1);
                                    }
                                }
                                if(failedRequests!=null&&failedRequests.size()>0){
                                    prefs.putString("mp_failed_requests",jsonConverter.toJson(failedRequests));
                                }
                                else{
                                    // If the snapshot parses to null or to an empty list, the
                                    // store is reset to the empty marker.
                                    prefs.putString("mp_failed_requests","");
                                }
                            }

                        }
                        // Runs after both the success branch and the non-2xx branch.
                        ApplicationData.challengesLoaded=false;

                    }

                    @Override
                    public void onFailure(Call<List<RetryResult>> call, Throwable t) {
                        // Retrofit calls this when no HTTP response was obtained, for example on a
                        // network error; the snapshot is parsed and each retry count is raised on
                        // that parsed list.
                        if(s!=null&&!s.isEmpty()){
                            Type listType = new TypeToken<List<FailedRequest>>(){}.getType();

                            ArrayList<FailedRequest> failedRequests=jsonConverter.fromJson(s,listType);
                            if(failedRequests!=null&&failedRequests.size()>0){
                                for(int x=0;x<failedRequests.size();x++){
                                    failedRequests.get(x).setRetryCount(failedRequests.get(x).getRetryCount()+1);
                                }
                            }

                        }
                        ApplicationData.challengesLoaded=false;
                    }
                });


            }
            else{
                // With nothing stored, no request is made and games are marked pending straight
                // away.
                ApplicationData.markGamesPending();
            }

        }
    }
}
