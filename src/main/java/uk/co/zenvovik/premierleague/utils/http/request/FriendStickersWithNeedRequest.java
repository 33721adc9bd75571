/*
 * Queries the v2 duplicates endpoint, whose reply gives only sticker ids in a dupl array plus a
 * need array. Each duplicate id becomes a StickerInfo carrying just that id. The need array is
 * kept as raw JSON text, returned by getNeedStickers.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class FriendStickersWithNeedRequest extends GetHttpRequest {

    private final static String HTTPAddressSuffix1 = "api/users/v2/getFriendsDuplicates?token=";
    private final static String HTTPAddressSuffix2 = "&email=";


    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STICKERS_DUPLICATE_TEXT = "dupl";
    private static final String JSON_STICKERS_NEED_TEXT = "need";

    private ArrayList<StickerInfo> friendStickers;
    /**
     * Starts as empty JSON array text and is replaced only by a non-empty need array, so it is
     * never null.
     */
    private String needStickers = "[]";

    public FriendStickersWithNeedRequest(String token, String email) {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix1 + token + HTTPAddressSuffix2 + URLEncode(email));
    }


    public ArrayList<StickerInfo> getFriendStickers() {
        return friendStickers;
    }

    public String getNeedStickers() {
        return needStickers;
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        friendStickers = new ArrayList<>();
        if (getRequestFinishedListener().isSuccessStatus()) {
            JSONObject root = new JSONObject(result);
            JSONArray jsonArray = root.getJSONArray(JSON_STICKERS_DUPLICATE_TEXT);
            // Both arrays are fetched before the loop, so a reply missing need throws before any
            // duplicate id is added.
            JSONArray jsonArrayNeed = root.getJSONArray(JSON_STICKERS_NEED_TEXT);
            for (int index = 0; index < jsonArray.length(); index ++) {
                long stickerId = jsonArray.getLong(index);
                StickerInfo stickerInfo = new StickerInfo();
                stickerInfo.setStickerId(stickerId);
                friendStickers.add(stickerInfo);
            }
            // For example, a reply with need [3,7] sets the text to [3,7], while an empty need
            // array leaves the earlier value in place.
            if (jsonArrayNeed.length() > 0) {
                needStickers = jsonArrayNeed.toString();
            }
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject root = new JSONObject(result);
            error = new HttpError();
            error.setMessage(root.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(root.getInt(JSON_STATUS_TEXT));
        }
    }



    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }
}
