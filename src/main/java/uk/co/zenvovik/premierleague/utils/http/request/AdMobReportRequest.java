/*
 * Posts a report with the key, custom key, user token and ad type; a 2xx response needs no
 * parsing, and a 4xx or 5xx response fills error from its message and status.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class AdMobReportRequest extends PostHttpRequest
{
    private static final String HTTPAddressSuffix1 = "ads/report";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_TOKEN_TEXT = "token";
    private static final String JSON_KEY_TEXT = "key";
    private static final String JSON_CUST_KEY_TEXT = "custKey";
    private static final String JSON_ADS_RESP_TEXT = "adsRsp";
    private static final String JSON_ADS_TYPE_TEXT = "adsType";
    private final String mKey;
    private final String mUserToken;
    private final String mCustomKey;
    private final String mAdMobType;

    public AdMobReportRequest( String key, String userToken, String customKey, String adMobType )
    {
        super( "http://server.example:8080/api/" + HTTPAddressSuffix1 );
        mUserToken = userToken;
        mAdMobType = adMobType;
        mKey = key;
        mCustomKey = customKey;
    }

    @Override
    public String buildRequestData() throws JSONException
    {
        JSONObject resultJson = new JSONObject();
        resultJson.put( JSON_TOKEN_TEXT, mUserToken );
        // A put with a null value drops the key from the JSON, so a null key or custom key is
        // simply absent from the body.
        resultJson.put( JSON_KEY_TEXT, mKey );
        resultJson.put( JSON_CUST_KEY_TEXT, mCustomKey );
        // adsRsp is always put as null and therefore never appears in the body.
        resultJson.put( JSON_ADS_RESP_TEXT, null );
        resultJson.put( JSON_ADS_TYPE_TEXT, mAdMobType );
        return resultJson.toString();
    }

    @Override
    public void parseResultString( String result ) throws JSONException
    {
        // Nothing is read from a success body; statuses outside 4xx and 5xx, such as
        // EXCEPTION_STATUS, leave error untouched.
        if ( getRequestFinishedListener().isSuccessStatus() )
        {
            return;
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

}
