/*
 * Builds a request, through PostHttpRequest, that updates the account named by a session token.
 * The username and, when both old and new passwords are given, their EncryptingHelper.md5 forms go
 * in the query string. The reply's JSON becomes a User or an HttpError. The constructor fixes the
 * whole URL and buildRequestData adds an empty body. parseResultString reads the status already
 * recorded on the finished listener to decide how to read the reply, so getUser only returns a
 * User after a successful parse.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class ChangeUserDetailsRequest extends PostHttpRequest {

    private final static String HTTPAddressSuffix1 = "user?token=";
    private final static String HTTPAddressSuffix2 = "&username=";
    private final static String HTTPAddressSuffix3 = "&oldPass=";
    private final static String HTTPAddressSuffix4 = "&pass=";


    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_TOKEN_TEXT = "token";
    private static final String JSON_USERNAME_TEXT = "username";
    private static final String JSON_EMAIL_TEXT = "email";
    private static final String JSON_CREDITS_SILVER_TEXT = "creditsSilver";
    private static final String JSON_CREDITS_GOLD_TEXT = "creditsGold";
    private static final String JSON_IMAGE_TEXT = "image";
    private static final String JSON_TIME_LEFT_TEXT = "timeLeft";


    /**
     * Stays null until a parse with a success status; an error reply leaves it as it was.
     */
    private User mUser;

    public ChangeUserDetailsRequest(String token, String userName, String password, String oldPassword) {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix1 + token + HTTPAddressSuffix2 + URLEncode(userName));
        // The password pair is appended only when both strings are non-null and non-empty. A
        // caller changing just the username can pass null or empty passwords, and the URL then
        // ends after the username parameter.
        if ((password != null) && (!password.isEmpty()) && (oldPassword != null) && (!oldPassword.isEmpty())) {
            addDataToRequestURL(HTTPAddressSuffix3 + EncryptingHelper.md5(oldPassword) + HTTPAddressSuffix4 + EncryptingHelper.md5(password));
        }
    }



    @Override
    public String buildRequestData() throws JSONException {
        StringBuilder builder = new StringBuilder();
        return builder.toString();
    }

    /**
     * Username, email, token and image are required, and a missing one throws JSONException out of
     * this method. The credit counts and timeLeft each sit in their own try, so a missing one
     * leaves only that field at the User default.
     */
    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            JSONObject root = new JSONObject(result);
            mUser = new User();
            mUser.setUsername(root.getString(JSON_USERNAME_TEXT));
            mUser.setEmail(root.getString(JSON_EMAIL_TEXT));
            mUser.setToken(root.getString(JSON_TOKEN_TEXT));
            try {
                mUser.setCreditsSilver(root.getLong(JSON_CREDITS_SILVER_TEXT));
            } catch (JSONException je) {
            }
            try {
                mUser.setCreditsGold(root.getLong(JSON_CREDITS_GOLD_TEXT));
            } catch (JSONException je) {
            }
            mUser.setImage(root.getString(JSON_IMAGE_TEXT));
            // The image path is not sent by the server; it is computed locally by passing the
            // image value through EncryptingHelper.md5.
            mUser.setImagePath(EncryptingHelper.md5(mUser.getImage()));
            try {
                mUser.setTimeLeft(root.getLong(JSON_TIME_LEFT_TEXT));
            } catch (JSONException je) {
            }
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject root = new JSONObject(result);
            error = new HttpError();
            error.setMessage(root.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(root.getInt(JSON_STATUS_TEXT));
        }
    }

    public User getUser() {
        return mUser;
    }

}
