/*
 * Posts a JSON body with the user token and ad type and, on a 2xx status, keeps the key the server
 * returns; on 4xx or 5xx it fills error from the response's message and status.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class AdMobCreateRequest extends PostHttpRequest
{
    private static final String HTTPAddressSuffix1 = "ads/create";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_TOKEN_TEXT = "token";
    private static final String JSON_KEY_TEXT = "key";
    private static final String JSON_CUST_KEY_TEXT = "custKey";
    private static final String JSON_ADS_RESP_TEXT = "adsRsp";
    private static final String JSON_ADS_TYPE_TEXT = "adsType";
    private final String mUserToken;
    private final String mAdMobType;
    /**
     * Stays null until a success response has been parsed.
     */
    private String mSecretKey;

    public AdMobCreateRequest( String userToken, String adMobType )
    {
        super( "http://server.example:8080/api/" + HTTPAddressSuffix1 );
        mUserToken = userToken;
        mAdMobType = adMobType;
    }

    @Override
    public String buildRequestData() throws JSONException
    {
        JSONObject resultJson = new JSONObject();
        resultJson.put( JSON_TOKEN_TEXT, mUserToken );
        // JSONObject.put with a null value removes the key, so key, custKey and adsRsp are left
        // out of the body rather than sent as null.
        resultJson.put( JSON_KEY_TEXT, null );
        resultJson.put( JSON_CUST_KEY_TEXT, null );
        resultJson.put( JSON_ADS_RESP_TEXT, null );
        resultJson.put( JSON_ADS_TYPE_TEXT, mAdMobType );
        return resultJson.toString();
    }

    @Override
    public void parseResultString( String result ) throws JSONException
    {
        if ( getRequestFinishedListener().isSuccessStatus() )
        {
            JSONObject jSonObject = new JSONObject( result );
            // getString throws JSONException if the success body lacks key, leaving mSecretKey
            // null.
            mSecretKey = jSonObject.getString( JSON_KEY_TEXT );
        }
        else
        {
            if ( getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus() )
            {
                JSONObject jSonObject = new JSONObject( result );
                error = new HttpError();
                error.setMessage( jSonObject.getString( JSON_MESSAGE_TEXT ) );
                error.setAcctualHttpStatus( jSonObject.getInt( JSON_STATUS_TEXT ) );
            }
        }
    }

    public String getSecretKey()
    {
        return mSecretKey;
    }

    public String getAdMobType()
    {
        return mAdMobType;
    }

}
