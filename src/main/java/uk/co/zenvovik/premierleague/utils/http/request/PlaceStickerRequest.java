/*
 * Places one sticker at a given top and left position for the user named by the token, using a GET
 * request whose parameters are all in the query string. When a response arrives, parseResultString
 * either turns a success body into a list of Sticker objects for getStickers, or turns an error
 * body into an HttpError kept in the inherited error field. getStickers returns null until a
 * success response has been parsed.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class PlaceStickerRequest extends GetHttpRequest {

	/**
	 * These suffixes are joined in the constructor in the order token, sid, top, left. For
	 * example, token "abc", id 7, top 10 and left 20 give
	 * "user/place-sticker?token=abc&sid=7&top=10&left=20" after the base address.
	 */
	private static final String HTTPAddressSuffix1 = "user/place-sticker?token=";
	private static final String HTTPAddressSuffix2 = "&sid=";
	private static final String HTTPAddressSuffix3 = "&top=";
	private static final String HTTPAddressSuffix4 = "&left=";

	private static final String JSON_STATUS_TEXT = "status";
	private static final String JSON_MESSAGE_TEXT = "message";
	private static final String JSON_SID_TEXT = "sid";
	private static final String JSON_COUNT_TEXT = "count";
	private static final String JSON_PLACED_TEXT = "placed";
	private static final String JSON_LEFT_TEXT = "left";
	private static final String JSON_TOP_TEXT = "top";
	private static final String JSON_AID_TEXT = "aid";
	private static final String JSON_TYPE_TEXT = "type";
	
	/**
	 * Stays null unless a success response is parsed, and is replaced with a new list on each
	 * success.
	 */
	private ArrayList<Sticker> stickers;

	public PlaceStickerRequest(String token, long stickerId, long top,
			long left) {

		super("http://backend.example:8080/stickers/" + HTTPAddressSuffix1 + token
				+ HTTPAddressSuffix2 + stickerId + HTTPAddressSuffix3
				+ top + HTTPAddressSuffix4
				+ left);
	}

	@Override
	public void parseResultString(String resultString) throws JSONException {
		if(getRequestFinishedListener().isSuccessStatus()) {
			stickers = new ArrayList<Sticker>();
			// A success body must be a JSON array of objects. Each element needs sid, count,
			// placed, left, top and type; if any is missing, getLong, getBoolean or getString
			// throws JSONException and parsing stops partway.
			JSONArray stickersJSON = new JSONArray(resultString);
			
			for(int i=0; i<stickersJSON.length(); i++){
				Sticker sticker = new Sticker();
				sticker.setStickerId(((JSONObject)stickersJSON.get(i)).getLong(JSON_SID_TEXT));
				sticker.setCount(((JSONObject)stickersJSON.get(i)).getLong(JSON_COUNT_TEXT));
				sticker.setPlaced(((JSONObject)stickersJSON.get(i)).getBoolean(JSON_PLACED_TEXT));
				sticker.setLeft(((JSONObject)stickersJSON.get(i)).getLong(JSON_LEFT_TEXT));
				sticker.setTop(((JSONObject)stickersJSON.get(i)).getLong(JSON_TOP_TEXT));
				
				// The aid field is optional. When it is absent or not numeric, the exception is
				// swallowed and the album id keeps whatever value Sticker starts with.
				try {
					sticker.setAlbumId(((JSONObject)stickersJSON.get(i)).getLong(JSON_AID_TEXT));
				} catch(JSONException e) { }
				
				// valueOf throws IllegalArgumentException unless the type text exactly matches a
				// StickerType constant name.
				sticker.setType(StickerType.valueOf(((JSONObject)stickersJSON.get(i)).getString(JSON_TYPE_TEXT)));
				
				stickers.add(sticker);
			}
		}
		else if (getRequestFinishedListener().isErrorStatus() || 
				getRequestFinishedListener().isServerErrorStatus()) {
			// Error and server-error bodies are single JSON objects holding message and status.
			// Any other status leaves both stickers and error untouched.
			JSONObject jObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jObject.getInt(JSON_STATUS_TEXT));
		}
	}
	
	public ArrayList<Sticker> getStickers() {
		return stickers;
	}

}
