/*
 * Asks the backend for the current album version with a plain GET and no token, and parses the
 * success body as a bare integer rather than as JSON. Error and server-error bodies are JSON whose
 * message and status go into the inherited error field.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class GetAlbumVersionRequest extends GetHttpRequest {

    private static final String HTTPAddressSuffix = "getAlbumVersion";

    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";

    private static final String JSON_ALBUM_TEXT = "album";

    private int mAlbumVersion;

    public GetAlbumVersionRequest() {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix);
    }

    @Override
    public void parseResultString(final String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            try {
                // A body that is not a plain integer, such as "12 " with a trailing space or a
                // JSON object, is swallowed here and leaves mAlbumVersion unchanged, which is 0 if
                // it was never set.
                mAlbumVersion = Integer.parseInt(result);
            } catch (Exception e) {
            }
        } else if (getRequestFinishedListener().isErrorStatus()
                || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject response = new JSONObject(result);

            error = new HttpError();
            error.setMessage(response.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(response.getInt(JSON_STATUS_TEXT));
        }
    }

    public int getAlbumVersion() {
        return mAlbumVersion;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }
}
