/*
 * Reports a completed purchase to the server by POST so it can add gold credit. The body holds the
 * session token, a key hashed from user id, purchase id and a constant, the current time and the
 * order record as a nested JSON object. Success needs no parsing; error and server-error replies
 * fill the inherited error with message and status.
 */
package uk.co.zenvovik.premierleague.utils.http.request.billing;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.PostHttpRequest;

public class ConfirmPurchaseRequest extends PostHttpRequest {

    private static final String HTTPAddressSuffix = "kupovina/addGoldCreditAndroid";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_TOKEN_TEXT = "token";
    private static final String JSON_KEY_TEXT = "key";
    private static final String JSON_CREATED_TEXT = "created";
    private static final String JSON_RECORD_TEXT = "record";

    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

    private final String mUserId;
    private final String mToken;
    /**
     * Sent only inside the key, never as a field of its own.
     */
    private final String mPurchaseId;
    private final String mOrderRecord;

    public ConfirmPurchaseRequest(String userID, String token, String purchaseId, String orderRecord) {
        super("http://backend.example:8080/stickers-wc18/" + HTTPAddressSuffix);
        mUserId = userID;
        mToken = token;
        mPurchaseId = purchaseId;
        mOrderRecord = orderRecord;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }

    @Override
    public String buildRequestData() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(JSON_TOKEN_TEXT, mToken);
        object.put(JSON_KEY_TEXT, getKey());
        // Milliseconds since the epoch, taken when the body is built rather than when the request
        // object was created.
        object.put(JSON_CREATED_TEXT, new Date().getTime());
        // The order record string is parsed, not sent as text, so it must hold a JSON object or
        // buildRequestData throws JSONException.
        object.put(JSON_RECORD_TEXT, new JSONObject(mOrderRecord));
        return object.toString();
    }

    private String getKey() {
        // Joins user id, purchase id and CRYPTO_KEY in that order with no separators before
        // hashing, so the order of the parts matters.
        return EncryptingHelper.md5(mUserId + mPurchaseId + CRYPTO_KEY);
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
