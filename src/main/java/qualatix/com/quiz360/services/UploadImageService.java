/*
 * Uploads an image, given by URI, to the file server as a multipart form that carries the app
 * token. onHandleIntent reads the imageUri extra and passes it to uploadImage. uploadImage
 * resolves the URI to a File, builds the picture and description parts, and enqueues the call. A
 * success is ignored, and a failure is logged as an analytics event.
 */
package qualatix.com.quiz360.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.PreferenceHelper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.files.UriFileResolver;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UploadImageService extends IntentService {

    PreferenceHelper preferences;
    private FirebaseAnalytics analytics;

    public UploadImageService() {
        super("UploadImageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new PreferenceHelper(this);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    private void uploadImage(Uri imageUri) {
        // UriFileResolver turns the URI into a File, so OkHttp can read the file as the request
        // body.
        File file = UriFileResolver.getFile(this, imageUri);
        // The part is always labelled image/jpeg, whatever the file's actual format.
        RequestBody reqFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        // The form field name picture and the file's own name go into the part's
        // Content-Disposition header.
        MultipartBody.Part body = MultipartBody.Part.createFormData("picture", file.getName(), reqFile);
        // A fixed text part is sent as the description with every upload.
        RequestBody description = RequestBody.create(
                MultipartBody.FORM, "hello, this is description speaking");
        String token = preferences.getString("app_token");


        // the request carries the app token, so it is not logged
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Timeouts are 10 s to connect, 60 s between reads and 120 s between writes, which gives
        // sending the file the longest window.
        OkHttpClient.Builder httpClient = new OkHttpClient
                .Builder()
                .addInterceptor(logging)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://files.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);


        Call<ResponseBody> uploadImageCall =
                service.postImage(
                        token,
                        description,
                        body
                );
        uploadImageCall.enqueue(new Callback<ResponseBody>() {


            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The failure message is logged in the upload_user_image_failed event with action
                // trivia_360. If building or logging the event throws, that exception is recorded
                // instead.
                try {
                    String failureMessage = t.getMessage();
                    Bundle uploadEventParams = new Bundle();
                    uploadEventParams.putString("action", "trivia_360");
                    uploadEventParams.putString("error", failureMessage);

                    analytics.logEvent("upload_user_image_failed", uploadEventParams);

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The URI arrives as a string extra under imageUri and is parsed back into a Uri here.
            String imageUri = intent.getExtras().getString("imageUri");
            Uri imageFileUri = Uri.parse(imageUri);
            uploadImage(imageFileUri);
        }
    }
}
