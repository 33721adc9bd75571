/*
 * Sends exactly what RejectFriendRequest sends, built from the same token and email.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

public class CancelFriendRequest extends RejectFriendRequest
{

    public CancelFriendRequest( String token, String email )
    {
        super( token, email );
    }
}
