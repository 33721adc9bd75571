/*
 * Fetches the state of all coaches in the sticker-burning game by GET, optionally narrowed by a
 * sticker id. On a success status it parses the reply's "data" array into BGCoachItem objects,
 * exposed through getCoachList. Each coach gets sticker and album ids, the number still needed and
 * already burned, a version, burned and available sticker ids and a ready-for-burn flag. Error and
 * server-error replies fill the inherited error with message and status instead.
 */
package uk.co.zenvovik.premierleague.utils.http.request.burngame;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.BGCoachItem;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.GetHttpRequest;

public class GetAllCoachRequest extends GetHttpRequest {

    private static final String HTTPAddressSuffix = "games/burn/getAllCoach?token=";
    /**
     * Appended only when a sticker id is given.
     */
    private static final String HTTPAddressSuffix2 = "&sid=";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_COACH_LIST_TEXT = "data";
    private static final String JSON_SID_TEXT = "sid";
    private static final String JSON_AID_TEXT = "alb";
    private static final String JSON_NEED_TO_BURN_TEXT = "n";
    private static final String JSON_BURNED_TEXT = "b";
    private static final String JSON_VERSION_TEXT = "v";
    private static final String JSON_BURNED_STICKERS_TEXT = "burned";
    private static final String JSON_AVAILABLE_STICKERS_TEXT = "ava";
    private static final String JSON_READY_FOR_BURN_TEXT = "readyForBurn";

    /**
     * Null until a success reply has been parsed.
     */
    private ArrayList<BGCoachItem> coachList;

    public ArrayList<BGCoachItem> getCoachList() {
        return coachList;
    }

    public GetAllCoachRequest(String token, String sid) {
        // For token "abc" and sid "7" the query ends "getAllCoach?token=abc&sid=7"; with a null
        // sid it ends "getAllCoach?token=abc". Both values are inserted as given.
        super("http://backend.example:8080/stickers-wc18/" + HTTPAddressSuffix + token + (sid != null ? HTTPAddressSuffix2 + sid : ""));
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            coachList = new ArrayList<>();
            try {
                JSONObject object = new JSONObject(result);
                JSONArray arrayObject = object.getJSONArray(JSON_COACH_LIST_TEXT);
                // An empty "data" array gives an empty list; a missing one throws, and the catch
                // below wraps it.
                for (int i = 0; i < arrayObject.length(); i++) {
                    BGCoachItem coach = new BGCoachItem();
                    coach.setStickerId(arrayObject.getJSONObject(i).getLong(JSON_SID_TEXT));
                    coach.setAlbumId(arrayObject.getJSONObject(i).getLong(JSON_AID_TEXT));
                    coach.setNeedToBurn(arrayObject.getJSONObject(i).getInt(JSON_NEED_TO_BURN_TEXT));
                    // Read from "b", the number of stickers already burned for this coach.
                    coach.setNumberOfBurned(arrayObject.getJSONObject(i).getInt(JSON_BURNED_TEXT));
                    coach.setVersion(arrayObject.getJSONObject(i).getInt(JSON_VERSION_TEXT));
                    JSONArray burnedArrayObject = arrayObject.getJSONObject(i).getJSONArray(JSON_BURNED_STICKERS_TEXT);
                    // Only sticker ids are filled in; each Sticker is appended to the coach's own
                    // list returned by its getter.
                    for (int j = 0; j < burnedArrayObject.length(); j++) {
                        Sticker sticker = new Sticker();
                        sticker.setStickerId(burnedArrayObject.getLong(j));
                        coach.getBurnedStickers().add(sticker);
                    }
                    JSONArray avaArrayObject = arrayObject.getJSONObject(i).getJSONArray(JSON_AVAILABLE_STICKERS_TEXT);
                    for (int j = 0; j < avaArrayObject.length(); j++) {
                        Sticker sticker = new Sticker();
                        sticker.setStickerId(avaArrayObject.getLong(j));
                        coach.getAvailableStickers().add(sticker);
                    }
                    coach.setReadyForBurn(arrayObject.getJSONObject(i).getBoolean(JSON_READY_FOR_BURN_TEXT));
                    coachList.add(coach);
                }
            } catch (Exception e) {
                // Every failure, including a wrong value type or a malformed item, becomes a
                // JSONException with the original exception's text, and coachList keeps the
                // coaches read before it.
                throw new JSONException(e.toString());
            }
        }

        // Checked separately from the success branch, so it fills error only for error or
        // server-error statuses.
        if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject object = new JSONObject(result);
            error = new HttpError();
            error.setMessage(object.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(object.getInt(JSON_STATUS_TEXT));
        }
    }


}
