/*
 * Fetches the user's status for a session token by GET and, on a success status, turns the JSON
 * reply into a User holding a top-level version plus six per-section version numbers. On an error
 * or server-error status it instead fills the inherited error with the reply's message and status.
 * Callers read the outcome through getUser once parseResultString has run.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class UserStatusRequest extends GetHttpRequest {

    private static final String HTTPAddressSuffix = "userStatus?token=";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_VERSION_TEXT = "version";
    private static final String JSON_VERSIONS_TEXT = "versions";
    private static final String JSON_STICKERS_TEXT = "stickers";
    private static final String JSON_OFFERS_TEXT = "offers";
    private static final String JSON_FRIENDS_TEXT = "friends";
    private static final String JSON_FRIEND_REQUESTS_TEXT = "friendRequests";
    private static final String JSON_NOTIFICATIONS_TEXT = "notifications";
    private static final String JSON_MAIN_VERSION_TEXT = "mainVersion";
    
    private User user;

    public UserStatusRequest(String token) {
        // The token is appended as given, so the query is "userStatus?token=" followed directly by
        // it.
        super("http://backend.example:8080/stickers-wc18/" + HTTPAddressSuffix + token);
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            JSONObject object = new JSONObject(result);
            // The User is stored before its fields are read, so if a key is missing, getLong
            // throws JSONException and a partly filled User stays in place.
            user = new User();
            user.setVersion(object.getLong(JSON_VERSION_TEXT));
            // These six values all come from the nested "versions" object; each key must be
            // present and numeric, or org.json throws JSONException.
            user.setStickerVersion(object.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_STICKERS_TEXT));
            user.setOffersVersion(object.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_OFFERS_TEXT));
            user.setFriendsVersion(object.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_FRIENDS_TEXT));
            user.setFriendsRequestVersion(object.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_FRIEND_REQUESTS_TEXT));
            user.setNotificationVersion(object.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_NOTIFICATIONS_TEXT));
            user.setMainVersion(object.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_MAIN_VERSION_TEXT));
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject object = new JSONObject(result);
            error = new HttpError();
            error.setMessage(object.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(object.getInt(JSON_STATUS_TEXT));
        }
    }

    public User getUser() {
        // Null until a success reply has been parsed; error replies do not touch it.
        return user;
    }

}
