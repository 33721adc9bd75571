/*
 * Logs a user in by posting the email and a hashed password, then builds a User from the reply.
 * buildRequestData supplies the JSON body. After the response, parseResultString fills the User on
 * a success status, or fills a new HttpError from the reply's message and status on an error or
 * server-error status. getUser returns null until a success reply has been parsed.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class LoginMobRequest extends PostHttpRequest {

    private static final String HTTPAddressSuffix = "api/users/loginMob";
    private static final String JSON_EMAIL_TEXT = "email";
    private static final String JSON_PASSWORD_TEXT = "password";
    private static final String JSON_TOKEN_TEXT = "token";
    private static final String JSON_MAIN_VERSION_TEXT = "mainVersion";
    private static final String JSON_STICKERS_TEXT = "stickers";
    private static final String JSON_VERSIONS_TEXT = "versions";
    private static final String JSON_OFFERS_TEXT = "offers";
    private static final String JSON_FRIENDS_TEXT = "friends";
    private static final String JSON_FRIEND_REQUESTS_TEXT = "friendRequests";
    private static final String JSON_NOTIFICATIONS_TEXT = "notifications";
    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_USERNAME_TEXT = "username";
    private static final String JSON_CREDITS_SILVER_TEXT = "creditsSilver";
    private static final String JSON_CREDITS_GOLD_TEXT = "creditsGold";
    private static final String JSON_IMAGE_TEXT = "image";
    private static final String JSON_VERSION_TEXT = "version";
    private static final String JSON_NEXT_BAG_TEXT = "nextBag";
    private static final String JSON_EVERY_N_MIN_TEXT = "everyNMin";
    private static final String JSON_TIME_LEFT_TEXT = "timeLeft";

    private final String userEmail;
    private final String password;
    private User user;

    public LoginMobRequest(String userEmail, String password) {
        super("http://api.example:8080/app/" + HTTPAddressSuffix);

        this.userEmail = userEmail;
        this.password = password;
    }

    @Override
    public String buildRequestData() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_EMAIL_TEXT, userEmail);
        // Only the value from EncryptingHelper.md5 is sent, in place of the password text.
        json.put(JSON_PASSWORD_TEXT, EncryptingHelper.md5(password));

        return json.toString();
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            JSONObject jsonMainNode = new JSONObject(result);

            // The User is stored before any key is read. If a required key is missing, the
            // JSONException leaves a partly filled User in this field while parseResult marks the
            // request as an exception.
            user = new User();
            user.setUsername(jsonMainNode.getString(JSON_USERNAME_TEXT));
            user.setEmail(jsonMainNode.getString(JSON_EMAIL_TEXT));
            // The password kept on the User is the one given to the constructor, not the hashed
            // value that was sent.
            user.setPassword(password);
            user.setToken(jsonMainNode.getString(JSON_TOKEN_TEXT));
            // Credits, timeLeft, everyNMin and nextBag are optional: a missing or non-numeric
            // value just leaves that User field unset. Username, email, token, image and version
            // are required.
            try { user.setCreditsSilver(jsonMainNode.getLong(JSON_CREDITS_SILVER_TEXT)); } catch (JSONException ex){}
            try { user.setCreditsGold(jsonMainNode.getLong(JSON_CREDITS_GOLD_TEXT)); } catch (JSONException ex){}
            user.setImage(jsonMainNode.getString(JSON_IMAGE_TEXT));
            // The image path is the md5 helper's result over the image value, so the same image
            // string always maps to the same path.
            user.setImagePath(EncryptingHelper.md5(user.getImage()));
            try { user.setTimeLeft(jsonMainNode.getLong(JSON_TIME_LEFT_TEXT)); } catch (JSONException ex){}
            try { user.setEveryNMin(jsonMainNode.getLong(JSON_EVERY_N_MIN_TEXT)); } catch (JSONException ex){}
            try { user.setNextBag(jsonMainNode.getString(JSON_NEXT_BAG_TEXT)); } catch (JSONException ex){}
            user.setVersion(jsonMainNode.getLong(JSON_VERSION_TEXT));

            // All six counters come from the nested versions object, which is looked up again for
            // each key, and every one of them is required.
            user.setStickerVersion(jsonMainNode.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_STICKERS_TEXT));
            user.setOffersVersion(jsonMainNode.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_OFFERS_TEXT));
            user.setFriendsVersion(jsonMainNode.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_FRIENDS_TEXT));
            user.setFriendsRequestVersion(jsonMainNode.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_FRIEND_REQUESTS_TEXT));
            user.setNotificationVersion(jsonMainNode.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_NOTIFICATIONS_TEXT));
            user.setMainVersion(jsonMainNode.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_MAIN_VERSION_TEXT));
            // Returning here skips the error branch below once a success reply is parsed.
            return;
        }

        if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject jsonMainNode = new JSONObject(result);

            error = new HttpError();
            error.setMessage(jsonMainNode.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonMainNode.getInt(JSON_STATUS_TEXT));
        }
    }

    public User getUser() {
        return user;
    }
}
