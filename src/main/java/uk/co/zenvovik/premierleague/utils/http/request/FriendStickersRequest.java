/*
 * Fetches, for a session token, the stickers that the friend with the given email has as
 * duplicates, and builds a StickerInfo for each entry of the reply's stickers array. Each sticker
 * needs an id, name, type and a pictureDetail with url and crop objects. The other picture and
 * album properties are optional and read one at a time. The result is exposed through getStickers,
 * while an error reply fills the inherited HttpError instead.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class FriendStickersRequest extends GetHttpRequest {

    private final static String HTTPAddressSuffix1 = "api/users/getFriendsDuplicates?token=";
    private final static String HTTPAddressSuffix2 = "&email=";


    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STICKERS_TEXT = "stickers";
    private static final String JSON_ID_TEXT = "id";
    private static final String JSON_NAME_TEXT = "name";
    private static final String JSON_ALBUM_TEXT = "album";
    private static final String JSON_PICTURE_DETAIL_TEXT = "pictureDetail";
    private static final String JSON_TYPE_TEXT = "type";
    private static final String JSON_URL_TEXT = "url";
    private static final String JSON_CROP_TEXT = "crop";
    private static final String JSON_X_COORDINATE_TEXT = "xCoordinate";
    private static final String JSON_Y_COORDINATE_TEXT = "yCoordinate";
    private static final String JSON_WIDTH_TEXT = "width";
    private static final String JSON_HEIGHT_TEXT = "height";
    private static final String JSON_CREDITS_TEXT = "credits";
    private static final String JSON_CREDITS_LOC_TEXT = "creditsLoc";
    private static final String JSON_BACKGROUND_TEXT = "background";
    private static final String JSON_FULL_WIDTH_TEXT = "fullWidth";
    private static final String JSON_FULL_HEIGHT_TEXT = "fullHeight";
    private static final String JSON_ID_IN_ALBUM_TEXT = "idInAlbum";

    /**
     * Replaced by a new empty list at the start of every parse, so after any parse, success or
     * not, getStickers returns a list and not null; before the first parse it returns null.
     */
    private ArrayList<StickerInfo> stickers;

    public FriendStickersRequest(String token, String email) {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix1 + token + HTTPAddressSuffix2 + URLEncode(email));
    }


    public ArrayList<StickerInfo> getStickers() {
        return stickers;
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        stickers = new ArrayList<>();
        if (getRequestFinishedListener().isSuccessStatus()) {
            JSONObject root = new JSONObject(result);
            JSONArray jsonArray = root.getJSONArray(JSON_STICKERS_TEXT);
            for (int index = 0; index < jsonArray.length(); index ++) {
                // Elements are cast to JSONObject, so a non-object entry throws ClassCastException
                // and ends parsing with the stickers added so far.
                JSONObject sticker = (JSONObject) jsonArray.get(index);
                StickerInfo stickerInfo = new StickerInfo();
                stickerInfo.setStickerId(sticker.getLong(JSON_ID_TEXT));
                stickerInfo.setName(sticker.getString(JSON_NAME_TEXT));
                // album is optional; without it the album id keeps the StickerInfo default.
                try {
                    stickerInfo.setAlbumId(sticker.getLong(JSON_ALBUM_TEXT));
                } catch (JSONException ex) {

                }
                // valueOf matches StickerType constant names exactly and case-sensitively, and
                // throws IllegalArgumentException for any other name.
                stickerInfo.setType(StickerType.valueOf(sticker.getString(JSON_TYPE_TEXT)));
                JSONObject pictureDetail = sticker.getJSONObject(JSON_PICTURE_DETAIL_TEXT);
                stickerInfo.setPictureURL(pictureDetail.getString(JSON_URL_TEXT));

                // The crop object itself is required and throws if absent, while each of its four
                // values is optional and stored as a string.
                JSONObject crop = pictureDetail.getJSONObject(JSON_CROP_TEXT);
                try {
                    stickerInfo.setPictureCropX(crop.getString(JSON_X_COORDINATE_TEXT));
                } catch (JSONException ex) {

                }
                try {
                    stickerInfo.setPictureCropY(crop.getString(JSON_Y_COORDINATE_TEXT));
                } catch (JSONException ex) {

                }
                try {
                    stickerInfo.setPictureCropWidth(crop.getString(JSON_WIDTH_TEXT));
                } catch (JSONException ex) {

                }
                try {
                    stickerInfo.setPictureCropHeight(crop.getString(JSON_HEIGHT_TEXT));
                } catch (JSONException ex) {

                }
                // The remaining picture properties are read from pictureDetail, not from crop, and
                // each may be absent on its own.
                try {
                    stickerInfo.setPictureCredits(pictureDetail.getString(JSON_CREDITS_TEXT));
                } catch (JSONException ex) {

                }
                try {
                    stickerInfo.setPictureCreditsLoc(pictureDetail.getString(JSON_CREDITS_LOC_TEXT));
                } catch (JSONException ex) {

                }

                try {
                    stickerInfo.setPictureBackground(pictureDetail.getString(JSON_BACKGROUND_TEXT));
                } catch (JSONException ex) {

                }

                try {
                    stickerInfo.setPictureFullWidth(pictureDetail.getString(JSON_FULL_WIDTH_TEXT));
                } catch (JSONException ex) {

                }

                try {
                    stickerInfo.setPictureFullHeight(pictureDetail.getString(JSON_FULL_HEIGHT_TEXT));
                } catch (JSONException ex) {

                }
                // idInAlbum is read from the sticker object itself, next to id and name, not from
                // pictureDetail.
                try {
                    stickerInfo.setIniInAlbum(sticker.getString(JSON_ID_IN_ALBUM_TEXT));
                } catch (JSONException ex) {

                }

                stickers.add(stickerInfo);
            }
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            // Error and server-error replies fill the HttpError from message and status; the list
            // keeps the empty value assigned at the top.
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
