// Stand-in for the Facebook Android SDK's GraphResponse: holds the JSON body of a GraphRequest answer.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJSONObject;

    GraphResponse(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
