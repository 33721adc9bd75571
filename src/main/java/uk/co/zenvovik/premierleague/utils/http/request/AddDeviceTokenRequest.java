/*
 * Posts the user token, a device token and its type as a JSON body of the form shown below; only
 * 4xx and 5xx responses are parsed, and their message and status go into error.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

/**
 * Json request:
 * 		{
		"token" : "KR56FD",
		"deviceToken" : "abec1324d",
		"tokenType" : "IOS"
		}
 * */
public class AddDeviceTokenRequest extends PostHttpRequest {

    private static final String HTTPAddressSuffix1 = "api/users/addDeviceToken";
	private static final String JSON_MESSAGE_TEXT = "message";
	private static final String JSON_STATUS_TEXT = "status";
	private static final String JSON_USER_TOKEN_TEXT = "token";
	private static final String JSON_DEVICE_TOKEN_TEXT = "deviceToken";
	private static final String JSON_TOKEN_TYPE_TEXT = "tokenType";
	private final String mDeviceToken;
	private final String mUserToken;
	private final String mTokenType;
	
	public AddDeviceTokenRequest(String deviceToken, String userToken,String tokenType) {
		super( "http://server.example:8080/api/" + HTTPAddressSuffix1 );
		mDeviceToken = deviceToken;
		mUserToken = userToken;
		mTokenType = tokenType;
	}

	@Override
	public String buildRequestData() throws JSONException {
		JSONObject resultJson = new JSONObject();
		resultJson.put( JSON_USER_TOKEN_TEXT, mUserToken );
		resultJson.put( JSON_DEVICE_TOKEN_TEXT, mDeviceToken );
		// tokenType is passed through unchanged; a null value for any of these three drops that
		// key from the body.
		resultJson.put( JSON_TOKEN_TYPE_TEXT, mTokenType );
		return resultJson.toString();
	}

	@Override
	public void parseResultString( String result ) throws JSONException
    {
        // Success bodies are not read; error bodies must contain message and status, or a
        // JSONException escapes.
        if ( getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus() )
        {
            JSONObject jSonObject = new JSONObject( result );
            error = new HttpError();
            error.setMessage( jSonObject.getString( JSON_MESSAGE_TEXT ) );
            error.setAcctualHttpStatus( jSonObject.getInt( JSON_STATUS_TEXT ) );
        }
		}
}
