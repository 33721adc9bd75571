/*
 * Sends the given fbToken in the fb-token query parameter, with an empty JSON body, and reads back
 * the user profile and version counters. parseResultString uses the status held by the finished
 * listener to choose between a success and an error reading. It fills either mUser or the
 * inherited error field. getUser returns the User only after a successful parse, and null before
 * one.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class FacebookLoginRequest extends PostHttpRequest {

    private final static String HTTPAddressSuffix1 = "user/fb-auth?fb-token=";


    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_TOKEN_TEXT = "token";
    private static final String JSON_USERNAME_TEXT = "username";
    private static final String JSON_EMAIL_TEXT = "email";
    private static final String JSON_CREDITS_SILVER_TEXT = "creditsSilver";
    private static final String JSON_CREDITS_GOLD_TEXT = "creditsGold";
    private static final String JSON_IMAGE_TEXT = "image";
    private static final String JSON_TIME_LEFT_TEXT = "timeLeft";
    private static final String JSON_EVERY_N_MIN_TEXT = "everyNMin";
    private static final String JSON_NEXT_BAG_TEXT = "nextBag";
    private static final String JSON_VERSION_TEXT = "version";
    private static final String JSON_VERSIONS_TEXT = "versions";
    private static final String JSON_STICKERS_TEXT = "stickers";
    private static final String JSON_OFFERS_TEXT = "offers";
    private static final String JSON_FRIENDS_TEXT = "friends";
    private static final String JSON_FRIEND_REQUESTS_TEXT = "friendRequests";
    private static final String JSON_NOTIFICATIONS_TEXT = "notifications";
    private static final String JSON_MAIN_VERSION_TEXT = "mainVersion";

    private User mUser;

    public FacebookLoginRequest(String fbToken) {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix1 + fbToken);
    }


    @Override
    public String buildRequestData() throws JSONException {
        // The body is an empty JSON object, serialised as {}; all input travels in the URL.
        JSONObject root = new JSONObject();
        return root.toString();
    }

    /**
     * Only username, email, token and image are required: a missing one throws JSONException and
     * aborts parsing with mUser partly filled. Every other field has its own try block, so an
     * absent or mistyped value skips only that setter.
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
            mUser.setImagePath(EncryptingHelper.md5(mUser.getImage()));
            // From timeLeft onward the blocks catch Exception rather than JSONException, so any
            // failure in these reads is swallowed too.
            try {
                mUser.setTimeLeft(root.getLong(JSON_TIME_LEFT_TEXT));
            } catch (Exception je) {
            }
            try {
                mUser.setEveryNMin(root.getLong(JSON_EVERY_N_MIN_TEXT));
            } catch (Exception je) {
            }
            try {
                mUser.setNextBag(root.getString(JSON_NEXT_BAG_TEXT));
            } catch (Exception je) {
            }
            try {
                mUser.setVersion(root.getLong(JSON_VERSION_TEXT));
            } catch (Exception je) {
            }
            // Each version is read from the nested versions object, which is looked up again for
            // every field. If versions itself is missing, all six lookups fail and every version
            // field stays unset. For example, a reply whose versions holds only stickers and
            // friends sets those two and skips offers, friendRequests, notifications and
            // mainVersion.
            try {
                mUser.setStickerVersion(root.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_STICKERS_TEXT));
            } catch (Exception je) {
            }
            try {
                mUser.setOffersVersion(root.getJSONObject(JSON_VERSIONS_TEXT)
                        .getLong(JSON_OFFERS_TEXT));
            } catch (Exception je) {
            }
            try {
                mUser.setFriendsVersion(root.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_FRIENDS_TEXT));
            } catch (Exception je) {
            }
            try {
                mUser.setFriendsRequestVersion(root.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_FRIEND_REQUESTS_TEXT));
            } catch (Exception je) {
            }
            try {
                mUser.setNotificationVersion(root.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_NOTIFICATIONS_TEXT));
            } catch (Exception je) {
            }
            try {
                mUser.setMainVersion(root.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_MAIN_VERSION_TEXT));
            } catch (Exception je) {
            }
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            // On error or server error the body must carry message and status; a reply missing
            // either throws after the new HttpError has already been assigned.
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
