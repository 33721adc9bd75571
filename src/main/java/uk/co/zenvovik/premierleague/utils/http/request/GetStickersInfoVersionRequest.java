/*
 * Asks the server for the current stickers version and keeps it as an int. On a success status the
 * body is taken as a plain integer. On an error or server-error status the body is read as a JSON
 * object, and its message and status fill a new HttpError.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class GetStickersInfoVersionRequest extends GetHttpRequest {

    private static final String HTTPAddressSuffix = "getStickersVersion";
    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STICKERS_TEXT = "stickers";

    private int mStickersVersion;

    public GetStickersInfoVersionRequest() {
        super("http://api.example:8080/app/" + HTTPAddressSuffix);
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            try {
                // A body that is not a whole number, such as "12a", leaves the version at its
                // previous value, which is 0 if it was never set.
                mStickersVersion = Integer.parseInt(result);
            } catch (Exception e) {
            }
        }

        if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject jsonMainNode = new JSONObject(result);

            error = new HttpError();
            error.setMessage(jsonMainNode.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonMainNode.getInt(JSON_STATUS_TEXT));
        }
    }

    public int getStickersVersion() { return mStickersVersion; }
}
