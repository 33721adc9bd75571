/*
 * Sends the access token and a list of FB ids in a POST body, and builds Invitation objects from
 * the reply. Entries in the reply's "list" array become invitations marked as FB contacts. Entries
 * in its "suggest" array are then added as non-contacts, skipping any that equal one already
 * collected. Every field in both arrays is required, and any missing key or parse failure is
 * rethrown as JSONException. Error statuses fill the inherited error field from the body's message
 * and status.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class GetInvitationsRequest extends PostHttpRequest {

    /**
     * Unlike the requests that put the token in the query, this endpoint receives the token inside
     * the JSON body.
     */
    private static final String HTTPAddressSuffix1 = "fbInteration/getKnownFBId";

    private static final String JSON_TOKEN_TEXT = "token";
    /**
     * The same "list" key names both the id array sent and the array read back.
     */
    private static final String JSON_FB_ID_LIST_TEXT = "list";

    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";

    private static final String JSON_ID_TEXT = "id";
    private static final String JSON_NAME_TEXT = "name";
    private static final String JSON_URL_TEXT = "url";
    private static final String JSON_EMAIL_TEXT = "email";
    private static final String JSON_SUGGEST_TEXT = "suggest";

    private final String mToken;
    /**
     * Kept by reference, and only read when buildRequestData runs, so changes the caller makes to
     * the list before sending appear in the body.
     */
    private final ArrayList<String> mIds;
    private ArrayList<Invitation> mInvitations;

    public GetInvitationsRequest(final String accessToken,
                                 final ArrayList<String> ids) {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix1);
        this.mToken = accessToken;
        this.mIds = ids;
    }

    @Override
    public String buildRequestData() throws JSONException {
        // For example, token "t" with ids [a, b] gives a body whose token is "t" and whose list is
        // ["a","b"].
        JSONObject res = new JSONObject();
        res.put(JSON_TOKEN_TEXT, mToken);
        res.put(JSON_FB_ID_LIST_TEXT, createJsonArray(mIds));
        return res.toString();
    }

    private JSONArray createJsonArray(final ArrayList<String> ids)
            throws JSONException {
        JSONArray res = new JSONArray();
        // A null id list sends an empty array instead of failing.
        if (ids != null) {
            for (String id : ids) {
                res.put(id);
            }
        }
        return res;
    }

    @Override
    public void parseResultString(final String result) throws JSONException {
        // Reset before the status check, so a response that is not a success leaves an empty list.
        mInvitations = new ArrayList<Invitation>();
        if (getRequestFinishedListener().isSuccessStatus()) {
            JSONArray jsonArray;
            try {
                JSONObject response = new JSONObject(result);
                jsonArray = response.getJSONArray(JSON_FB_ID_LIST_TEXT);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Invitation invitation = new Invitation();
                    invitation.setFbId(((JSONObject) jsonArray.get(i)).getString(JSON_ID_TEXT));
                    invitation.setImageUrl(((JSONObject) jsonArray.get(i)).getString(JSON_URL_TEXT));
                    invitation.setEmail(((JSONObject) jsonArray.get(i)).getString(JSON_EMAIL_TEXT));
                    // Entries from "list" get no username; only "suggest" entries read "name".
                    invitation.setIsFBContact(true);
                    mInvitations.add(invitation);
                }

                jsonArray = response.getJSONArray(JSON_SUGGEST_TEXT);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Invitation invitation = new Invitation();
                    invitation.setFbId(((JSONObject) jsonArray.get(i)).getString(JSON_ID_TEXT));
                    invitation.setImageUrl(((JSONObject) jsonArray.get(i)).getString(JSON_URL_TEXT));
                    invitation.setEmail(((JSONObject) jsonArray.get(i)).getString(JSON_EMAIL_TEXT));
                    invitation.setUsername(((JSONObject) jsonArray.get(i)).getString(JSON_NAME_TEXT));
                    invitation.setIsFBContact(false);
                    // The duplicate check uses Invitation.equals, so a "suggest" entry equal to an
                    // earlier one under that method is dropped; entries from "list" are never
                    // checked against each other.
                    if (!mInvitations.contains(invitation)) {
                        mInvitations.add(invitation);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a cast error from an element that is not an object,
                // becomes a JSONException carrying the original message, or "null" when there is
                // none; mInvitations keeps whatever was added before the failure.
                throw new JSONException(String.valueOf(e.getMessage()));
            }
        } else if (getRequestFinishedListener().isErrorStatus()
                || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject response = new JSONObject(result);

            error = new HttpError();
            error.setMessage(response.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(response.getInt(JSON_STATUS_TEXT));
        }
    }

    public ArrayList<Invitation> getInvitations() {
        return mInvitations;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }
}
