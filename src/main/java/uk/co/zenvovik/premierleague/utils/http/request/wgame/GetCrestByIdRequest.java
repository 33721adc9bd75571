/*
 * Builds a GET for a single sticker wall, with the token and the crest id (as sid) in the query.
 * On success, Jackson maps the body into a StickerWall, which getStickerWall returns. On an error
 * status, the inherited error is filled from the body's message and status. Any other status
 * leaves both unset.
 */
package uk.co.zenvovik.premierleague.utils.http.request.wgame;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.GetHttpRequest;

/**
 * Loads the sticker wall of one sticker (crest).
 */
public class GetCrestByIdRequest extends GetHttpRequest {

    private static final String HTTPAddressSuffix = "games/wall/get?token=";
    private static final String HTTPAddressSuffix2 = "&sid=";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";

    private StickerWall stickerWall;

    public GetCrestByIdRequest(int crestId, String token) {
        // crestId is appended as a decimal int, so 42 gives "&sid=42".
        super("http://backend.example:8080/stickers-wc18/" + HTTPAddressSuffix + token + HTTPAddressSuffix2 + crestId);
    }

    public StickerWall getStickerWall() {
        // Null until a success body has been parsed.
        return stickerWall;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }

    /**
     * A body that Jackson cannot read is reported as a JSONException, so the request ends as
     * failed rather than successful with no wall.
     */
    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            try {
                stickerWall = new ObjectMapper().readValue(result, StickerWall.class);
            } catch (IOException e) {
                throw new JSONException(e.getMessage());
            }
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            // A body without message or status makes getString or getInt throw JSONException.
            JSONObject jsonObject = new JSONObject(result);
            error = new HttpError();
            error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
        }
    }
}
