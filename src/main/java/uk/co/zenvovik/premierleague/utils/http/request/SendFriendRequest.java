/*
 * Sends a friend request to an email address with a PUT request that carries the token and the
 * encoded email in the URL. A success body's receiver field is stored and returned by
 * getReceiverMail. Error bodies become an HttpError.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class SendFriendRequest extends PutHttpRequest {

	private static final String HTTPAddressSuffix1 = "user/friends/send-request?token=";
	private static final String HTTPAddressSuffix2 = "&email=";

	private static final String JSON_STATUS_TEXT = "status";
	private static final String JSON_MESSAGE_TEXT = "message";
	private static final String JSON_RECEIVER_TEXT = "receiver";

	/**
	 * Starts as an empty string, so getReceiverMail returns "" rather than null until a success
	 * response is parsed.
	 */
	String receiverMail = "";

	public SendFriendRequest(String token, String personMail) {
		super("http://backend.example:8080/stickers/" + HTTPAddressSuffix1 + token
				+ HTTPAddressSuffix2 + URLEncode(personMail));
	}

	@Override
	public void parseResultString(String resultString) throws JSONException {
		if (getRequestFinishedListener().isSuccessStatus()) {
			JSONObject jObject = new JSONObject(resultString);
			// The success body must contain receiver, or a JSONException is thrown.
			receiverMail = jObject.getString(JSON_RECEIVER_TEXT);
		} else if (getRequestFinishedListener().isErrorStatus()
				|| getRequestFinishedListener().isServerErrorStatus()) {
			JSONObject jObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jObject.getInt(JSON_STATUS_TEXT));
		}
	}

	public String getReceiverMail() {
		return receiverMail;
	}
}
