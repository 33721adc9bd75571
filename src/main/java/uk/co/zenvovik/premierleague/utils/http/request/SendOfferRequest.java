package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

/**
 * An http request - it can be used to send offer.
 * 
 */
public class SendOfferRequest extends PutHttpRequest {

	/**
	 * Parts of the http request URL
	 */
	private final static String
			// first part of the http request
			HTTPAddressSuffix1 = "user/offers?token=",
			// second part of the http request
			HTTPAddressSuffix2 = "&email=",
			// third part of the http request
			HTTPAddressSuffix3 = "&senderStickers=",
			// fourth part of the http request
			HTTPAddressSuffix4 = "&receiverStickers=",
			
			/**
			 * JSON response text nodes
			 */
			// status node
			JSON_STATUS_TEXT = "status",
			// message node
			JSON_MESSAGE_TEXT = "message";
	
	public SendOfferRequest(String token, String email, List<Sticker> listA, List<Sticker> listB) {
		
		// init the request part
		super("http://api.example:8080/app/" + HTTPAddressSuffix1 + token
				+ HTTPAddressSuffix2 + URLEncode(email));
		
		// add list A
		String dataListA = "[";
		boolean first = true;
		for (Sticker sticker: listA) {
			if (first) {
				first = false;
			} else {
				dataListA += ",";
			}
			dataListA += "{";
			dataListA += "\"sid\":" + sticker.getStickerId();
			dataListA += ",";
			dataListA += "\"count\":" + 1;
			dataListA += "}";
		}
		dataListA += "]";
		// add a list A to the URL
		addDataToRequestURL(HTTPAddressSuffix3 + URLEncode(dataListA));
		
		// add list B
		String dataListB = "[";
		first = true;
		for (Sticker sticker: listB) {
			if (first) {
				first = false;
			} else {
				dataListB += ",";
			}
			dataListB += "{";
			dataListB += "\"sid\":" + sticker.getStickerId();
			dataListB += ",";
			dataListB += "\"count\":" + 1;
			dataListB += "}";
		}
		dataListB += "]";
		// add a list B to the URL
		addDataToRequestURL(HTTPAddressSuffix4 + URLEncode(dataListB));
	}

	/**
	 * Parse the response.
	 */
	@Override
	public void parseResultString(String resultString) throws JSONException {
		if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
			JSONObject jsonObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
		}
	}
}
