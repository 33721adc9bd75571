/*
 * Exercises the app's SQLite store against a Robolectric application, with a fresh database for
 * each test: setUp clears the singleton by reflection and opens a new instance, and tearDown
 * clears it again. Each test builds model objects with the static helpers at the bottom, replays a
 * server sync or a device action, and reads the result back through the manager's getters and
 * counters. Several tests sync twice to show which rows keep their ids, which rows go because the
 * server stopped listing them, and which local changes stay pending until they are marked as
 * processing or sent.
 */
package uk.co.zenvovik.premierleague.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.FriendRequest;
import uk.co.zenvovik.premierleague.model.FriendRequestSide;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.LocalFriendRequestAction;
import uk.co.zenvovik.premierleague.model.LocalStatus;
import uk.co.zenvovik.premierleague.model.Offer;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.OfferStatusType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.model.User;

/**
 * The store behind UpdateService's jobs, fed with model objects built as the server requests
 * build them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    /**
     * The signed-in user's email. Offers and friend requests are sided by matching their addresses
     * against it, and the tests vary the letter case to show that the match ignores case.
     */
    private static final String ME = "me@x.com";
    /**
     * Replaced in each setUp, so no test sees another test's instance.
     */
    private DatabaseManager db;

    /**
     * Robolectric gives each test a new app and data folder but keeps this class loader, so the
     * static singleton would carry the previous test's helper and database file over.
     */
    static void resetInstance() throws Exception {
        // The name must match the manager's private static field exactly, or getDeclaredField
        // throws NoSuchFieldException and every test fails in setUp; setAccessible is needed
        // because the field is private.
        Field field = DatabaseManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        DatabaseManager old = (DatabaseManager) field.get(null);
        if (old != null) {
            // Closing the old instance before dropping it releases its open database connection.
            old.close();
        }
        // With the field null, the next getInstance call builds a new manager on the current
        // application.
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetInstance();
        // Runs after the reset, so the manager opens the database for this test's application.
        db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        resetInstance();
    }

    @Test
    public void userRowIsInsertedOnceAndReloginKeepsSyncVersions() {
        User me = user(ME, "t1");
        // On an empty table the getters report no user and an empty token rather than failing.
        assertNull(db.getUser());
        assertEquals("", db.getUserToken());
        // Neither call inserts a row when none exists, so getUser is still null afterwards.
        db.updateBasicUserInfo(me);
        db.setDefaultLeftTime();
        assertNull(db.getUser());

        // A null password must come back as an empty string, and a newly inserted row starts with
        // sticker and main versions of -1.
        me.setPassword(null);
        db.updateUser(me);
        User stored = db.getUser();
        assertEquals("", stored.getPassword());
        assertEquals(-1, stored.getStickerVersion());
        assertEquals(-1, stored.getMainVersion());
        db.updateStickerVersion(7);
        db.updateOfferVersion(4);

        me.setToken("t2");
        me.setPassword("pw");
        // Logging in again with the same email overwrites token and password in the single row but
        // keeps the versions set in between, so 7 and 4 come back instead of -1.
        db.updateUser(me);
        stored = db.getUser();
        // queryNumEntries counts the UserInfo rows directly, which shows the second login updated
        // the row rather than adding one.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "UserInfo"));
        assertEquals("t2", db.getUserToken());
        assertEquals("pw", stored.getPassword());
        assertEquals(7, stored.getStickerVersion());
        assertEquals(4, stored.getOffersVersion());

        // Changes token, username and password in place; no email is passed, so the row keeps ME.
        db.updateTokenAndPassword("t3", "renamed", "pw2");
        User basic = user("other@x.com", "ignored");
        basic.setCreditsGold(50);
        basic.setTimeLeft(3);
        basic.setEveryNMin(45);
        // This object carries another email and token, yet only credits, time left and the
        // every-N-minutes value are taken from it: the token stays t3 and the email stays ME.
        db.updateBasicUserInfo(basic);
        stored = db.getUser();
        assertEquals("t3", stored.getToken());
        assertEquals("renamed", stored.getUsername());
        assertEquals("pw2", stored.getPassword());
        assertEquals(ME, stored.getEmail());
        assertEquals(50, stored.getCreditsGold());
        assertEquals(3, stored.getTimeLeft());
        // Resets time left to the stored every-N-minutes value. That is 45, written by
        // updateBasicUserInfo just before, not the 30 stored at login.
        db.setDefaultLeftTime();
        assertEquals(45, db.getUser().getTimeLeft());
    }

    @Test
    public void logoutClearsTheUserDataAndKeepsTheCatalogue() {
        // Fills every user-owned table once (user, owned stickers, an offer with its stickers, a
        // friend, a request and the new bag) alongside catalogue rows, so the logout can be
        // checked table by table.
        User me = user(ME, "t1");
        db.updateUser(me);
        db.updateStickersInfo(list(info(101, 1, 0, 0), info(102, 1, 0, 0)));
        db.updateAlbums(list(album(1, 1, 101L, 102L)));
        db.updateStickers(list(owned(101, 1, true, 1)));
        db.updateOffers(list(offer("o1", "bob@x.com", ME, OfferStatusType.NEW, owned(101, 1, false, 1))), me);
        db.updateFriends(list(contact("Bob", "bob@x.com")));
        db.updateFriendsRequests(list(request("r1", contact("Dan", "dan@x.com"), contact("Me", ME))), me);
        db.updateNewBag(list(info(102, 1, 0, 0)));

        // Expected to return 1 after a single updateUser call.
        assertEquals(1, db.logoutUser());

        assertNull(db.getUser());
        assertEquals("", db.getUserToken());
        assertTrue(db.getStickers().isEmpty());
        assertTrue(db.getOffers().isEmpty());
        // The offer-sticker table is counted directly, because an empty getOffers alone would not
        // reveal leftover sticker rows.
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "OffersStickers"));
        assertTrue(db.getFriends().isEmpty());
        assertTrue(db.getAllFriendRequests().isEmpty());
        assertTrue(db.getNewBagStickers().isEmpty());
        // Catalogue data survives the logout: both StickersInfo rows and the album remain.
        assertEquals(2, db.countStickersInfoRows());
        assertEquals(1, db.getAlbums().size());
    }

    @Test
    public void updateStickersSyncsTheServerListAndDuplicateCountsFollow() {
        // In the first list, sticker 2 is placed with count 3, sticker 3 is unplaced and sticker 4
        // is unplaced with count 2. Only 2 counts as a duplicate; 3 and 4 are the two unplaced
        // ones; 2, 3 and 4 together form the duplicate-or-unplaced list.
        db.updateStickers(list(owned(1, 1, true, 1), owned(2, 3, true, 1), owned(3, 1, false, 1),
                owned(4, 2, false, 2)));
        assertEquals(1, db.countDuplicateStickers());
        assertEquals(3, db.countDuplicateAndNonPlacedStickers());
        assertEquals(2, db.haveNonPlacedStickers());
        assertEquals(Arrays.asList(2L, 3L, 4L), sids(db.getUserDuplicateAndNonPlacedStickers()));
        // Keeps the Stickers row id of sticker 1, to check that the second sync updates that row
        // instead of replacing it.
        int rowOfSticker1 = db.getStickerById(1).getId();

        // The second list drops 3, adds 5 with count 0, raises sticker 1 to count 2 and places 4.
        // Duplicates are now 1 and 2, and only 5 is unplaced.
        db.updateStickers(list(owned(1, 2, true, 1), owned(2, 3, true, 1), owned(4, 1, true, 2),
                owned(5, 0, false, 2)));
        assertEquals(rowOfSticker1, db.getStickerById(1).getId());
        assertEquals(2, db.getStickerById(1).getCount());
        // A sticker missing from the server list is deleted, leaving exactly the four listed.
        assertNull(db.getStickerById(3));
        assertEquals(4, db.getStickers().size());
        assertEquals(2, db.countDuplicateStickers());
        assertEquals(1, db.haveNonPlacedStickers());
        // A sticker not held any more (count 0) is neither tradeable nor to be placed.
        assertEquals(Arrays.asList(1L, 2L), sids(db.getUserDuplicateAndNonPlacedStickers()));
    }

    @Test
    public void albumsCarryTheirStickerListAndPlacementCounts() {
        // Album 1 lists sticker 6, which the user does not own, so its list of four is longer than
        // the three owned stickers 1, 2 and 3 that belong to it.
        Album full = album(1, 1, 1L, 2L, 3L, 6L);
        full.setFull(true);
        full.setEmpty(false);
        db.updateAlbums(list(full, album(2, 1, 4L, 5L)));
        // For album 1, stickers 1 and 2 are placed and 3 is not. Sticker 2 has count 3, so the
        // duplicate-or-unplaced count is 2 (stickers 2 and 3). Sticker 4 is an unplaced sticker of
        // album 2, which gives that album's count of 1.
        db.updateStickers(list(owned(1, 1, true, 1), owned(2, 3, true, 1), owned(3, 1, false, 1),
                owned(4, 2, false, 2)));

        Map<Long, Album> albums = new HashMap<>();
        for (Album a : db.getAlbums()) {
            albums.put(a.getAlbumID(), a);
        }
        Album first = albums.get(1L);
        assertTrue(first.isFull() && !first.isEmpty());
        // Album 2 was built without setting the flags and is expected to read back empty and not
        // full.
        assertTrue(albums.get(2L).isEmpty() && !albums.get(2L).isFull());
        assertTrue(db.getAlbumById(1).isFull());
        assertEquals(4, first.getStickers().size());
        assertEquals(2, first.getNumberOfPlacedStickers());
        assertEquals(1, first.getNumberOfNonPlacedStickers());
        assertEquals(2, first.getNumberOfDuplicateAndNonPlacedStickers());
        assertEquals(1, db.haveNonPlacedStickersByAlbumId(2));

        // Same version: the album row is kept, its sticker list still follows the server.
        db.updateAlbums(list(album(1, 1, 1L, 2L)));
        // Album 2 is missing from the second list and is deleted.
        List<Album> left = db.getAlbums();
        assertEquals(1, left.size());
        assertEquals(first.getId(), left.get(0).getId());
        assertEquals(Arrays.asList(1L, 2L), sorted(left.get(0).getStickers()));
    }

    @Test
    public void localPlacementsArePendingUntilSentAndCarryTheStickersRowId() {
        // The catalogue positions (10,20), (11,21) and (30,40) differ from the (1,2) that every
        // owned sticker gets, so reading 30 and 40 later shows the position comes from the
        // catalogue.
        db.updateStickersInfo(list(info(101, 1, 10, 20), info(102, 1, 11, 21), info(103, 1, 30, 40)));
        // 103 is the third catalogue row but the first Stickers row, so on fresh tables its two
        // row ids differ; the id check below relies on that.
        db.updateStickers(list(owned(103, 1, false, 1), owned(102, 1, false, 1)));
        // Rows written by a server sync are not pending local changes.
        assertTrue(db.getLocalStickers().isEmpty());

        db.placeStickers(list("103"));
        assertTrue(db.checkIsStickerPlaced(103));
        List<Sticker> pending = db.getLocalStickers();
        assertEquals(1, pending.size());
        Sticker placed = pending.get(0);
        int row = db.getStickerById(103).getId();
        // getStickerById returns the Stickers row and getStickerByStickerId the catalogue row. The
        // pending entry must carry the former, since that is the id passed to the processing and
        // status calls below.
        assertNotEquals(db.getStickerByStickerId(103).getId(), row);
        assertEquals(row, placed.getId());
        assertEquals(103, placed.getStickerId());
        assertEquals(30, placed.getLeft());
        assertEquals(40, placed.getTop());

        // A bought sticker is stored placed, at its catalogue position, and pending too.
        db.insertSticker("101");
        // insertSticker takes only the id string; album, type and placement come from the
        // catalogue row of 101.
        Sticker bought = db.getStickerById(101);
        assertTrue(bought.isPlaced());
        assertEquals(1, bought.getAlbumId());
        assertEquals(StickerType.FIRST_TEAM, bought.getType());
        assertEquals(Arrays.asList(101L, 103L), sorted(sids(db.getLocalStickers())));

        // A row marked processing drops out of the pending list while it is being sent.
        db.setStickerProcessing(row, true);
        assertEquals(Arrays.asList(101L), sids(db.getLocalStickers()));
        // Once marked SERVER_UPDATED, the row stays out of the pending list even after the
        // processing flag is cleared.
        db.updateStickerLocalStatus(row, LocalStatus.SERVER_UPDATED);
        db.setStickerProcessing(row, false);
        assertEquals(Arrays.asList(101L), sids(db.getLocalStickers()));

        // A sync that lists the placements clears every pending row and updates the bought
        // sticker's row in place, keeping its id.
        db.updateStickers(list(owned(101, 1, true, 1), owned(102, 1, false, 1), owned(103, 1, true, 1)));
        assertTrue(db.getLocalStickers().isEmpty());
        assertEquals(bought.getId(), db.getStickerById(101).getId());
    }

    @Test
    public void offersSyncFromTheServerWithSidesViewedFlagAndLocalChanges() {
        User me = user(ME, "t1");
        db.updateUser(me);
        // These emails differ from ME only in letter case. o1's receiver and o2's sender both
        // match, which gives RECEIVED_OFFER and MY_OFFER.
        db.updateOffers(list(
                offer("o1", "bob@x.com", "ME@X.COM", OfferStatusType.NEW, owned(101, 1, false, 1)),
                offer("o2", "Me@x.com", "bob@x.com", OfferStatusType.PENDING, owned(102, 1, false, 1))), me);
        Map<String, Offer> offers = byOfferId(db.getOffers());
        Offer received = offers.get("o1");
        assertEquals(OfferSide.RECEIVED_OFFER, received.getOfferSide());
        assertEquals(OfferSide.MY_OFFER, offers.get("o2").getOfferSide());
        assertEquals(Arrays.asList(101L), sids(received.getSenderStickers()));
        assertTrue(db.getLocalOffers().isEmpty());
        // Only the received, not-yet-viewed offer counts: o2 is the user's own, so the count is 1,
        // and it drops to 0 once o1 is viewed.
        assertEquals(1, db.countPendingOffers());
        assertTrue(db.havePendingNotViewedOffers());

        db.setOfferViewed(received.getId());
        assertEquals(0, db.countPendingOffers());
        assertFalse(db.havePendingNotViewedOffers());

        // Same server id o1 with a new status and new sticker lists: the row id stays and both
        // lists are replaced (103 instead of 101, 104 added). o2 is absent here, so it is removed.
        Offer altered = offer("o1", "bob@x.com", ME, OfferStatusType.ALTERED, owned(103, 2, false, 1));
        altered.setReceiverStickers(list(owned(104, 1, false, 1)));
        db.updateOffers(list(altered), me);
        List<Offer> after = db.getOffers();
        assertEquals(1, after.size());
        assertEquals(received.getId(), after.get(0).getId());
        assertEquals(OfferStatusType.ALTERED, after.get(0).getStatus());
        assertEquals(Arrays.asList(103L), sids(db.getSenderStickersInOffers(received.getId())));
        assertEquals(Arrays.asList(104L), sids(db.getReceiverStickersInOffers(received.getId())));

        // Made on the device (as TabbedMakeOfferActivity does) and answered on the device.
        Offer mine = offer("", ME, "carl@x.com", OfferStatusType.NEW, owned(101, 1, false, 1));
        mine.setReceiverStickers(list(owned(105, 1, false, 1)));
        mine.setOfferSide(OfferSide.MY_OFFER);
        mine.setLocalStatus(LocalStatus.LOCAL_UPDATED);
        // This offer has no server id yet, so the map below finds it under the empty key.
        assertTrue(db.insertOffer(mine, me));
        assertTrue(db.setOfferStatus(received.getId(), OfferStatusType.ACCEPTED));
        // setOfferStatus reports false when no row has the given id, here 9999.
        assertFalse(db.setOfferStatus(9999, OfferStatusType.ACCEPTED));
        Map<String, Offer> local = byOfferId(db.getLocalOffers());
        assertEquals(2, local.size());
        assertEquals(OfferSide.MY_OFFER, local.get("").getOfferSide());
        assertEquals(Arrays.asList(105L), sids(local.get("").getReceiverStickers()));
        assertEquals(OfferStatusType.ACCEPTED, local.get("o1").getStatus());

        int myId = local.get("").getId();
        // Processing hides the device-made offer, and after SERVER_UPDATED it stays hidden once
        // the flag is cleared, leaving only the accepted o1.
        db.setOfferProcessing(myId, true);
        assertEquals(Arrays.asList("o1"), new ArrayList<>(byOfferId(db.getLocalOffers()).keySet()));
        db.updateOfferLocalStatus(myId, LocalStatus.SERVER_UPDATED);
        db.setOfferProcessing(myId, false);
        assertEquals(1, db.getLocalOffers().size());
    }

    @Test
    public void friendsSyncMatchesByEmailIgnoringCase() {
        // A status of true makes Alice the only online friend.
        Contact alice = contact("Alice", "Alice@x.com");
        alice.setPoints(5);
        alice.setStatus(true);
        db.updateFriends(list(alice, contact("Bob", "bob@x.com")));
        Contact storedAlice = db.getFriendByEmail("Alice@x.com");
        assertTrue(storedAlice.getTimeCreated() > 0);
        assertEquals(1, db.getOnlineFriends().size());

        // Same address in another letter case, so it matches the stored Alice: her row id and
        // creation time stay, her points become 9, and the unset status makes her offline. Bob is
        // not listed and is removed, while Carol is added, giving two friends.
        Contact aliceAgain = contact("Alice", "alice@X.com");
        aliceAgain.setPoints(9);
        db.updateFriends(list(aliceAgain, contact("Carol", "carol@x.com")));
        assertEquals(2, db.countFriends());
        assertNull(db.getFriendByEmail("bob@x.com"));
        Contact updated = db.getFriendById(storedAlice.getId());
        assertEquals(9, updated.getPoints());
        assertFalse(updated.isOnline());
        assertEquals(storedAlice.getTimeCreated(), updated.getTimeCreated());

        // Deleting by Carol's address leaves only Alice.
        db.deleteFriendByEmail("carol@x.com");
        assertNull(db.getFriendByEmail("carol@x.com"));
        assertEquals(1, db.countFriends());
    }

    @Test
    public void friendRequestsSyncBySidesAndAcceptingAddsTheFriend() {
        User me = user(ME, "t1");
        // The receiver's address differs from ME only in case, so r1 is still sided as received;
        // r2 is sent by ME.
        Contact meContact = contact("Me", "ME@x.com");
        db.updateFriendsRequests(list(request("r1", contact("Dan", "dan@x.com"), meContact),
                request("r2", contact("Me", ME), contact("Erin", "erin@x.com"))), me);
        FriendRequest received = single(db.getReceivedFriendRequests());
        assertEquals("dan@x.com", received.getSender().getEmail());
        FriendRequest sent = single(db.getSentFriendRequests());
        assertEquals("erin@x.com", sent.getReceiver().getEmail());
        // Only the received request counts as pending.
        assertEquals(1, db.countPendingFriendRequests());
        assertTrue(db.getLocalFriendRequests().isEmpty());

        received.setLocalStatus(LocalStatus.LOCAL_UPDATED);
        // Accepting an existing request returns true and stores its sender as a friend.
        assertTrue(db.updateFriendRequest(received, LocalFriendRequestAction.ACCEPT));
        assertEquals("Dan", db.getFriendByEmail("dan@x.com").getUsername());
        FriendRequest gone = request("r9", contact("Gil", "gil@x.com"), meContact);
        gone.setId(9999);
        gone.setLocalStatus(LocalStatus.LOCAL_UPDATED);
        // An id with no matching row returns false and adds no friend.
        assertFalse(db.updateFriendRequest(gone, LocalFriendRequestAction.ACCEPT));
        assertNull(db.getFriendByEmail("gil@x.com"));
        assertTrue(db.getReceivedFriendRequests().isEmpty());
        assertEquals(0, db.countPendingFriendRequests());
        // The accepted request leaves the received list but waits in the local list with its
        // action and side.
        FriendRequest accepted = single(db.getLocalFriendRequests());
        assertEquals(LocalFriendRequestAction.ACCEPT, accepted.getLocalRequestAction());
        assertEquals(FriendRequestSide.RECEIVED_REQUEST, accepted.getRequestSide());

        FriendRequest add = request("", contact("Me", ME), contact("Fay", "fay@x.com"));
        add.setLocalStatus(LocalStatus.LOCAL_UPDATED);
        add.setLocalRequestAction(LocalFriendRequestAction.ADD);
        // Returns the new row id, which is used below to find this row after the sync.
        int addId = db.insertFriendRequest(add, me);
        // Marking the accepted request as processing leaves only the ADD request pending.
        db.setFriendRequestProcessing(received.getId(), true);
        FriendRequest pendingAdd = single(db.getLocalFriendRequests());
        assertEquals(addId, pendingAdd.getId());
        assertEquals(FriendRequestSide.MY_REQUEST, pendingAdd.getRequestSide());

        // The server now lists the sent ones only: matched rows keep their ids, r1 goes.
        db.updateFriendsRequests(list(request("r2", contact("Me", ME), contact("Erin", "ERIN@x.com")),
                request("r3", contact("Me", ME), contact("Fay", "fay@x.com"))), me);
        // r2 keeps its row although Erin's address changed case, and r3 is expected to land on the
        // device-made Fay row (addId). r1 is not listed and is removed.
        List<FriendRequest> all = db.getAllFriendRequests();
        assertEquals(2, all.size());
        List<Integer> ids = Arrays.asList(all.get(0).getId(), all.get(1).getId());
        assertTrue(ids.contains(sent.getId()) && ids.contains(addId));
        assertTrue(db.getLocalFriendRequests().isEmpty());
        assertEquals(2, db.getSentFriendRequests().size());
    }

    @Test
    public void serverInvitationsKeepTheFacebookNamesAndStoreNewContacts() {
        // The Facebook-side list supplies the name Bob.
        db.updateFBInvitations(list(invitation("fb-bob", "Bob", null)));
        // the server's list carries no names
        db.updateInvitationsFromServer(list(invitation("fb-bob", null, "bob@x.com"),
                invitation("fb-cy", null, "cy@x.com")));
        // fb-cy, known only to the server, is added; fb-bob gets the server's email while keeping
        // the name Bob.
        Map<String, Invitation> stored = new HashMap<>();
        for (Invitation i : db.getFBInvitations(false)) {
            stored.put(i.getFbId(), i);
        }
        assertEquals(2, stored.size());
        assertEquals("Bob", stored.get("fb-bob").getUsername());
        assertEquals("bob@x.com", stored.get("fb-bob").getEmail());
        assertEquals("cy@x.com", stored.get("fb-cy").getEmail());
    }

    @Test
    public void newBagHoldsKnownStickersWithTheirOwnedState() {
        db.updateStickersInfo(list(info(101, 1, 0, 0), info(102, 1, 0, 0), info(103, 1, 0, 0)));
        db.updateStickers(list(owned(101, 2, true, 1)));

        // 999 has no catalogue row and is dropped. 101 shows its owned count 2 and placed flag.
        // 103 is not owned, so it shows count 0, unplaced, with the catalogue name.
        db.updateNewBag(list(info(101, 1, 0, 0), info(103, 1, 0, 0), info(999, 1, 0, 0)));
        Map<Long, Sticker> bag = new HashMap<>();
        for (Sticker s : db.getNewBagStickers()) {
            bag.put(s.getStickerId(), s);
        }
        assertEquals(2, bag.size());
        assertEquals(2, bag.get(101L).getCount());
        assertTrue(bag.get(101L).isPlaced());
        assertEquals("Player 103", bag.get(103L).getName());
        assertEquals(0, bag.get(103L).getCount());
        assertFalse(bag.get(103L).isPlaced());

        // A new bag replaces the previous one entirely.
        db.updateNewBag(list(info(102, 1, 0, 0)));
        assertEquals(Arrays.asList(102L), sids(db.getNewBagStickers()));
    }

    // --- inputs shaped like the server requests' models ---

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        // Copies into a resizable ArrayList, since Arrays.asList alone is fixed-size.
        return new ArrayList<>(Arrays.asList(items));
    }

    private static User user(String email, String token) {
        User u = new User();
        u.setUsername("me");
        u.setEmail(email);
        u.setPassword("secret");
        u.setToken(token);
        u.setImage("http://img.example/me.png");
        // Thirty minutes and 12 left; the first test later overrides these with 45 and 3.
        u.setEveryNMin(30);
        u.setTimeLeft(12);
        u.setNextBag("2024-01-01 10:00");
        return u;
    }

    private static StickerInfo info(long sid, long aid, long left, long top) {
        StickerInfo s = new StickerInfo();
        s.setStickerId(sid);
        s.setVersion(1);
        s.setName("Player " + sid);
        s.setAlbumId(aid);
        s.setType(StickerType.FIRST_TEAM);
        s.setPictureURL("http://img.example/" + sid + ".png");
        s.setLeft(left);
        s.setTop(top);
        return s;
    }

    private static Sticker owned(long sid, long count, boolean placed, long aid) {
        Sticker s = new Sticker();
        s.setStickerId(sid);
        s.setCount(count);
        s.setPlaced(placed);
        s.setAlbumId(aid);
        // Every owned sticker sits at (1, 2), unlike the catalogue positions, so a test can tell
        // which source a position came from.
        s.setLeft(1);
        s.setTop(2);
        s.setType(StickerType.FIRST_TEAM);
        return s;
    }

    private static Invitation invitation(String fbId, String name, String email) {
        Invitation i = new Invitation();
        i.setFbId(fbId);
        i.setUsername(name);
        i.setEmail(email);
        i.setImageUrl("http://img.example/" + fbId + ".png");
        i.setIsFBContact(true);
        return i;
    }

    /**
     * The version is a double, and the sticker ids are boxed Longs as Album stores them.
     */
    private static Album album(long aid, double version, Long... sids) {
        Album a = new Album();
        a.setAlbumID(aid);
        a.setVersion(version);
        a.setName("Album " + aid);
        a.setStickers(list(sids));
        return a;
    }

    private static Offer offer(String id, String sender, String receiver, OfferStatusType status,
                               Sticker senderSticker) {
        Offer o = new Offer();
        o.setOfferId(id);
        o.setSender(sender);
        o.setReceiver(receiver);
        o.setStatus(status);
        // Adds to the list the new Offer already holds; receiver stickers are set separately where
        // a test needs them.
        o.getSenderStickers().add(senderSticker);
        return o;
    }

    private static Contact contact(String name, String email) {
        Contact c = new Contact();
        c.setUsername(name);
        c.setEmail(email);
        c.setImage("http://img.example/" + name + ".png");
        return c;
    }

    private static FriendRequest request(String id, Contact sender, Contact receiver) {
        FriendRequest r = new FriendRequest();
        r.setRequestId(id);
        r.setSender(sender);
        r.setReceiver(receiver);
        return r;
    }

    /**
     * Takes any subtype, so lists of owned Sticker work as well as catalogue StickerInfo.
     */
    private static List<Long> sids(List<? extends StickerInfo> stickers) {
        List<Long> sids = new ArrayList<>();
        for (StickerInfo s : stickers) {
            sids.add(s.getStickerId());
        }
        return sids;
    }

    private static List<Long> sorted(List<Long> values) {
        List<Long> copy = new ArrayList<>(values);
        // A null comparator sorts by natural order, giving ascending ids.
        copy.sort(null);
        return copy;
    }

    private static Map<String, Offer> byOfferId(List<Offer> offers) {
        Map<String, Offer> map = new HashMap<>();
        for (Offer o : offers) {
            // Offers that share an id overwrite each other, and offers without a server id all
            // share the empty key.
            map.put(o.getOfferId(), o);
        }
        return map;
    }

    private static FriendRequest single(List<FriendRequest> requests) {
        // Fails the test unless exactly one request is listed.
        assertEquals(1, requests.size());
        return requests.get(0);
    }
}
