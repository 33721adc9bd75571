/*
 * Plays a turn of a wheel game by POSTing the current LWGameData state along with a signing key,
 * then writes the server's reply back into that same object. The key is an MD5 of the game id, the
 * turn count and a fixed constant, so the body's gameID and turns must match the values the key
 * was computed from. parseResultString updates stickers, server turns and win amounts in place,
 * and getGameData returns the very object passed to the constructor.
 */
package uk.co.zenvovik.premierleague.utils.http.request.lwgame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.LWGameData;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.PostHttpRequest;

public class PlayLWGameRequest extends PostHttpRequest {

    private static final String HTTPAddressSuffix = "games/wheelFirst/play";
    /**
     * Appended after the game id and turn count inside getKey; it is never put in the body itself.
     */
    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_CREDITS_TEXT = "credits";
    private static final String JSON_CREDIT_TEXT = "credit";
    private static final String JSON_SPEED_TEXT = "speed";
    private static final String JSON_GAME_ID_TEXT = "gameID";
    private static final String JSON_TOKEN_TEXT = "token";
    private static final String JSON_COUNT_TEXT = "count";
    private static final String JSON_STK_LIST_TEXT = "stkList";
    private static final String JSON_FIELDS_TEXT = "fields";
    private static final String JSON_TURNS_TEXT = "turns";
    private static final String JSON_WIN_CREDITS_TEXT = "winCredits";
    private static final String JSON_WIN_STICKERS_TEXT = "winStickers";
    private static final String JSON_SID_TEXT = "sid";
    private static final String JSON_KEY_TEXT = "key";

    private final String mToken;
    /**
     * Shared with the caller: parseResultString mutates this object rather than a copy, so the
     * caller's own reference sees the server's results.
     */
    private LWGameData mGameData;

    public PlayLWGameRequest(String token, LWGameData data) {
        super("http://api.example:8080/app/" + HTTPAddressSuffix);

        mToken = token;
        mGameData = data;
    }

    @Override
    public String buildRequestData() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_TOKEN_TEXT, mToken);
        // The key is computed from gameId and turns at build time, alongside the same two values
        // placed in the body below.
        jsonObject.put(JSON_KEY_TEXT, getKey());
        jsonObject.put(JSON_CREDITS_TEXT, mGameData.getCredit());
        jsonObject.put(JSON_STK_LIST_TEXT, createJsonArray(mGameData.getStickers()));
        jsonObject.put(JSON_COUNT_TEXT, mGameData.getCount());
        jsonObject.put(JSON_TURNS_TEXT, mGameData.getTurns());
        jsonObject.put(JSON_GAME_ID_TEXT, mGameData.getGameId());

        return jsonObject.toString();
    }

    private String getKey() {
        // The parts are joined with no separator before hashing; for gameId "g1" and turns 3, the
        // hashed input begins "g13" and is followed by the constant.
        return EncryptingHelper.md5(mGameData.getGameId() + String.valueOf(mGameData.getTurns()) + CRYPTO_KEY);
    }

    /**
     * As in game creation, a null array gives an empty JSON array, so stkList is always sent.
     */
    private JSONArray createJsonArray(long[] stickers) throws JSONException {

        JSONArray jsonArray = new JSONArray();

        if (stickers != null) {

            for (long id : stickers) {
                jsonArray.put(id);
            }
        }

        return jsonArray;
    }

    @Override
    public void parseResultString(String result) throws JSONException {

        if (getRequestFinishedListener().isSuccessStatus()) {

            JSONObject jsonObject = new JSONObject(result);

            // sid must be present as an array, otherwise getJSONArray throws before any game data
            // changes.
            JSONArray array = jsonObject.getJSONArray(JSON_SID_TEXT);


            // An empty sid array leaves the existing stickers untouched, while a non-empty one
            // replaces them; [7,11] becomes new long[]{7, 11}.
            if (array.length() > 0) {

                long[] stickers = new long[array.length()];

                for (int i = 0; i < array.length(); i++) {

                    stickers[i] = array.getLong(i);
                }

                mGameData.setStickers(stickers);
            }

            // turns is read as a double, narrowed to float, and stored through setServerTurns
            // rather than setTurns. If a later getInt throws, the stickers set above have already
            // been replaced.
            mGameData.setServerTurns((float) jsonObject.getDouble(JSON_TURNS_TEXT));
            mGameData.setWinCredits(jsonObject.getInt(JSON_WIN_CREDITS_TEXT));
            mGameData.setWinStickers(jsonObject.getInt(JSON_WIN_STICKERS_TEXT));

        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject jsonObject = new JSONObject(result);
            error = new HttpError();
            error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
        }
    }

    public LWGameData getGameData() {
        return mGameData;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }
}
