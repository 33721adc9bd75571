package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

/**
 * An http request - it can be used to get user name and email by the user's token.
 * 
 */
public class UserBasicInfoRequest extends GetHttpRequest {
	
	/**
	 * Parts of the http request URL
	 */
	private final static String
			// first part of the http request
			HTTPAddressSuffix = "userBasicInfo?token=",
			
			/**
			 * Response from the server - json elements
			 */
			// status node
			JSON_STATUS_TEXT = "status",
			// message node
			JSON_MESSAGE_TEXT = "message",
			// username node
			JSON_USERNAME_TEXT = "username",
			// email node
			JSON_EMAIL_TEXT = "email",
			// token node
			JSON_TOKEN_TEXT = "token",
			// credits silver node
			JSON_CREDITS_SILVER_TEXT = "creditsSilver",
			// credits gold node
			JSON_CREDITS_GOLD_TEXT = "creditsGold",
			// user's picture node
			JSON_IMAGE_TEXT = "image",
			// time left node
			JSON_TIME_LEFT_TEXT = "timeLeft",
			// every n min node
			JSON_EVERY_N_MIN_TEXT = "everyNMin",
			// next bag node
			JSON_NEXT_BAG_TEXT = "nextBag",
			// version node
			JSON_VERSION_TEXT = "version",
			// versions node - contains different versions nodes
			JSON_VERSIONS_TEXT = "versions",
			// stickers version node
			JSON_STICKERS_TEXT = "stickers",
			// offers version node
			JSON_OFFERS_TEXT = "offers",
			// friends version node
			JSON_FRIENDS_TEXT = "friends",
			// friend requests version node
			JSON_FRIEND_REQUESTS_TEXT = "friendRequests",
			// notifications version node
			JSON_NOTIFICATIONS_TEXT = "notifications",
			// main version node
			JSON_MAIN_VERSION_TEXT = "mainVersion";
	
	/**
	 * user's password - set on the parsed user object
	 */
	private final String mPassword;
	
	/**
	 * user object
	 */
	private User user;
	
	public UserBasicInfoRequest(String token, String password) {
		super("http://api.example:8080/app/" + HTTPAddressSuffix + token);
		mPassword = password;
	}

	/**
	 * Parse the response.
	 */
	@Override
	public void parseResultString(String resultString) throws JSONException {
		if (getRequestFinishedListener().isSuccessStatus()) {
			JSONObject jsonObject = new JSONObject(resultString);
			user = new User();
			user.setUsername(jsonObject.getString(JSON_USERNAME_TEXT));
			user.setPassword(mPassword);
			user.setEmail(jsonObject.getString(JSON_EMAIL_TEXT));
			user.setToken(jsonObject.getString(JSON_TOKEN_TEXT));
			try { // creditsSilver may not be available
				user.setCreditsSilver(jsonObject.getLong(JSON_CREDITS_SILVER_TEXT));
			} catch (JSONException e) {
				// creditsSilver is not available
			}
			try { // creditsGold may not be available
				user.setCreditsGold(jsonObject.getLong(JSON_CREDITS_GOLD_TEXT));
			} catch (JSONException e) {
				// creditsGold is not available
			}
			user.setImage(jsonObject.getString(JSON_IMAGE_TEXT));
			try { // time left may not be available
				user.setTimeLeft(jsonObject.getLong(JSON_TIME_LEFT_TEXT));
			} catch (JSONException e) {
				// timeLeft is not available
			}
			try { // every N min may not be available
				user.setEveryNMin(jsonObject.getLong(JSON_EVERY_N_MIN_TEXT));
			} catch (JSONException e) {
				// everyNMin is not available
			}
			try { // next bag may not be available
				user.setNextBag(jsonObject.getString(JSON_NEXT_BAG_TEXT));
			} catch (JSONException e) {
				// nextBag is not available
			}

			user.setVersion(jsonObject.getLong(JSON_VERSION_TEXT));
			
			user.setStickerVersion(jsonObject.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_STICKERS_TEXT));
			user.setOffersVersion(jsonObject.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_OFFERS_TEXT));
			user.setFriendsVersion(jsonObject.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_FRIENDS_TEXT));
			user.setFriendsRequestVersion(jsonObject.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_FRIEND_REQUESTS_TEXT));
			user.setNotificationVersion(jsonObject.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_NOTIFICATIONS_TEXT));
			user.setMainVersion(jsonObject.getJSONObject(JSON_VERSIONS_TEXT).getLong(JSON_MAIN_VERSION_TEXT));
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
	 * This request has a high priority.
	 */
	@Override
	public boolean isHighPriorityRequest() {
		return true;
	}
	
	/**
	 * This request should execute immediately.
	 */
	@Override
	public boolean shouldExecuteImmediately() {
		return true;
	}
	
	/**
	 * Get the user object created by this request
	 * 
	 * @return user object
	 */
	public User getUser() {
		return user;
	}
}
