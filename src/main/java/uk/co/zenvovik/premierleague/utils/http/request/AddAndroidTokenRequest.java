/*
 * Registers an Android token for a user by posting both in a JSON body under token and andTkn;
 * only 4xx and 5xx responses are parsed, into error.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class AddAndroidTokenRequest extends PostHttpRequest
{
    private static final String HTTPAddressSuffix1 = "addAndroidToken";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_USER_TOKEN_TEXT = "token";
    private static final String JSON_ANDROID_TOKEN_TEXT = "andTkn";
    private final String mAndroidToken;
    private final String mUserToken;

    public AddAndroidTokenRequest( String androidToken, String userToken )
    {
        super( "http://server.example:8080/api/" + HTTPAddressSuffix1 );
        mAndroidToken = androidToken;
        mUserToken = userToken;
    }

    @Override
    public String buildRequestData() throws JSONException
    {
        JSONObject resultJson = new JSONObject();
        // A null value would be dropped from the body by JSONObject.put, not sent as null.
        resultJson.put( JSON_USER_TOKEN_TEXT, mUserToken );
        resultJson.put( JSON_ANDROID_TOKEN_TEXT, mAndroidToken );
        return resultJson.toString();
    }

    @Override
    public void parseResultString( String result ) throws JSONException
    {
        // Success bodies are ignored; an error body missing message or status makes getString or
        // getInt throw JSONException.
        if ( getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus() )
        {
            JSONObject jSonObject = new JSONObject( result );
            error = new HttpError();
            error.setMessage( jSonObject.getString( JSON_MESSAGE_TEXT ) );
            error.setAcctualHttpStatus( jSonObject.getInt( JSON_STATUS_TEXT ) );
        }
    }
}
