// Test hook for the Facebook Graph stand-in (not part of the real SDK; nothing in the app calls
// it): the friends put here, as Graph entries {"id", "name", "picture": {"data": {"url"}}}, are
// what the friends request answers, until a test sets others; there are none at first.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;

public final class GraphTestHook {

    private static JSONArray sFriends = new JSONArray();

    private GraphTestHook() {
    }

    public static synchronized void setFriends(JSONArray friends) {
        sFriends = friends != null ? friends : new JSONArray();
    }

    static synchronized JSONArray getFriends() {
        try {
            return new JSONArray(sFriends.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
