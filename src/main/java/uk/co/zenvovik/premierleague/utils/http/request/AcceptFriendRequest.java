/*
 * Posts an accept-friend call with the token and email in the query string and an empty JSON
 * object as the body; on a 4xx or 5xx status it copies the response's message and status into
 * error.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class AcceptFriendRequest extends PostHttpRequest
{

    private static final String HTTPAddressSuffix1 = "user/friends/accept-request?token=";
    private static final String HTTPAddressSuffix2 = "&email=";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";


    public AcceptFriendRequest( String token, String email )
    {
        // Only the email is URL-encoded; the token is appended as given.
        super( "http://server.example:8080/api/" + HTTPAddressSuffix1 + token + HTTPAddressSuffix2 + URLEncode( email ) );

    }

    @Override
    public String buildRequestData() throws JSONException
    {
        JSONObject resultJson = new JSONObject();
        return resultJson.toString();
    }

    @Override
    public void parseResultString( String result ) throws JSONException
    {
        // A success body is ignored; an error body must hold message and status, or getString or
        // getInt throws JSONException.
        if ( getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus() )
        {
            JSONObject jSonObject = new JSONObject( result );
            error = new HttpError();
            error.setMessage( jSonObject.getString( JSON_MESSAGE_TEXT ) );
            error.setAcctualHttpStatus( jSonObject.getInt( JSON_STATUS_TEXT ) );
        }
    }
}
