/*
 * Fetches or buys a sticker bag by POSTing an empty JSON body, with the token in the query; the
 * constructor picks the endpoint. On success the body is a JSON array whose elements each wrap a
 * "sticker" object plus a "newSticker" flag, and each element becomes one StickerInfo. Core fields
 * are required and abort the parse with an exception if absent, while picture, crop, credit and
 * statistics fields are optional and read one at a time. Error statuses fill the inherited error
 * field from the body's message and status.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class GetBagRequest extends PostHttpRequest {

    /**
     * Both endpoints share one parser: suffix 1 gets a bag and suffix 2 buys one, and each takes
     * the raw token after "token=".
     */
    private static final String HTTPAddressSuffix1 = "user/get-bag?token=";
    private static final String HTTPAddressSuffix2 = "user/buy-bag?token=";

    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";

    private static final String JSON_STICKERS_TEXT = "sticker";
    private static final String JSON_VERSION_TEXT = "version";
    private static final String JSON_ID_TEXT = "id";
    private static final String JSON_NAME_TEXT = "name";
    private static final String JSON_BIRTH_TEXT = "birth";
    private static final String JSON_DESC_TEXT = "desc";
    private static final String JSON_PICTURE_TEXT = "picture";
    private static final String JSON_PICTURE_FULL_TEXT = "pictureFull";
    private static final String JSON_PICTURE_LOW_RES_TEXT = "pictureLowRes";
    private static final String JSON_ALBUM_TEXT = "album";
    private static final String JSON_TYPE_TEXT = "type";
    private static final String JSON_PICTURE_DETAIL_TEXT = "pictureDetail";
    private static final String JSON_CREDITS_TEXT = "credits";
    private static final String JSON_LEFT_TEXT = "left";
    private static final String JSON_TOP_TEXT = "top";
    private static final String JSON_NUMBER_TEXT = "number";
    private static final String JSON_ID_IN_ALBUM_TEXT = "idInAlbum";
    private static final String JSON_NEW_STICKER_TEXT = "newSticker";
    private static final String JSON_CAPACITY_TEXT = "capacity";
    private static final String JSON_COUNTRY_TEXT = "country";
    private static final String JSON_LOCATION_TEXT = "location";
    private static final String JSON_CUPS_CUP_TEXT = "cupsCup";
    private static final String JSON_CUP_UEFA_TEXT = "cupUefa";
    private static final String JSON_CHAMPIONS_LEAGUES_TEXT = "championsLeague";
    private static final String JSON_MAIN_LEAGUE_TEXT = "mainLeague";
    private static final String JSON_LEAGUES_TEXT = "leagues";
    private static final String JSON_CUP_1_TEXT = "cup1";
    private static final String JSON_CUP_0_TEXT = "cup0";
    private static final String JSON_APPEARANCES_TEXT = "appearances";
    private static final String JSON_GOALS_TEXT = "goals";
    private static final String JSON_RED_CARTS_TEXT = "redCards";
    private static final String JSON_YELLOW_CARDS_TEXT = "yellowCards";
    private static final String JSON_TEAMS_TEXT = "teams";
    private static final String JSON_SEASONS_TEXT = "seasons";
    private static final String JSON_AUDIO_TEXT = "audio";
    private static final String JSON_URL_TEXT = "url";
    private static final String JSON_CROP_TEXT = "crop";
    private static final String JSON_X_COORDINATE_TEXT = "xCoordinate";
    private static final String JSON_Y_COORDINATE_TEXT = "yCoordinate";
    private static final String JSON_WIDTH_TEXT = "width";
    private static final String JSON_HEIGHT_TEXT = "height";
    private static final String JSON_BACKGROUND_TEXT = "background";
    private static final String JSON_CREDITS_LOC_TEXT = "creditsLoc";
    private static final String JSON_FULL_WIDTH_TEXT = "fullWidth";
    private static final String JSON_FULL_HEIGHT_TEXT = "fullHeight";

    private ArrayList<StickerInfo> stickers;

    /**
     * isBuy true selects buy-bag and false selects get-bag; for example, token "abc" with isBuy
     * false gives an address ending in "user/get-bag?token=abc".
     */
    public GetBagRequest(final String accessToken, boolean isBuy) {
        super("http://backend.example:8080/app/" + (isBuy ? HTTPAddressSuffix2 : HTTPAddressSuffix1) + accessToken);
    }

    /**
     * The POST body is always "{}" because the token travels in the query string.
     */
    @Override
    public String buildRequestData() throws JSONException {
        JSONObject res = new JSONObject();
        return res.toString();
    }

    /**
     * Null before any parse; after a parse, it holds a list for every status, which is empty when
     * the status was not success.
     */
    public ArrayList<StickerInfo> getStickers() {
        return stickers;
    }

    @Override
    public void parseResultString(final String result) throws JSONException {
        // The list is recreated before the status check, so an error response leaves getStickers
        // returning an empty list rather than stickers from an earlier parse.
        stickers = new ArrayList<StickerInfo>();
        if (getRequestFinishedListener().isSuccessStatus()) {
            JSONArray stickersJSONArray;
            JSONObject stickerJSONObject;
            JSONObject stickerJsonObject;
            JSONObject pictureDetailJSONObject;
            JSONObject cropJsonObject;

            // Unlike the other requests here, the success body is a top-level array, not an
            // object.
            stickersJSONArray = new JSONArray(result);
            for (int i = 0; i < stickersJSONArray.length(); i++) {
                // stickerJSONObject is the outer wrapper element and stickerJsonObject is the
                // nested "sticker" object; only newSticker is read from the wrapper, and every
                // other field comes from the nested object.
                stickerJSONObject = (JSONObject) stickersJSONArray.get(i);
                stickerJsonObject = stickerJSONObject.getJSONObject(JSON_STICKERS_TEXT);

                StickerInfo stickerInfo = new StickerInfo();
                // These reads have no try, so a missing version, id, name, birth or desc throws
                // JSONException and stops the loop; stickers then keeps only the entries added
                // before the bad element.
                stickerInfo.setVersion(stickerJsonObject.getDouble(JSON_VERSION_TEXT));
                stickerInfo.setStickerId(stickerJsonObject.getLong(JSON_ID_TEXT));
                stickerInfo.setName(stickerJsonObject.getString(JSON_NAME_TEXT));
                stickerInfo.setBirth(stickerJsonObject.getLong(JSON_BIRTH_TEXT));
                stickerInfo.setDescription(stickerJsonObject.getString(JSON_DESC_TEXT));

                // The three picture variants are optional; a missing key leaves that property
                // unset.
                try {
                    stickerInfo.setPicture(stickerJsonObject.getString(JSON_PICTURE_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setPictureFull(stickerJsonObject.getString(JSON_PICTURE_FULL_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setPictureLowRes(stickerJsonObject.getString(JSON_PICTURE_LOW_RES_TEXT));
                } catch (JSONException e) {
                }

                stickerInfo.setAlbumId(stickerJsonObject.getLong(JSON_ALBUM_TEXT));
                // valueOf needs the "type" string to match a StickerType constant name exactly,
                // case included; an unknown value throws IllegalArgumentException, which is not a
                // JSONException and leaves the method as it is.
                stickerInfo.setType(StickerType.valueOf(stickerJsonObject.getString(JSON_TYPE_TEXT)));
                // pictureDetail, its url and its crop object are required; only the individual
                // values inside crop and the credit, background and full-size keys are optional.
                pictureDetailJSONObject = stickerJsonObject.getJSONObject(JSON_PICTURE_DETAIL_TEXT);
                stickerInfo.setPictureURL(pictureDetailJSONObject.getString(JSON_URL_TEXT));
                cropJsonObject = pictureDetailJSONObject.getJSONObject(JSON_CROP_TEXT);
                try {
                    // Crop position and size are stored as strings, not numbers.
                    stickerInfo.setPictureCropX(cropJsonObject.getString(JSON_X_COORDINATE_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setPictureCropY(cropJsonObject.getString(JSON_Y_COORDINATE_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setPictureCropWidth(cropJsonObject.getString(JSON_WIDTH_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setPictureCropHeight(cropJsonObject.getString(JSON_HEIGHT_TEXT));
                } catch (JSONException e) {
                }
                try {
                    // Credits, credit location, background and full dimensions are read from
                    // pictureDetail, not from crop.
                    stickerInfo.setPictureCredits(pictureDetailJSONObject.getString(JSON_CREDITS_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setPictureCreditsLoc(pictureDetailJSONObject.getString(JSON_CREDITS_LOC_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setPictureBackground(pictureDetailJSONObject.getString(JSON_BACKGROUND_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setPictureFullWidth(pictureDetailJSONObject.getString(JSON_FULL_WIDTH_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setPictureFullHeight(pictureDetailJSONObject.getString(JSON_FULL_HEIGHT_TEXT));
                } catch (JSONException e) {
                }
                try {

                    // The idInAlbum value is stored as a string through setIniInAlbum.
                    stickerInfo.setIniInAlbum(stickerJsonObject.getString(JSON_ID_IN_ALBUM_TEXT));
                } catch (JSONException e) {
                }
                // left and top are required in the same way as the core fields, so a missing one
                // aborts the parse.
                stickerInfo.setLeft(stickerJsonObject.getInt(JSON_LEFT_TEXT));
                stickerInfo.setTop(stickerJsonObject.getInt(JSON_TOP_TEXT));
                try {
                    // The number and the statistics that follow are optional integers; each one
                    // that is absent leaves only its own property unset.
                    stickerInfo.setNumber(stickerJsonObject.getInt(JSON_NUMBER_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setAppearance(stickerJsonObject.getInt(JSON_APPEARANCES_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setGoals(stickerJsonObject.getInt(JSON_GOALS_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setYellowCards(stickerJsonObject.getInt(JSON_YELLOW_CARDS_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setRedCards(stickerJsonObject.getInt(JSON_RED_CARTS_TEXT));
                } catch (JSONException e) {
                }

                // Country, location, capacity and audio are optional as well, and apply only to
                // stickers that carry them.
                try {
                    stickerInfo.setCountry(stickerJsonObject.getString(JSON_COUNTRY_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setTeams(stickerJsonObject.getInt(JSON_TEAMS_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setSeasons(stickerJsonObject.getInt(JSON_SEASONS_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setChampionsLeague(stickerJsonObject.getInt(JSON_CHAMPIONS_LEAGUES_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setCupUefa(stickerJsonObject.getInt(JSON_CUP_UEFA_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setCupsCup(stickerJsonObject.getInt(JSON_CUPS_CUP_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setMainLeague(stickerJsonObject.getInt(JSON_MAIN_LEAGUE_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setLeagues(stickerJsonObject.getInt(JSON_LEAGUES_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setCup0(stickerJsonObject.getInt(JSON_CUP_0_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setCup1(stickerJsonObject.getInt(JSON_CUP_1_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setLocation(stickerJsonObject.getString(JSON_LOCATION_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setCapacity(stickerJsonObject.getInt(JSON_CAPACITY_TEXT));
                } catch (JSONException e) {
                }
                try {
                    stickerInfo.setAudio(stickerJsonObject.getString(JSON_AUDIO_TEXT));
                } catch (JSONException e) {
                }

                try {
                    // The new-sticker flag comes from the outer wrapper, beside "sticker" rather
                    // than inside it.
                    stickerInfo.setNewPicture(stickerJSONObject.getBoolean(JSON_NEW_STICKER_TEXT));
                } catch (JSONException e) {
                }

                // Reached only when every required key in this element was present.
                stickers.add(stickerInfo);
            }
        } else if (getRequestFinishedListener().isErrorStatus()
                || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject response = new JSONObject(result);

            error = new HttpError();
            error.setMessage(response.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(response.getInt(JSON_STATUS_TEXT));
        }
    }

    @Override
    public boolean shouldExecuteImmediately() {
        return true;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }


}
