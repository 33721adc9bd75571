/*
 * Starts a wheel game by POSTing the player's token, credit stake, chosen sticker ids and count,
 * then reads the server's game id, field list, turns and win amounts from a success response.
 * buildRequestData produces the body and parseResultString fills the mutable fields. getGameData
 * then merges those fields with the constructor inputs into one LWGameData, so it reflects the
 * server reply only after parsing. Error and server-error responses become an HttpError instead.
 */
package uk.co.zenvovik.premierleague.utils.http.request.lwgame;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.LWGameData;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.PostHttpRequest;

public class LWCreateGameRequest extends PostHttpRequest {

    private static final String HTTPAddressSuffix = "games/wheelFirst/create";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_CREDITS_TEXT = "credits";
    private static final String JSON_SPEED_TEXT = "speed";
    private static final String JSON_GAME_ID_TEXT = "gameID";
    private static final String JSON_TOKEN_TEXT = "token";
    private static final String JSON_COUNT_TEXT = "count";
    private static final String JSON_STK_LIST_TEXT = "stkList";
    private static final String JSON_FIELDS_TEXT = "fields";
    private static final String JSON_TURNS_TEXT = "turns";
    private static final String JSON_WIN_CREDITS_TEXT = "winCredits";
    private static final String JSON_WIN_STICKERS_TEXT = "winStickers";

    /**
     * Constructor inputs, sent in the body and copied into every LWGameData built by getGameData.
     * mStickers holds the caller's array reference itself.
     */
    private final String mToken;
    private final int mCredits;
    private final long[] mStickers;
    private final int mCount;

    /**
     * Server reply values, which keep their defaults (empty list, zero, null) until a success
     * response is parsed. Parsing twice appends to mFields rather than replacing it.
     */
    private List<Integer> mFields = new ArrayList<>();
    private int mTurns;
    private int mWinCredits;
    private int mWinStickers;
    private String mGameId;

    public LWCreateGameRequest(String token, int credits, long[] stickers, int count) {
        super("http://api.example:8080/app/" + HTTPAddressSuffix);

        mToken = token;
        mCredits = credits;
        mCount = count;
        mStickers = stickers;
    }

    @Override
    public String buildRequestData() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_TOKEN_TEXT, mToken);
        jsonObject.put(JSON_CREDITS_TEXT, mCredits);
        jsonObject.put(JSON_STK_LIST_TEXT, createJsonArrayFromList(mStickers));
        jsonObject.put(JSON_COUNT_TEXT, mCount);
        // speed and gameID go out as empty strings on creation; the real game id arrives in the
        // response as gameID.
        jsonObject.put(JSON_SPEED_TEXT, "");
        jsonObject.put(JSON_GAME_ID_TEXT, "");

        return jsonObject.toString();
    }

    /**
     * A null array yields an empty JSON array, so stkList is present in the body in every case;
     * {5, 9} becomes [5,9].
     */
    private JSONArray createJsonArrayFromList(long[] stickers) throws JSONException {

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
            // Each getString, getJSONArray and getInt call throws JSONException on a missing key.
            // A partial body can therefore leave mGameId set while turns and wins stay at zero.
            mGameId = jsonObject.getString(JSON_GAME_ID_TEXT);

            JSONArray array = jsonObject.getJSONArray(JSON_FIELDS_TEXT);

            for (int i = 0 ; i < array.length() ; i++) {

                mFields.add(array.getInt(i));
            }

            mTurns = jsonObject.getInt(JSON_TURNS_TEXT);
            mWinCredits = jsonObject.getInt(JSON_WIN_CREDITS_TEXT);
            mWinStickers = jsonObject.getInt(JSON_WIN_STICKERS_TEXT);

        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject jsonObject = new JSONObject(result);
            error = new HttpError();
            error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
        }
    }

    /**
     * Builds a new LWGameData on each call. Called before a successful parse, it has a null
     * gameId, empty fields and zero turns and wins. Its gameId, turns, credit, count and stickers
     * are the values PlayLWGameRequest reads to build its body.
     */
    public LWGameData getGameData() {

        LWGameData data = new LWGameData();
        data.setCredit(mCredits);
        data.setCount(mCount);
        data.setStickers(mStickers);
        data.setGameId(mGameId);
        data.setFields(mFields);
        data.setTurns(mTurns);
        data.setWinCredits(mWinCredits);
        data.setWinStickers(mWinStickers);

        return data;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }
}
