/*
 * Rejects a friend request from the given email on behalf of the token's user. It sends a POST
 * whose body is the empty JSON object "{}", with the email URL-encoded and the token appended as
 * given. Only error responses are parsed, and they become an HttpError.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class RejectFriendRequest extends PostHttpRequest {

	private static final String HTTPAddressSuffix1 = "user/friends/reject-request?token=";
	private static final String HTTPAddressSuffix2 = "&email=";

	private static final String JSON_STATUS_TEXT = "status";
	private static final String JSON_MESSAGE_TEXT = "message";

	public RejectFriendRequest(String token, String personMail) {
		super("http://backend.example:8080/stickers/" + HTTPAddressSuffix1 + token
				+ HTTPAddressSuffix2 + URLEncode(personMail));
	}

	/**
	 * Build any necessary data in here
	 */
	@Override
	public String buildRequestData() throws JSONException {
		// all parameters are passed in the URL
		return new JSONObject().toString();
	}

	/**
	 * A success response carries nothing to read, so callers only check whether error was set.
	 */
	@Override
	public void parseResultString(String resultString) throws JSONException {
		if (getRequestFinishedListener().isErrorStatus()
				|| getRequestFinishedListener().isServerErrorStatus()) {
			JSONObject jObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jObject.getInt(JSON_STATUS_TEXT));
		}
	}
}
