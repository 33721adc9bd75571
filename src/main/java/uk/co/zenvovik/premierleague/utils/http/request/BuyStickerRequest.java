/*
 * Buys a sticker by posting the token, sticker id, a signature and one payment amount as JSON. The
 * signature is an MD5 hash over the user id, sticker id and a fixed constant. The request travels
 * through the high-priority queue, and on 4xx or 5xx the response's message and status fill error.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

/**
 * Json request:
 * 		{
			"token":"user token",
			"key":"md5 of user id, sticker ID and the key",
			"sID":"sticker ID",
			"gold":"10",
			"silver":"5",
			"dupl":"5"
		}
 * */
public class BuyStickerRequest extends PostHttpRequest {

    private static final String HTTPAddressSuffix = "kupovina/buyAnySticker";
	private static final String JSON_MESSAGE_TEXT = "message";
	private static final String JSON_STATUS_TEXT = "status";
	private static final String JSON_TOKEN_TEXT = "token";
	private static final String JSON_SID_TEXT = "sID";
	private static final String JSON_GOLD_TEXT = "gold";
	private static final String JSON_SILVER_TEXT = "silver";
	private static final String JSON_DUPLICATES_TEXT = "dupl";
	private final String mToken;
	private final int mStickerId;
	private final int mGoldCoinsAmount;
	private final int mSilverCoinsAmount;
	private final int mDuplicatesAmount;
	private final String mUserId;
    /**
     * Appended last to the hashed text in getKey; changing it changes every signature.
     */
    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";
    private static final String JSON_KEY_TEXT = "key";
	
	public BuyStickerRequest(String userId, String token, int stickerId, int goldCoinsAmount, int silverCoinsAmount, int duplicatesAmount) {
		super( "http://server.example:8080/api/" + HTTPAddressSuffix );
		mUserId = userId;
		mToken = token;
		mStickerId = stickerId;
		mGoldCoinsAmount = goldCoinsAmount;
		mSilverCoinsAmount = silverCoinsAmount;
		mDuplicatesAmount = duplicatesAmount;
		
	}

	@Override
	public String buildRequestData() throws JSONException {
		JSONObject resultJson = new JSONObject();
		resultJson.put( JSON_TOKEN_TEXT, mToken );
		// The sticker id is put as an int, so it is sent as a JSON number.
		resultJson.put( JSON_SID_TEXT, mStickerId );
		resultJson.put( JSON_KEY_TEXT, getKey() );
		// Only one payment field is sent, chosen in the order gold, silver, duplicates: gold 10
		// with silver 5 sends only gold:10, gold 0 with silver 5 sends silver:5, and all three at
		// zero or below sends none.
		if(mGoldCoinsAmount > 0)
		{
			resultJson.put( JSON_GOLD_TEXT, mGoldCoinsAmount );
		}
		else
		{
			if(mSilverCoinsAmount > 0)
			{
				resultJson.put( JSON_SILVER_TEXT, mSilverCoinsAmount );
			}
			else
			{
				if(mDuplicatesAmount > 0)
				{
					resultJson.put( JSON_DUPLICATES_TEXT, mDuplicatesAmount );
				}
			}
		}
		
		return resultJson.toString();
	}
    /**
     * Concatenates userId, the decimal sticker id and the constant before hashing: userId "42"
     * with sticker 7 hashes "427" followed by CRYPTO_KEY.
     */
    private String getKey()
    {
        return EncryptingHelper.md5( mUserId + mStickerId + CRYPTO_KEY );
    }

    @Override
	public void parseResultString( String result ) throws JSONException
    {
        // A success body carries nothing to read.
        if ( getRequestFinishedListener().isSuccessStatus() )
        {
            return;
        }

        if ( getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus() )
        {
            JSONObject jSonObject = new JSONObject( result );
            error = new HttpError();
            error.setMessage( jSonObject.getString( JSON_MESSAGE_TEXT ) );
            error.setAcctualHttpStatus( jSonObject.getInt( JSON_STATUS_TEXT ) );
        }
		}
	
	/**
	 * Routes this request to HttpWorker's priority sending deque instead of the normal one.
	 */
	@Override
	public boolean isHighPriorityRequest() {
		return true;
	}

}
