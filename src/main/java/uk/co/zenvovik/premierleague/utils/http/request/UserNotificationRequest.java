package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.UserNotification;
import uk.co.zenvovik.premierleague.model.UserNotificationType;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

/**
 * An http request - it can be used to get user notifications.
 * 
 */
public class UserNotificationRequest extends GetHttpRequest {

	/**
	 * user's notifications
	 */
	private ArrayList<UserNotification> notifications;

	/**
	 * Parts of the http request URL
	 */
	private final static String
			// first part of the http request
			HTTPAddressSuffix = "userNotifications?token=",
			
			/**
			 * Response from the server - json elements
			 */
			// status node
			JSON_STATUS_TEXT = "status",
			// message node
			JSON_MESSAGE_TEXT = "message",
			// notifications node
			JSON_NOTIFICATIONS_TEXT = "notifications",
			// id node
			JSON_ID_TEXT = "id",
			// type node
			JSON_TYPE_TEXT = "type";
	
	public UserNotificationRequest(String token) {
		super("http://api.example:8080/app/" + HTTPAddressSuffix + token);
	}

	/**
	 * Parse the response.
	 */
	@Override
	public void parseResultString(String resultString) throws JSONException {
		if (getRequestFinishedListener().isSuccessStatus()) {
			notifications = new ArrayList<UserNotification>();
			JSONObject jsonObject = new JSONObject(resultString);
			JSONArray jsonArray = jsonObject.getJSONArray(JSON_NOTIFICATIONS_TEXT);
			for (int i=0; i < jsonArray.length(); i++) {

				UserNotification notification = new UserNotification();
				notification.setType(UserNotificationType.valueOf(((JSONObject)jsonArray.get(i)).getString(JSON_TYPE_TEXT)));
				notification.setNotificationId(((JSONObject)jsonArray.get(i)).getString(JSON_ID_TEXT));
				notifications.add(notification);
			}
			return;
		}
		if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
			JSONObject jsonObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
		}
	}

	/**
	 * GET user notifications
	 * 
	 * @return user notifications
	 */
	public ArrayList<UserNotification> getNotifications() {
		return notifications;
	}
}
