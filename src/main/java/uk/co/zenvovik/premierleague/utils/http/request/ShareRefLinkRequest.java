package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

/**
 * An http request - it can be used to get share-referral-link.
 * 
 */
public class ShareRefLinkRequest extends GetHttpRequest {
	
	/**
	 * Id of the resource the referral link will be created for
	 */
	private final String mResourceId;
	/**
	 * Type of the resource the referral link will be created for
	 */
	private final String mResourceType;
	/**
	 * Full share-referral-link
	 */
	private String mRefLink;

	/**
	 * Parts of the http request URL
	 */
	private final static String
			// first part of the http request
			HTTPAddressSuffix1 = "createRefLink?token=",
			// second part of the http request
			HTTPAddressSuffix2 = "&id=",
			// third part of the http request
			HTTPAddressSuffix3 = "&type=",
			
			/**
			 * JSON response text nodes
			 */
			// status node
			JSON_STATUS_TEXT = "status",
			// message node
			JSON_MESSAGE_TEXT = "message",
			// referral link
			JSON_REF_LINK_TEXT = "refLink";
	
	public ShareRefLinkRequest(String token, String resourceId, String resourceType) {
		super("http://api.example:8080/app/" + HTTPAddressSuffix1 + token + HTTPAddressSuffix2 +
				resourceId + HTTPAddressSuffix3 + resourceType);
		
		mResourceId = resourceId;
		mResourceType = resourceType;
	}
	
	/**
	 * get share-referral-link
	 * 
	 * @return share-referral-link
	 */
	public String getRefLink() {
		return mRefLink;
	}

	/**
	 * get resource id the referral link is created for
	 * 
	 * @return resource id
	 */
	public String getResourceId() {
		return mResourceId;
	}

	/**
	 * get resource type the referral link is created for
	 * 
	 * @return resource type
	 */
	public String getResourceType() {
		return mResourceType;
	}

	/**
	 * Parse the response.
	 */
	@Override
	public void parseResultString(String resultString) throws JSONException {
		if (getRequestFinishedListener().isSuccessStatus()) {
			JSONObject jsonObject = new JSONObject(resultString);
			mRefLink = jsonObject.getString(JSON_REF_LINK_TEXT);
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
