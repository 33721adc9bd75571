/*
 * Fetches the list of wheel-game field assets with a GET and turns a successful JSON array body
 * into LWAsset objects, or an error body into an HttpError. The status reported by
 * getRequestFinishedListener decides which branch parseResultString takes. Callers should read
 * getAssets, or the inherited error, only after parsing has run.
 */
package uk.co.zenvovik.premierleague.utils.http.request.lwgame;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.LWAsset;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;
import uk.co.zenvovik.premierleague.utils.http.request.GetHttpRequest;

public class GetLwAssetsRequest extends GetHttpRequest {

    private static final String HTTPAddressSuffix = "games/wheelFirst/retriveFields";

    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_URL_TEXT = "url";
    private static final String JSON_ID_TEXT = "id";
    private static final String JSON_CREDITS_TEXT = "credits";
    private static final String JSON_NEW_STICKERS_TEXT = "newStickers";
    private static final String JSON_MULTI_STICKERS_TEXT = "mult4Stck";
    private static final String JSON_MULTI_CREDITS_TEXT = "mult4Crdt";
    private static final String JSON_PROB_TEXT = "prob";
    private static final String JSON_FT_TEXT = "ft";

    /**
     * Replaced with a new empty list at the start of every parse, so it is null before
     * parseResultString runs and stays empty after any non-success response.
     */
    private ArrayList<LWAsset> mAssets;

    public GetLwAssetsRequest() {
        super("http://api.example:8080/app/" + HTTPAddressSuffix);
    }

    @Override
    public void parseResultString(String result) throws JSONException {

        mAssets = new ArrayList<>();

        // Only the success branch reads assets; any other status leaves mAssets as the fresh empty
        // list.
        if (getRequestFinishedListener().isSuccessStatus()) {

            try {
                // The body must be a top-level array of objects, because each element is cast to
                // JSONObject and a non-object element throws inside the try.
                JSONArray jsonObject = new JSONArray(result);

                for (int i = 0 ; i < jsonObject.length() ; i++) {
                    // add runs only after all eight setters succeed. If element 2 (zero-based)
                    // lacks credits, getInt throws there and elements 0 and 1 remain in the list.
                    LWAsset asset = new LWAsset();
                    asset.setAssetId(((JSONObject) jsonObject.get(i)).getInt(JSON_ID_TEXT));
                    asset.setImageUrl(((JSONObject)jsonObject.get(i)).getString(JSON_URL_TEXT));
                    asset.setCredits(((JSONObject)jsonObject.get(i)).getInt(JSON_CREDITS_TEXT));
                    asset.setNewStickers(((JSONObject)jsonObject.get(i)).getInt(JSON_NEW_STICKERS_TEXT));
                    asset.setMult4Stck(((JSONObject)jsonObject.get(i)).getInt(JSON_MULTI_STICKERS_TEXT));
                    asset.setMult4Crdt(((JSONObject)jsonObject.get(i)).getInt(JSON_MULTI_CREDITS_TEXT));
                    asset.setProb(((JSONObject)jsonObject.get(i)).getInt(JSON_PROB_TEXT));
                    asset.setFt(((JSONObject)jsonObject.get(i)).getString(JSON_FT_TEXT));
                    mAssets.add(asset);
                }

            }catch (Exception e) {
                // a malformed response keeps the assets parsed so far
            }

        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            // Error bodies must be a JSON object holding message and status. Unlike the success
            // branch, a parse failure here propagates as JSONException to the caller of
            // parseResultString.
            JSONObject jsonObject = new JSONObject(result);
            error = new HttpError();
            error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
        }
    }

    public ArrayList<LWAsset> getAssets() {
        return mAssets;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }
}
