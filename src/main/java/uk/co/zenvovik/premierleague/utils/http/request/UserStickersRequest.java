/*
 * Downloads the user's sticker collection by GET, keyed by session token. On a success status it
 * builds one Sticker per entry of the reply's "stickers" array, with id, count, placed flag, left
 * and top position, optional album id and type. Error and server-error replies fill the inherited
 * error with message and status instead. The request reports itself as high priority.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class UserStickersRequest extends GetHttpRequest {

    private static final String HTTPAddressSuffix = "userStickers?token=";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STICKERS_TEXT = "stickers";
    private static final String JSON_SID_TEXT = "sid";
    private static final String JSON_COUNT_TEXT = "count";
    private static final String JSON_TYPE_TEXT = "type";
    private static final String JSON_PLACED_TEXT = "placed";
    private static final String JSON_LEFT_TEXT = "left";
    private static final String JSON_TOP_TEXT = "top";
    private static final String JSON_AID_TEXT = "aid";

    private ArrayList<Sticker> stickers;

    public UserStickersRequest(String token) {
        super("http://backend.example:8080/stickers-wc18/" + HTTPAddressSuffix + token);
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            // The list is created before parsing, so if an entry fails midway the list keeps the
            // stickers read so far and the exception propagates.
            stickers = new ArrayList<>();
            JSONObject object = new JSONObject(result);
            JSONArray arrayObject = object.getJSONArray(JSON_STICKERS_TEXT);
            // An empty "stickers" array yields an empty list rather than null.
            for (int i = 0; i < arrayObject.length(); i++) {
                Sticker sticker = new Sticker();
                sticker.setStickerId(((JSONObject) arrayObject.get(i)).getLong(JSON_SID_TEXT));
                sticker.setCount(((JSONObject) arrayObject.get(i)).getLong(JSON_COUNT_TEXT));
                sticker.setPlaced(((JSONObject) arrayObject.get(i)).getBoolean(JSON_PLACED_TEXT));
                sticker.setLeft(((JSONObject) arrayObject.get(i)).getLong(JSON_LEFT_TEXT));
                sticker.setTop(((JSONObject) arrayObject.get(i)).getLong(JSON_TOP_TEXT));
                // "aid" is the only optional field: when getLong throws for it, the album id keeps
                // Sticker's default and parsing goes on. Every other field must be present.
                try {
                    sticker.setAlbumId(((JSONObject) arrayObject.get(i)).getLong(JSON_AID_TEXT));
                } catch (JSONException exception) {
                    //album id not setted yet
                }
                // The "type" string goes straight to StickerType.valueOf, so it must match a name
                // that method accepts.
                sticker.setType(StickerType.valueOf(((JSONObject) arrayObject.get(i)).getString(JSON_TYPE_TEXT)));

                stickers.add(sticker);
            }
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject object = new JSONObject(result);
            error = new HttpError();
            error.setMessage(object.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(object.getInt(JSON_STATUS_TEXT));
        }
    }

    public ArrayList<Sticker> getStickers() {
        return stickers;
    }

}
