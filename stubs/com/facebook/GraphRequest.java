// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login/-share), which is not in this build.
// Own code written from this project's calls; nothing reaches Facebook. See login/LoginManager.java.
// No Graph server is reached. executeAsync answers on the main thread:
// - the "me" request: {"id", "name"} (only the fields asked in "fields", when given) of the account
//   the stand-in login gave, when the request's token is the current one; else a null object;
// - any other request (e.g. DELETE /me/permissions/): {"success": true} for the current token,
//   else an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;
    private final GraphJSONObjectCallback meCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        // The HTTP method is dropped, so GET, POST and DELETE on one path get the same answer; the
        // SDK sends the method as given.
        this(accessToken, graphPath, parameters, callback, null);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, Callback callback,
                         GraphJSONObjectCallback meCallback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
        this.meCallback = meCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Returns nothing, where the SDK returns a GraphRequestAsyncTask; the callback runs on a later
     * main-looper turn, never within this call.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        boolean valid = accessToken != null && current != null && accessToken.getToken() != null
                && accessToken.getToken().equals(current.getToken());
        if (meCallback != null) {
            Profile profile = Profile.getCurrentProfile();
            JSONObject me = valid && profile != null ? me(profile) : null;
            meCallback.onCompleted(me, new GraphResponse(me, me == null ? "no logged-in account" : null));
        } else if (callback != null) {
            JSONObject answer = null;
            if (valid) {
                try {
                    answer = new JSONObject().put("success", true);
                } catch (JSONException ignored) {
                }
            }
            callback.onCompleted(new GraphResponse(answer, valid ? null : "invalid access token for " + graphPath));
        }
    }

    private JSONObject me(Profile profile) {
        String fields = parameters.getString("fields");
        // For "id, email" the split gives ["id", "email"], so only {"id": …} comes back; Graph
        // would also return email.
        List<String> asked = fields == null ? Arrays.asList("id", "name") : Arrays.asList(fields.split("\\s*,\\s*"));
        JSONObject me = new JSONObject();
        try {
            if (asked.contains("id")) {
                me.put("id", profile.getId());
            }
            if (asked.contains("name")) {
                me.put("name", profile.getName());
            }
        } catch (JSONException ignored) {
        }
        return me;
    }
}
