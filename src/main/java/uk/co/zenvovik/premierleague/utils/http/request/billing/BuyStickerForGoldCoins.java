/*
 * Sends a POST to buy one sticker with gold coins. The body carries the session token, a key
 * hashed from user id, sticker id and a fixed constant, the sticker id and the coin amount. A
 * success reply has nothing to read; an error or server-error reply fills the inherited error with
 * its message and status.
 */
package uk.co.zenvovik.premierleague.utils.http.request.billing;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.PostHttpRequest;

public class BuyStickerForGoldCoins extends PostHttpRequest {

    private static final String HTTPAddressSuffix = "kupovina/buySticker4Gold";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_TOKEN_TEXT = "token";
    private static final String JSON_KEY_TEXT = "key";
    private static final String JSON_SID_TEXT = "sID";
    private static final String JSON_GOLD_TEXT = "gold";

    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

    /**
     * The user id is never sent as its own field; it only feeds the key.
     */
    private final String mUserId;
    private final String mToken;
    private final String mStickerId;
    private final int mGoldCoinsAmount;

    public BuyStickerForGoldCoins(String userId, String token, String sid, int amount) {
        super("http://backend.example:8080/stickers-wc18/" + HTTPAddressSuffix);
        this.mUserId = userId;
        this.mToken = token;
        this.mStickerId = sid;
        this.mGoldCoinsAmount = amount;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }

    @Override
    public String buildRequestData() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(JSON_TOKEN_TEXT, mToken);
        // getKey runs each time the body is built, from values fixed in the constructor.
        object.put(JSON_KEY_TEXT, getKey());
        object.put(JSON_SID_TEXT, mStickerId);
        object.put(JSON_GOLD_TEXT, mGoldCoinsAmount);
        return object.toString();
    }

    private String getKey() {
        // The three strings are joined in this order with no separator, so user "5" and sticker
        // "12" give "512" followed by CRYPTO_KEY; swapping the parts changes the input to the
        // hash.
        return EncryptingHelper.md5(mUserId + mStickerId + CRYPTO_KEY);
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            return;
        }
        if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject object = new JSONObject(result);
            error = new HttpError();
            error.setMessage(object.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(object.getInt(JSON_STATUS_TEXT));
        }
    }
}
