/*
 * Asks the server to place the user's stickers into one album and reads back the resulting sticker
 * states. The album is identified by the token and album id appended to the URL. A success reply
 * is a bare JSON array with one object per sticker. An error or server-error reply is an object
 * whose message and status go into a new HttpError.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class PlaceAllAlbumStickersRequest extends GetHttpRequest {

    private static final String HTTPAddressSuffix1 = "user/placeStickers?token=";
    private static final String HTTPAddressSuffix2 = "&aid=";
    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_SID_TEXT = "sid";
    private static final String JSON_COUNT_TEXT = "count";
    private static final String JSON_PLACED_TEXT = "placed";
    private static final String JSON_LEFT_TEXT = "left";
    private static final String JSON_TOP_TEXT = "top";
    private static final String JSON_AID_TEXT = "aid";
    private static final String JSON_TYPE_TEXT = "type";

    private ArrayList<Sticker> stickers;

    public PlaceAllAlbumStickersRequest(String token, String albumId) {
        super("http://api.example:8080/app/" + HTTPAddressSuffix1+token+HTTPAddressSuffix2+albumId);
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            stickers = new ArrayList<Sticker>();
            // The success body must be a top-level array, not an object, and an empty array []
            // yields an empty list.
            JSONArray jsonArray = new JSONArray(result);
            for(int i=0; i<jsonArray.length(); i++) {
                Sticker sticker = new Sticker();
                sticker.setStickerId(((JSONObject) jsonArray.get(i)).getLong(JSON_SID_TEXT));
                sticker.setCount(((JSONObject) jsonArray.get(i)).getLong(JSON_COUNT_TEXT));
                // sid, count, placed, left, top and type are required for each entry. A missing
                // one aborts the whole parse through JSONException.
                sticker.setPlaced(((JSONObject) jsonArray.get(i)).getBoolean(JSON_PLACED_TEXT));
                sticker.setLeft(((JSONObject) jsonArray.get(i)).getLong(JSON_LEFT_TEXT));
                sticker.setTop(((JSONObject) jsonArray.get(i)).getLong(JSON_TOP_TEXT));
                // aid may be absent, in which case the sticker's album id is left unset.
                try {
                    sticker.setAlbumId(((JSONObject) jsonArray.get(i)).getLong(JSON_AID_TEXT));
                } catch (JSONException ex){}
                // type must name a StickerType constant exactly, otherwise valueOf throws
                // IllegalArgumentException.
                sticker.setType(StickerType.valueOf(((JSONObject) jsonArray.get(i)).getString(JSON_TYPE_TEXT)));

                stickers.add(sticker);
            }
            // Stops here so the error branch is not evaluated after a success.
            return;
        }

        if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject jsonMainNode = new JSONObject(result);

            error = new HttpError();
            error.setMessage(jsonMainNode.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonMainNode.getInt(JSON_STATUS_TEXT));
        }
    }

    public ArrayList<Sticker> getStickers() {
        return stickers;
    }
}
