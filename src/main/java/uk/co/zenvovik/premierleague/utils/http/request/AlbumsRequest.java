/*
 * Fetches the user's albums with a GET carrying the token in the query string and turns the JSON
 * array response into Album objects. parseResultString rebuilds the list on each call. On 2xx,
 * every array element becomes an Album with its required and optional fields set; on 4xx or 5xx,
 * the response's message and status go into error instead. getAlbums returns null before any parse
 * and an empty list after a parse that did not succeed.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class AlbumsRequest extends GetHttpRequest
{
    private static final String HTTPAddressSuffix = "albums?token=";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_BACKGROUND_PICTURE_TEXT = "backPictureUrl";
    private static final String JSON_PICTURE_TEXT = "picture";
    private static final String JSON_PICTURE_LOW_RES_TEXT = "pictureLowRes";
    private static final String JSON_PICTURE_FULL_TEXT = "pictureFull";
    private static final String JSON_AMBLEM_URL_TEXT = "amblemUrl";
    private static final String JSON_STADIUM_URL_TEXT = "stadiumUrl";
    private static final String JSON_VERSION_TEXT = "version";
    private static final String JSON_ID_TEXT = "id";
    private static final String JSON_NAME_TEXT = "name";
    private static final String JSON_SORTING_TEXT = "sorting";
    private static final String JSON_EMPTY_TEXT = "empty";
    private static final String JSON_FULL_TEXT = "full";
    private static final String JSON_STICKERS_TEXT = "stickers";
    private ArrayList<Album> albums;

    public AlbumsRequest( String token )
    {
        super( "http://server.example:8080/api/" + HTTPAddressSuffix + token );
    }

    public ArrayList<Album> getAlbums()
    {
        return albums;
    }

    @Override
    public void parseResultString( final String result ) throws JSONException
    {
        // Created before the status check, so after a failed call callers get an empty list rather
        // than an earlier result.
        albums = new ArrayList<Album>();
        if ( getRequestFinishedListener().isSuccessStatus() )
        {
            // The success body must be a top-level JSON array; each element is cast to JSONObject.
            JSONArray jSonArray = new JSONArray( result );
            for ( int i = 0; i < jSonArray.length(); i++ )
            {
                Album album = new Album();
                // Version, id and name are required: a missing one throws JSONException out of
                // this method, leaving albums holding only the elements parsed before it.
                album.setVersion( ( ( JSONObject )jSonArray.get( i ) ).getLong( JSON_VERSION_TEXT ) );
                album.setAlbumID( ( ( JSONObject )jSonArray.get( i ) ).getLong( JSON_ID_TEXT ) );
                album.setName( ( ( JSONObject )jSonArray.get( i ) ).getString( JSON_NAME_TEXT ) );

                // Each optional field has its own try, so a missing one leaves that Album property
                // at its default and does not stop the others.
                try
                {
                    album.setPicture( ( ( JSONObject )jSonArray.get( i ) ).getString( JSON_PICTURE_TEXT ) );
                }
                catch ( JSONException e ){}

                try
                {
                    album.setPictureLowRes( ( ( JSONObject )jSonArray.get( i ) ).getString( JSON_PICTURE_LOW_RES_TEXT ) );
                }
                catch ( JSONException e ){}

                try
                {
                    album.setBackgroundPictureURL( ( ( JSONObject )jSonArray.get( i ) ).getString( JSON_BACKGROUND_PICTURE_TEXT ) );
                }
                catch ( JSONException e ){}

                try
                {
                    album.setPictureFull( ( ( JSONObject )jSonArray.get( i ) ).getString( JSON_PICTURE_FULL_TEXT ) );
                }
                catch ( JSONException e ){}

                // Stadium and amblem URLs are required, outside any try, like version, id and
                // name.
                album.setStadiumURL( ( ( JSONObject )jSonArray.get( i ) ).getString( JSON_STADIUM_URL_TEXT ) );

                album.setAmblemURL( ( ( JSONObject )jSonArray.get( i ) ).getString( JSON_AMBLEM_URL_TEXT ) );

                try
                {
                    album.setSorting( ( ( JSONObject )jSonArray.get( i ) ).getInt( JSON_SORTING_TEXT ) );
                }
                catch ( JSONException e ){}

                try
                {
                    album.setEmpty( ( ( JSONObject )jSonArray.get( i ) ).getBoolean( JSON_EMPTY_TEXT ) );
                }
                catch ( JSONException e ){}

                try
                {
                    album.setFull( ( ( JSONObject )jSonArray.get( i ) ).getBoolean( JSON_FULL_TEXT ) );
                }
                catch ( JSONException e ){}

                try
                {
                    // A missing stickers array adds no stickers and does not stop the album from
                    // being added.
                    JSONArray jsonStickers = ( ( JSONObject )jSonArray.get( i ) ).getJSONArray( JSON_STICKERS_TEXT );
                    for ( int j = 0; j < jsonStickers.length(); j++ )
                    {
                        // Each id must have been parsed as an Integer, that is, it must fit in an
                        // int; it is widened to Long for the album's list, and a JSONException
                        // midway keeps the stickers already added.
                        Integer sticker = ( Integer )jsonStickers.get( j );
                        album.getStickers().add( Long.valueOf( sticker.longValue() ) );
                    }
                }
                catch ( JSONException e ){}

                albums.add( album );
            }
        }
        else
        {
            // Statuses outside 2xx, 4xx and 5xx leave both albums empty and error untouched.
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
