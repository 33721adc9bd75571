/*
 * Rejects an offer with a DELETE request to user/offers, naming the offer through the offer-id
 * query parameter. The token and offerId are appended without encoding, so both must already be
 * URL-safe. Only error responses are parsed, and they become an HttpError.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class RejectOfferRequest extends DeleteHttpRequest {

	private static final String HTTPAddressSuffix1 = "user/offers?token=";
	private static final String HTTPAddressSuffix2 = "&offer-id=";

	private static final String JSON_STATUS_TEXT = "status";
	private static final String JSON_MESSAGE_TEXT = "message";

	public RejectOfferRequest(String token, String offerId) {
		super("http://backend.example:8080/stickers/" + HTTPAddressSuffix1 + token
				+ HTTPAddressSuffix2 + offerId);
	}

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
