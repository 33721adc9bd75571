// Stand-in for the Facebook Android SDK's GraphRequest: there is no Facebook Graph server here, so
// executeAsync answers on the main looper with the friends a test gave GraphTestHook ({"data": [..]}),
// none unless a test sets some.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final GraphJSONArrayCallback mCallback;
    private Bundle mParameters;

    private GraphRequest(GraphJSONArrayCallback callback) {
        mCallback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONArray friends = GraphTestHook.getFriends();
                JSONObject body = new JSONObject();
                try {
                    body.put("data", friends);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                mCallback.onCompleted(friends, new GraphResponse(body));
            }
        });
    }
}
