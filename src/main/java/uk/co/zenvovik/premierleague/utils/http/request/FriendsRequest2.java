/*
 * Fetches the signed-in user's friend list with a GET whose query carries the access token, and
 * turns the reply into Contact objects. parseResultString takes the body once the listener reports
 * a status. On success, each element of the "friends" array becomes one Contact. On an error or
 * server-error status, the body's message and status go into the inherited error field. Callers
 * read the list with getFriends after parsing.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.FriendActivityLevel;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class FriendsRequest2 extends GetHttpRequest {

    /**
     * The token is appended as given after "token=", so it goes into the query string with no
     * encoding in this class.
     */
    private static final String HTTPAddressSuffix = "api/users/v2/getFriends?token=";

    private static final String JSON_NAME_TEXT = "name";
    /**
     * The contact's email is read from the "id" key, not from a key named email.
     */
    private static final String JSON_EMAIL_TEXT = "id";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_FRIENDS_TEXT = "friends";
    private static final String JSON_IMAGE_TEXT = "image";
    private static final String JSON_I_NEED_TEXT = "iNeed";
    private static final String JSON_FRIEND_NEED_TEXT = "friendNeed";
    private static final String JSON_POINT_TEXT = "point";
    private static final String JSON_ACTIVITY_TEXT = "activity";
    private static final String JSON_ACTIVE_TEXT = "active";


    private ArrayList<Contact> friends;

    public FriendsRequest2(final String accessToken) {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix + accessToken);
    }

    @Override
    public void parseResultString(final String result) throws JSONException {
        // Only success, error and server-error statuses touch the body; for any other status
        // friends and error are left as they were, so friends stays null if no successful parse
        // has run.
        if (getRequestFinishedListener().isSuccessStatus()) {
            friends = new ArrayList<Contact>();
            JSONArray jsonArray;
            JSONObject response = new JSONObject(result);
            // A body that is not a JSON object, or one with no "friends" array, throws
            // JSONException out of the method and leaves friends as the empty list just created.
            jsonArray = response.getJSONArray(JSON_FRIENDS_TEXT);
            for (int i = 0; i < jsonArray.length(); i++) {
                Contact contact = new Contact();
                // Each field is read in its own try, so a missing or mistyped key leaves only that
                // Contact property at its default; for example, an entry with no "image" still
                // yields a contact with its name and points.
                try {
                    contact.setUsername(((JSONObject) jsonArray.get(i)).getString(JSON_NAME_TEXT ));
                } catch (JSONException e) {
                }
                try {
                contact.setEmail(((JSONObject) jsonArray.get(i)).getString(JSON_EMAIL_TEXT));
                } catch (JSONException e) {
                }
                try {
                    contact.setImage(((JSONObject) jsonArray.get(i)).getString(JSON_IMAGE_TEXT));
                } catch (JSONException e) {
                }
                try {
                    contact.setPoints(((JSONObject) jsonArray.get(i)).getInt(JSON_POINT_TEXT));
                } catch (JSONException e) {
                }
                try {
                    contact.setINeed(((JSONObject) jsonArray.get(i)).getInt(JSON_I_NEED_TEXT));
                } catch (JSONException e) {
                }
                try {
                    contact.setFriendNeed(((JSONObject) jsonArray.get(i)).getInt(JSON_FRIEND_NEED_TEXT));
                } catch (JSONException e) {
                }
                try {
                    // The "activity" string is turned into a level by
                    // FriendActivityLevel.fromString before it is stored.
                    contact.setFriendActivityLevel(FriendActivityLevel.fromString(((JSONObject) jsonArray.get(i)).getString(JSON_ACTIVITY_TEXT)));
                } catch (JSONException e) {
                }
                try {
                    contact.setStatus(((JSONObject) jsonArray.get(i)).getBoolean(JSON_ACTIVE_TEXT));
                } catch (JSONException e) {
                }
                // A Contact is added for every array element, even one whose fields all failed, so
                // the list length matches the array length.
                friends.add(contact);

            }
        } else if (getRequestFinishedListener().isErrorStatus()
                || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject response = new JSONObject(result);

            error = new HttpError();
            error.setMessage(response.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(response.getInt(JSON_STATUS_TEXT));
        }
    }

    /**
     * Null until a parse with success status has run.
     */
    public ArrayList<Contact> getFriends() {
        return friends;
    }

    @Override
    public boolean shouldExecuteImmediately() {
        return true;
    }
}
