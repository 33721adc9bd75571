/*
 * Feeds fixed JSON bodies to the app's request classes and checks the model objects they build,
 * with no network involved. parseOk plays the part of a finished call: it attaches a listener
 * reporting status 200 and hands the body to parseResultString, after which each test reads the
 * request's result list. The tests cover the sticker catalogue, albums, the bag and offers, plus
 * two list answers that must fail as a whole rather than yield part of a list.
 */
package uk.co.zenvovik.premierleague.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.model.Offer;
import uk.co.zenvovik.premierleague.model.OfferStatusType;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.http.listeners.RequestFinishedListener;
import uk.co.zenvovik.premierleague.utils.http.request.AlbumsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.GetBagRequest;
import uk.co.zenvovik.premierleague.utils.http.request.GetInvitationsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.HttpRequest;
import uk.co.zenvovik.premierleague.utils.http.request.OffersRequest2;
import uk.co.zenvovik.premierleague.utils.http.request.StickersRequest;
import uk.co.zenvovik.premierleague.utils.http.request.burngame.GetAllCoachRequest;

/** The catalogue, bag and trading answers as the sync jobs read them (status 200). */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestParsingTest {

    /**
     * The listener's requestFinished does nothing. It only holds the HTTP status, which is set
     * before the request parses the body.
     */
    private static void parseOk(HttpRequest request, String body) throws Exception {
        RequestFinishedListener listener = new RequestFinishedListener() {
            @Override
            public void requestFinished() {
            }
        };
        listener.setHttpStatus(200);
        request.setRequestFinishedListener(listener);
        request.parseResultString(body);
    }

    @Test
    public void stickerCatalogueKeepsStickersWithUnknownTypeAndMissingOptionals() throws Exception {
        StickersRequest request = new StickersRequest("tok1");
        // The second sticker has type MASCOT, probType Rare, no album, no idInAlbum and an empty
        // crop object.
        parseOk(request, "[{\"version\":1.5,\"id\":11,\"name\":\"Keeper\",\"type\":\"FIRST_TEAM\","
                + "\"probType\":\"High\",\"album\":3,\"idInAlbum\":\"A1\",\"left\":10,\"top\":20,\"goals\":4,"
                + "\"pictureDetail\":{\"url\":\"http://img.example/11.png\",\"background\":\"#fff\","
                + "\"crop\":{\"xCoordinate\":\"1\",\"width\":\"20\"}}},"
                + "{\"version\":1,\"id\":12,\"name\":\"Mascot\",\"type\":\"MASCOT\",\"probType\":\"Rare\","
                + "\"left\":0,\"top\":0,\"pictureDetail\":{\"url\":\"u\",\"crop\":{}}}]");
        List<StickerInfo> stickers = request.getStickers();
        assertEquals(2, stickers.size());

        StickerInfo keeper = stickers.get(0);
        assertEquals(11, keeper.getStickerId());
        // A delta of 0 demands the exact double 1.5.
        assertEquals(1.5, keeper.getVersion(), 0);
        assertEquals(StickerType.FIRST_TEAM, keeper.getType());
        assertEquals(ProbabilityType.High, keeper.getProbabilityType());
        assertEquals(3, keeper.getAlbumId());
        assertEquals("A1", keeper.getIniInAlbum());
        assertEquals("http://img.example/11.png", keeper.getPictureURL());
        assertEquals("#fff", keeper.getPictureBackground());
        // Crop values arrive as JSON strings and are kept as strings.
        assertEquals("1", keeper.getPictureCropX());
        assertEquals("20", keeper.getPictureCropWidth());
        assertEquals(10, keeper.getLeft());
        assertEquals(20, keeper.getTop());
        assertEquals(4, keeper.getGoals());

        StickerInfo mascot = stickers.get(1);
        assertEquals(12, mascot.getStickerId());
        // MASCOT becomes UNKNOWN, Rare becomes Low and the missing album reads 0, yet the sticker
        // is kept in the list rather than skipped.
        assertEquals(StickerType.UNKNOWN, mascot.getType());
        assertEquals(ProbabilityType.Low, mascot.getProbabilityType());
        assertEquals(0, mascot.getAlbumId());
    }

    @Test
    public void albumsListTheirStickerIds() throws Exception {
        AlbumsRequest request = new AlbumsRequest("tok1");
        parseOk(request, "[{\"version\":2,\"id\":3,\"name\":\"Reds\",\"stadiumUrl\":\"s.png\","
                + "\"amblemUrl\":\"a.png\",\"sorting\":1,\"full\":true,\"stickers\":[11,12]}]");
        assertEquals(1, request.getAlbums().size());
        Album album = request.getAlbums().get(0);
        assertEquals(3, album.getAlbumID());
        assertEquals("Reds", album.getName());
        assertEquals("s.png", album.getStadiumURL());
        assertEquals("a.png", album.getAmblemURL());
        assertEquals(1, album.getSorting());
        assertTrue(album.isFull());
        // The id array becomes a list of Longs in the order sent.
        assertEquals(Arrays.asList(11L, 12L), album.getStickers());
    }

    @Test
    public void bagReadsEachNestedStickerAndItsNewFlag() throws Exception {
        GetBagRequest request = new GetBagRequest("tok1", false);
        parseOk(request, "[{\"newSticker\":true,\"sticker\":{\"version\":1,\"id\":11,\"name\":\"Keeper\","
                + "\"birth\":0,\"desc\":\"d\",\"album\":3,\"type\":\"CREST\",\"left\":1,\"top\":2,"
                + "\"pictureDetail\":{\"url\":\"u\",\"crop\":{}}}},"
                + "{\"sticker\":{\"version\":1,\"id\":12,\"name\":\"Wing\",\"birth\":0,\"desc\":\"d\","
                + "\"album\":3,\"type\":\"SUBSTITUTE\",\"left\":1,\"top\":2,"
                + "\"pictureDetail\":{\"url\":\"u\",\"crop\":{}}}}]");
        List<StickerInfo> stickers = request.getStickers();
        assertEquals(2, stickers.size());
        assertEquals(11, stickers.get(0).getStickerId());
        assertEquals(StickerType.CREST, stickers.get(0).getType());
        assertEquals(3, stickers.get(0).getAlbumId());
        // The first entry's newSticker true sets the new-picture flag; the second entry has no
        // newSticker key and reads false.
        assertTrue(stickers.get(0).isNewPicture());
        assertEquals(12, stickers.get(1).getStickerId());
        assertFalse(stickers.get(1).isNewPicture());
    }

    @Test
    public void offersReadBothSidesStickersAndStatus() throws Exception {
        OffersRequest2 request = new OffersRequest2("tok1");
        // Offers sit under an "offers" key, and each side is a list of sid and count pairs.
        parseOk(request, "{\"offers\":[{\"id\":\"o1\",\"sender\":\"kate@mail.example\","
                + "\"receiver\":\"tom@mail.example\",\"status\":\"PENDING\",\"timeStamp\":\"123\","
                + "\"senderStickers\":[{\"sid\":11,\"count\":2}],"
                + "\"receiverStickers\":[{\"sid\":12,\"count\":1},{\"sid\":13,\"count\":1}]}]}");
        assertEquals(1, request.getOffers().size());
        Offer offer = request.getOffers().get(0);
        assertEquals("o1", offer.getOfferId());
        assertEquals("kate@mail.example", offer.getSender());
        assertEquals("tom@mail.example", offer.getReceiver());
        assertEquals(OfferStatusType.PENDING, offer.getStatus());
        assertEquals(1, offer.getSenderStickers().size());
        assertEquals(11, offer.getSenderStickers().get(0).getStickerId());
        assertEquals(2, offer.getSenderStickers().get(0).getCount());
        assertEquals(2, offer.getReceiverStickers().size());
        // Order within a side is kept, so the second receiver sticker is 13.
        assertEquals(13, offer.getReceiverStickers().get(1).getStickerId());
    }

    /** A list answer that can't be read whole is an error, so no partial list replaces the stored one. */
    @Test
    public void invitationsAndCoachesThatCantBeReadWholeAreAnError() throws Exception {
        // Each request is paired by index with a body it is expected to be unable to read as a
        // whole list.
        HttpRequest[] requests = {new GetInvitationsRequest("tok1", new ArrayList<String>()),
                new GetAllCoachRequest("tok1", null)};
        String[] bodies = {"{\"list\":[{\"id\":\"fb-bob\",\"url\":\"u\"}],\"suggest\":[]}",
                "{\"data\":[{\"sid\":2,\"alb\":0,\"n\":5,\"b\":0,\"v\":1,\"burned\":[]}]}"};
        for (int i = 0; i < requests.length; i++) {
            try {
                parseOk(requests[i], bodies[i]);
                // An AssertionError is not a JSONException, so if parsing succeeds it escapes the
                // catch and fails the test.
                throw new AssertionError("read as a partial list: " + bodies[i]);
            } catch (JSONException expected) {
            }
        }
    }
}
