package uk.co.zenvovik.premierleague.utils.http.request.wgame;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.model.UpdateCrestRequestModel;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.PostHttpRequest;

/**
 * Sends the progress of one sticker wall: {"token", "stickerData": the wall, "controlStr"}.
 */
public class UpdateCrestRequest extends PostHttpRequest {

    private static final String HTTPAddressSuffix = "games/wall/update";
    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";

    private final StickerWall mStickerWall;
    private final String mToken;

    public UpdateCrestRequest(StickerWall stickerWall, String token) {
        super("http://backend.example:8080/stickers-wc18/" + HTTPAddressSuffix);

        mStickerWall = stickerWall;
        mToken = token;
    }

    /**
     * The sid of the wall sent.
     */
    public int getStickerId() {
        return mStickerWall.getSid();
    }

    /**
     * One wall's entry of an update body. The control string is the md5 of the sticker id, the
     * click count of the wall and the key, so the server can check the count it is given.
     */
    static UpdateCrestRequestModel createRequestModel(StickerWall stickerWall, String token) {
        UpdateCrestRequestModel model = new UpdateCrestRequestModel();
        model.setToken(token);
        model.setStickerData(stickerWall);
        model.setControlStr(EncryptingHelper.md5(String.valueOf(stickerWall.getSid()) + String.valueOf(stickerWall.getCount4Cripto()) + CRYPTO_KEY));
        return model;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }

    @Override
    public String buildRequestData() throws JSONException {
        try {
            return new ObjectMapper().writeValueAsString(createRequestModel(mStickerWall, mToken));
        } catch (JsonProcessingException e) {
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
