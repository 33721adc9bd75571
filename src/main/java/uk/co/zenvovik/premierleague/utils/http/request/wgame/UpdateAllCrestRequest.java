/*
 * POSTs the progress of many sticker walls in one call. buildRequestData turns each wall into
 * UpdateCrestRequest's per-wall model, all with the same token, and serialises the wrapper with
 * Jackson. The response is read only on an error status, where its message and status fill the
 * inherited error. A success leaves nothing to read back.
 */
package uk.co.zenvovik.premierleague.utils.http.request.wgame;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.model.UpdateCrestRequestModel;
import uk.co.zenvovik.premierleague.model.UpdateMultipleCrestsRequestModel;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.PostHttpRequest;

/**
 * Sends the progress of several sticker walls at once: {"list": [one UpdateCrestRequest body per
 * wall]}.
 */
public class UpdateAllCrestRequest extends PostHttpRequest {

    private static final String HTTPAddressSuffix = "games/wall/updateAll";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";

    private final List<StickerWall> mStickerWalls;
    private final String mToken;

    public UpdateAllCrestRequest(List<StickerWall> stickerWalls, String token) {
        super("http://backend.example:8080/stickers-wc18/" + HTTPAddressSuffix);

        // The list is kept as passed, so walls change with it until the body is built.
        mStickerWalls = stickerWalls;
        mToken = token;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }

    @Override
    public String buildRequestData() throws JSONException {
        List<UpdateCrestRequestModel> list = new ArrayList<>();
        // Entries keep the order of the walls, and an empty list still builds a body with no
        // entries.
        for (StickerWall stickerWall : mStickerWalls) {
            list.add(UpdateCrestRequest.createRequestModel(stickerWall, mToken));
        }
        UpdateMultipleCrestsRequestModel model = new UpdateMultipleCrestsRequestModel();
        model.setList(list);

        try {
            return new ObjectMapper().writeValueAsString(model);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is checked, so it is rethrown as the JSONException this
            // override declares.
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject jsonObject = new JSONObject(result);
            error = new HttpError();
            error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
        }
    }
}
