/*
 * Posts a logout for the given email and token, adding the hashed password only when one is
 * supplied. Only error and server-error replies are parsed, into a new HttpError built from their
 * message and status. A success body is not read.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class LogoutRequest extends PostHttpRequest {

    private static final String HTTPAddressSuffix = "api/users/logout";
    private static final String JSON_EMAIL_TEXT = "email";
    private static final String JSON_PASSWORD_TEXT = "password";
    private static final String JSON_TOKEN_TEXT = "token";
    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";

    private final String userEmail;
    private final String password;
    private final String token;

    public LogoutRequest(String email, String password, String token) {
        super("http://api.example:8080/app/" + HTTPAddressSuffix);

        userEmail = email;
        this.password = password;
        this.token = token;
    }

    @Override
    public String buildRequestData() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_EMAIL_TEXT, userEmail);
        // A null or empty password leaves the password key out of the body altogether, rather than
        // sending a hash of nothing.
        if ((password != null) && (password.isEmpty() != true)) {
            json.put(JSON_PASSWORD_TEXT, EncryptingHelper.md5(password));
        }
        // With org.json, putting a null token or email removes the key, so such a value is left
        // out of the body instead of being sent as null.
        json.put(JSON_TOKEN_TEXT, token);

        return json.toString();
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject jsonMainNode = new JSONObject(result);

            error = new HttpError();
            error.setMessage(jsonMainNode.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonMainNode.getInt(JSON_STATUS_TEXT));
        }
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }
}
