/*
 * Sends the player's four active field choices for a tap game as query parameters a1, a2, b1 and
 * b2 on a GET, and keeps the raw success body in gameData. A null field is sent as the literal NA,
 * so all four parameters always appear in the URL. Error and server-error responses become an
 * HttpError.
 */
package uk.co.zenvovik.premierleague.utils.http.request.tapgame;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.GetHttpRequest;

public class SendMyActiveFields extends GetHttpRequest {

    private static final String HTTPAddressSuffix1 = "games/tapkanje/setActiveFields?token=";
    private static final String HTTPAddressSuffix2 = "&commToken=";
    private static final String HTTPAddressSuffix3 = "&gameId=";
    private static final String HTTPAddressSuffix4 = "&a1=";
    private static final String HTTPAddressSuffix5 = "&a2=";
    private static final String HTTPAddressSuffix6 = "&b1=";
    private static final String HTTPAddressSuffix7 = "&b2=";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";

    /**
     * Named after SendMyStickersRequest, so log lines from this class carry that class's name.
     */
    private static String LOG_TAG = SendMyStickersRequest.class.getName();

    private String gameData;

    public SendMyActiveFields(String token, String pushyToken, String gameId, String a1, String a2, String b1, String b2) {
        // For a1 "3", a2 null, b1 "5" and b2 null, the query ends &a1=3&a2=NA&b1=5&b2=NA. The
        // field values are not passed through URLEncode, unlike gameId.
        super("http://api.example:8080/app/" + HTTPAddressSuffix1 + token + HTTPAddressSuffix2 + pushyToken + HTTPAddressSuffix3 + URLEncode(gameId)
                + HTTPAddressSuffix4 + (a1 != null ? a1 : "NA")
                + HTTPAddressSuffix5 + (a2 != null ? a2 : "NA")
                + HTTPAddressSuffix6 + (b1 != null ? b1 : "NA")
                + HTTPAddressSuffix7 + (b2 != null ? b2 : "NA")
        );

        // Logged once for each constructed instance, under the shared tag.
        Log.e(LOG_TAG, "SendMyActiveFields request");
    }

    public String getGameData() {
        return gameData;
    }

    @Override
    public void parseResultString(String result) throws JSONException {

        if (getRequestFinishedListener().isSuccessStatus()) {
            // Stored unparsed for the caller; null until a success response arrives.
            gameData = result;
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            // Error bodies must be JSON objects with message and status, or JSONException
            // propagates.
            JSONObject jsonObject = new JSONObject(result);
            error = new HttpError();
            error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
        }
    }
}
