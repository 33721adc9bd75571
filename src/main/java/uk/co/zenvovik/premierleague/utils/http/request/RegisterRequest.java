/*
 * Registers an account by POSTing a JSON body with the username, email and the
 * EncryptingHelper.md5 result of the password. On a success status it builds a User from the
 * response, and getUser returns it. On an error status it fills an HttpError with the server's
 * message and status.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class RegisterRequest extends PostHttpRequest {

	private static final String HTTPAddressSuffix = "api/users/register";
	
	private static final String JSON_STATUS_TEXT = "status";
	private static final String JSON_MESSAGE_TEXT = "message";
	private static final String JSON_USERNAME_TEXT = "username";
	private static final String JSON_EMAIL_TEXT = "email";
	private static final String JSON_PASSWORD_TEXT = "password";
	private static final String JSON_TOKEN_TEXT = "token";
	private static final String JSON_CREDITS_SILVER_TEXT = "creditsSilver";
	private static final String JSON_CREDITS_GOLD_TEXT = "creditsGold";
	private static final String JSON_IMAGE_TEXT = "image";	
	private static final String JSON_TIME_LEFT_TEXT = "timeLeft";	

	/**
	 * Note that the constructor takes its arguments in the order userName, password, mail, which
	 * differs from the field order here.
	 */
	private final String mUsername;
	private final String mMail;
	private final String mPassword;
	private User mUser;

	public RegisterRequest(String userName, String password, String mail) {
		super("http://backend.example:8080/stickers/" + HTTPAddressSuffix);
		this.mUsername = userName;
		this.mMail = mail;
		this.mPassword = password;
	}

	@Override
	public String buildRequestData() throws JSONException {
		JSONObject jObject = new JSONObject();

		jObject.put(JSON_USERNAME_TEXT, mUsername);
		jObject.put(JSON_EMAIL_TEXT, mMail);
		// The password goes out as EncryptingHelper.md5 output, never as the raw text.
		jObject.put(JSON_PASSWORD_TEXT, EncryptingHelper.md5(mPassword));
		return jObject.toString();
	}

	@Override
	public void parseResultString(String resultString) throws JSONException {
		if(getRequestFinishedListener().isSuccessStatus()) {
			JSONObject jObject = new JSONObject(resultString);
			mUser = new User();
			mUser.setUsername(jObject.getString(JSON_USERNAME_TEXT));
			mUser.setEmail(jObject.getString(JSON_EMAIL_TEXT));
			// The User keeps the password exactly as it was given to the constructor, not the
			// value that was sent.
			mUser.setPassword(mPassword);
			mUser.setToken(jObject.getString(JSON_TOKEN_TEXT));
			// creditsSilver, creditsGold and timeLeft are optional: a missing or non-numeric value
			// is skipped. username, email, token and image are required; if one is missing, a
			// JSONException is thrown and mUser is left partly filled.
			try {
				mUser.setCreditsSilver(jObject.getLong(JSON_CREDITS_SILVER_TEXT));
			} catch(JSONException e) { }
			try  {
				mUser.setCreditsGold(jObject.getLong(JSON_CREDITS_GOLD_TEXT));
			} catch(JSONException e) { }
			mUser.setImage(jObject.getString(JSON_IMAGE_TEXT));
			// The image path is not read from the response; it is derived by passing the image
			// value through EncryptingHelper.md5.
			mUser.setImagePath(EncryptingHelper.md5(mUser.getImage()));
			try  {
				mUser.setTimeLeft(jObject.getLong(JSON_TIME_LEFT_TEXT));
			} catch(JSONException e) { }
		}
		else if (getRequestFinishedListener().isErrorStatus() || 
				getRequestFinishedListener().isServerErrorStatus()) {
			JSONObject jObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jObject.getInt(JSON_STATUS_TEXT));
		}
	}

	/**
	 * Returns null until a success response has been parsed.
	 */
	public User getUser() {
		return mUser;
	}

}
