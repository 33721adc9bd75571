/*
 * Posts acceptance of an offer, naming it by id in the query string together with the token. When
 * both sides' sticker lists are given, they are also added, each encoded as a JSON array. The body
 * is an empty JSON object, and only 4xx or 5xx responses are parsed, into error.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class AcceptOfferRequest extends PostHttpRequest
{
    private static final String HTTPAddressSuffix1 = "user/offers?token=";
    private static final String HTTPAddressSuffix2 = "&offer-id=";
    private static final String HTTPAddressSuffix3 = "&senderStickers=";
    private static final String HTTPAddressSuffix4 = "&receiverStickers=";

    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";

    public AcceptOfferRequest( String token, String offerId, List<Sticker> senderStickers, List<Sticker> receiverStickers )
    {
        super( "http://server.example:8080/api/" + HTTPAddressSuffix1 + token + HTTPAddressSuffix2 + offerId );
        // Both lists must be non-null for either to be added; if one is null the URL carries only
        // token and offer-id.
        if ( senderStickers != null && receiverStickers != null )
        {
            addDataToRequestURL( HTTPAddressSuffix3 + URLEncode( createStickerArray( senderStickers ) ) );
            addDataToRequestURL( HTTPAddressSuffix4 + URLEncode( createStickerArray( receiverStickers ) ) );
        }
    }

    /**
     * Builds the array text by hand, giving each sticker its id and a count fixed at 1: ids 7 and
     * 9 yield [{"sid":7,"count":1},{"sid":9,"count":1}], an empty list yields [], and a repeated
     * sticker appears once per occurrence.
     */
    private String createStickerArray( List<Sticker> stickers )
    {
        String result = "[";
        boolean isFirst = true;
        for ( Sticker sticker : stickers )
        {
            if ( isFirst )
                isFirst = false;
            else
                result += ",";

            result += "{";
            result += "\"sid\":" + sticker.getStickerId();
            result += ",";
            result += "\"count\":" + 1;
            result += "}";
        }
        result += "]";

        return result;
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
        // Error bodies must carry message and status; success bodies are not read.
        if ( getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus() )
        {
            JSONObject jSonObject = new JSONObject( result );
            error = new HttpError();
            error.setMessage( jSonObject.getString( JSON_MESSAGE_TEXT ) );
            error.setAcctualHttpStatus( jSonObject.getInt( JSON_STATUS_TEXT ) );
        }
    }
}
