/*
 * Searches users by query text with a GET request. The query is URL-encoded; the token is used as
 * given. A success body, a JSON array, becomes a list of Contact objects returned by getFriends.
 * An error body becomes an HttpError. The request reports itself as high priority.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class SearchFriendsRequest extends GetHttpRequest {

	private static final String HTTPAddressSuffix1 = "user/search-users?token=";
	private static final String HTTPAddressSuffix2 = "&query=";

	private static final String JSON_STATUS_TEXT = "status";
	private static final String JSON_MESSAGE_TEXT = "message";
	private static final String JSON_USERNAME_TEXT = "username";
	private static final String JSON_EMAIL_TEXT = "email";
	private static final String JSON_IMAGE_TEXT = "image";
	private static final String JSON_IMAGE_FULL_TEXT = "imageFull";
	
	/**
	 * Stays null unless a success response is parsed.
	 */
	private ArrayList<Contact> friends;

	public SearchFriendsRequest(String token, String emailPrefix) {
		super("http://backend.example:8080/stickers/" + HTTPAddressSuffix1 + token
				+ HTTPAddressSuffix2 + URLEncode(emailPrefix));
	}
	
	@Override
	public void parseResultString(String resultString) throws JSONException {
		if(getRequestFinishedListener().isSuccessStatus()) {
			friends = new ArrayList<Contact>();
			// Each element needs username, email and image, otherwise a JSONException ends
			// parsing. imageFull is optional, and a missing value is silently skipped.
			JSONArray friendsArrJSON = new JSONArray(resultString);
			for(int i=0; i<friendsArrJSON.length(); i++){
				Contact contact = new Contact();
				contact.setUsername(((JSONObject)friendsArrJSON.get(i)).getString(JSON_USERNAME_TEXT));
				contact.setEmail(((JSONObject)friendsArrJSON.get(i)).getString(JSON_EMAIL_TEXT));
				contact.setImage(((JSONObject)friendsArrJSON.get(i)).getString(JSON_IMAGE_TEXT));
				try {
					contact.setImageFull(((JSONObject)friendsArrJSON.get(i)).getString(JSON_IMAGE_FULL_TEXT));
				}catch(JSONException e) {
					
				}
				friends.add(contact);
			}
		}
		else if (getRequestFinishedListener().isErrorStatus() || 
				getRequestFinishedListener().isServerErrorStatus()) {
			JSONObject jObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jObject.getInt(JSON_STATUS_TEXT));
		}
	}

	public ArrayList<Contact> getFriends() {
		return friends;
	}
	
	@Override
	public boolean isHighPriorityRequest() {
		return true;
	}
}
