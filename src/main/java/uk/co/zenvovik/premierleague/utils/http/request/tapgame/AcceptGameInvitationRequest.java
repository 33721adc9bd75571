/*
 * Accepts a tap-game invitation with a GET whose query carries the user token, the push token and
 * the game id. On success the raw response body is kept as a string for the caller to parse; on an
 * error status the JSON body becomes an HttpError.
 */
package uk.co.zenvovik.premierleague.utils.http.request.tapgame;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.GetHttpRequest;

public class AcceptGameInvitationRequest extends GetHttpRequest {

    private static final String HTTPAddressSuffix1 = "games/tapkanje/accept?token=";
    private static final String HTTPAddressSuffix2 = "&commToken=";
    private static final String HTTPAddressSuffix3 = "&gameId=";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_GAME_ID_TEXT = "gameId";
    private static final String JSON_GAME_EXPIRE_TEXT = "gameExpire";

    private String gameData;

    public AcceptGameInvitationRequest(String token, String pushyToken, String gameId) {
        // Only gameId is passed through URLEncode. token and pushyToken are appended verbatim, so
        // they must contain only characters valid in a query string.
        super("http://api.example:8080/app/" + HTTPAddressSuffix1 + token + HTTPAddressSuffix2 + pushyToken + HTTPAddressSuffix3 + URLEncode(gameId));
    }

    /**
     * Null until a success response is parsed; afterwards it holds the unparsed body.
     */
    public String getGameData() {
        return gameData;
    }

    @Override
    public void parseResultString(String result) throws JSONException {

        if (getRequestFinishedListener().isSuccessStatus()) {
            gameData = result;
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            // Error bodies must be JSON objects with message and status, or JSONException reaches
            // the caller.
            JSONObject jsonObject = new JSONObject(result);
            error = new HttpError();
            error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
        }
    }
}
