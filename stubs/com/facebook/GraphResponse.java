// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login/-share), which is not in this build.
// Own code written from this project's calls; nothing reaches Facebook. See login/LoginManager.java.
package com.facebook;

import org.json.JSONObject;

/**
 * Has no getError(), unlike the SDK; a failure shows only as a null object and in toString().
 */
public class GraphResponse {
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "GraphResponse(" + (error != null ? "error: " + error : jsonObject) + ")";
    }
}
