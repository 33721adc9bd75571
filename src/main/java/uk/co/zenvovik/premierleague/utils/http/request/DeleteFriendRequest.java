/*
 * Sends a GetHttpRequest asking the server to remove the friend with the given email from the
 * token's account; the email goes through URLEncode, while the token is concatenated as is.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class DeleteFriendRequest extends GetHttpRequest {

    private final static String HTTPAddressSuffix1 = "api/users/removeFriend?token=";
    private final static String HTTPAddressSuffix2 = "&friend=";


    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";


    public DeleteFriendRequest(String token, String email) {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix1 + token + HTTPAddressSuffix2 + URLEncode(email));
    }

    /**
     * A success reply carries nothing to read, so the method returns at once. Error and
     * server-error replies become an HttpError with message and status.
     */
    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            return;
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject root = new JSONObject(result);
            error = new HttpError();
            error.setMessage(root.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(root.getInt(JSON_STATUS_TEXT));
        }
    }

}
