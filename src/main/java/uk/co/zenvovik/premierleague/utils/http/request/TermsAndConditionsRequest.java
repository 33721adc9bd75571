package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.LegalDataEntry;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

/**
 * An http request - it can be used to get terms and conditions data.
 * 
 */
public class TermsAndConditionsRequest extends GetHttpRequest {
	
	/**
	 * terms and conditions data
	 */
	private ArrayList<LegalDataEntry> legalData;

	/**
	 * Parts of the http request URL
	 */
	private final static String
			// first part of the http request
			HTTPAddressSuffix1 = "legal?id=",
			
			/*
			 * Response from the server - json elements
			 */
			// status node
			JSON_STATUS_TEXT = "status",
			// message node
			JSON_MESSAGE_TEXT = "message",
			// legal data node
			JSON_TIC_LEGAL_DATA = "legalData",
			// key node
			JSON_TIC_KEY = "key",
			// value node
			JSON_TIC_VALUE = "value";
	
	public TermsAndConditionsRequest(String id) {
		super("http://api.example:8080/app/" + HTTPAddressSuffix1 + id);
	}

	/**
	 * GET terms and conditions data
	 * 
	 * @return ArrayList containing legal data (terms and conditions)
	 */
	public ArrayList<LegalDataEntry> getLegalData() {
		return legalData;
	}

	/**
	 * Parse the response.
	 */
	@Override
	public void parseResultString(String resultString) throws JSONException {
		if (getRequestFinishedListener().isSuccessStatus()) {
			JSONObject jsonObject = new JSONObject(resultString);
			JSONArray jsonArray = jsonObject.getJSONArray(JSON_TIC_LEGAL_DATA);
			legalData = new ArrayList<LegalDataEntry>();
			for (int i=0; i < jsonArray.length(); i++) {

				// for each row in the JSONArray, create an instance of LegalDataEntry
				LegalDataEntry dataEntry = new LegalDataEntry();
				dataEntry.setKey(((JSONObject)jsonArray.get(i)).getString(JSON_TIC_KEY));
				dataEntry.setValue(((JSONObject)jsonArray.get(i)).getString(JSON_TIC_VALUE));
				
				// add the new LegalDataEntry to the legalData ArrayList
				legalData.add(dataEntry);
			}
		}
		if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
			JSONObject jsonObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
		}
	}
	
	/**
	 * This request has a high priority.
	 */
	@Override
	public boolean isHighPriorityRequest() {
		return true;
	}
}
