/*
 * POSTs a JSON body of the form {"token": ..., "list": [ids]}. The success body is not read. Error
 * bodies become an HttpError, and the request reports itself as high priority.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class SendInvitationsRequest extends PostHttpRequest {

	private static final String HTTPAddressSuffix1 = "fbInteration/makeFriendRequests";
	
	private static final String JSON_STATUS_TEXT = "status";
	private static final String JSON_MESSAGE_TEXT = "message";
	private static final String JSON_TOKEN_TEXT = "token";
	private static final String JSON_FB_ID_LIST_TEXT = "list";

	private final String mToken;
	/**
	 * Holds the ids passed to the constructor, despite its name. Only the reference is stored, so
	 * changes the caller makes to that list before sending are included in the body.
	 */
	private final ArrayList<String> mEmailList;

	public SendInvitationsRequest(String token, ArrayList<String> ids) {
		super("http://backend.example:8080/stickers/" + HTTPAddressSuffix1);
		this.mToken = token;
		this.mEmailList = ids;
	}

	@Override
	public String buildRequestData() throws JSONException {
		JSONObject jObject = new JSONObject();

		jObject.put(JSON_TOKEN_TEXT, mToken);
		jObject.put(JSON_FB_ID_LIST_TEXT, createJsonArray(mEmailList));
		return jObject.toString();
	}

	private JSONArray createJsonArray(ArrayList<String> ids) throws JSONException {
		JSONArray array = new JSONArray();
		// A null list becomes an empty array, so the body still contains "list": [].
		if(ids == null){
			return array;
		}
		for (String id : ids) {
			array.put(id);
		}
		return array;
	}

	@Override
	public void parseResultString(String resultString) throws JSONException {
		// Success needs no parsing; only the error branch reads the body.
		if(getRequestFinishedListener().isSuccessStatus()) {

		}
		else if (getRequestFinishedListener().isErrorStatus() || 
				getRequestFinishedListener().isServerErrorStatus()) {
			JSONObject jObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jObject.getInt(JSON_STATUS_TEXT));
		}
	}
	@Override
	public boolean isHighPriorityRequest() {
		return true;
	}

}
