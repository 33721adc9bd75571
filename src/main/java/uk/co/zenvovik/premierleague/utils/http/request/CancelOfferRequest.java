/*
 * Sends exactly what RejectOfferRequest sends, built from the same token and offer id.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

public class CancelOfferRequest extends RejectOfferRequest
{
    public CancelOfferRequest( String token, String offerId )
    {
        super( token, offerId );
    }
}
