/*
 * Runs the app's friends, offers, NFC exchange, invitation, ranking and sharing screens under
 * Robolectric against the in-process game server that AppHost starts, then checks the server's
 * rules directly through the app's own request classes. Each test builds accounts with player(),
 * links them with befriend() through the friend-request routes, logs one player in through the
 * login screen, and walks the screens with the host's click, tap and waitFor calls. What the user
 * would see is read back with texts(), row() and stickerIds() and compared with expected lists in
 * screen order. The other players never open the app: token() gives them a server session and ok()
 * sends their requests, so server-side state (account offers, friend requests, sticker counts) is
 * changed and inspected directly. Every helper reads host.server, so startHost must have run
 * first; stopHost also clears the static Graph friend list so one test's Facebook friends cannot
 * reach the next.
 */
package uk.co.zenvovik.premierleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphTestHook;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import gameserver.Account;
import gameserver.GameServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.FriendRequest;
import uk.co.zenvovik.premierleague.model.Offer;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.PlayerRank;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.ExchangeNFCActivity;
import uk.co.zenvovik.premierleague.ui.FriendsActivity;
import uk.co.zenvovik.premierleague.ui.InviteFriendsActivity;
import uk.co.zenvovik.premierleague.ui.LoginActivity;
import uk.co.zenvovik.premierleague.ui.MainActivity;
import uk.co.zenvovik.premierleague.ui.PlayerRankActivity;
import uk.co.zenvovik.premierleague.ui.SearchFriendsActivity;
import uk.co.zenvovik.premierleague.ui.ShowNFCStickersActivity;
import uk.co.zenvovik.premierleague.ui.TabbedMakeOfferActivity;
import uk.co.zenvovik.premierleague.ui.TabbedOfferDetailsActivity;
import uk.co.zenvovik.premierleague.ui.TabbedOffersActivity;
import uk.co.zenvovik.premierleague.ui.UserProfileActivity;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.NfcOfferManager;
import uk.co.zenvovik.premierleague.utils.http.listeners.RequestFinishedListener;
import uk.co.zenvovik.premierleague.utils.http.request.AcceptFriendRequest;
import uk.co.zenvovik.premierleague.utils.http.request.AcceptOfferRequest;
import uk.co.zenvovik.premierleague.utils.http.request.CancelOfferRequest;
import uk.co.zenvovik.premierleague.utils.http.request.FriendRequestsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.FriendsRequest2;
import uk.co.zenvovik.premierleague.utils.http.request.HttpRequest;
import uk.co.zenvovik.premierleague.utils.http.request.OffersRequest2;
import uk.co.zenvovik.premierleague.utils.http.request.RejectFriendRequest;
import uk.co.zenvovik.premierleague.utils.http.request.RejectOfferRequest;
import uk.co.zenvovik.premierleague.utils.http.request.SearchFriendsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.SendFriendRequest;
import uk.co.zenvovik.premierleague.utils.http.request.SendNfcOfferRequest;
import uk.co.zenvovik.premierleague.utils.http.request.SendOfferRequest;

/**
 * The friends, offers and NFC jobs (JOBS.md F1-F11), each run from the launcher activity with a
 * logged-in user against the stand-in game server, as a user runs them; then the rules they rest
 * on. The other players act through the server's routes with the app's own request classes, as
 * their phones would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class FriendJobsTest {

    /**
     * Shared by every account player() creates: player passes its MD5 hash to the Account and
     * logIn types it in plain, so both sides must use this one constant.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Replaced before each test by startHost; every server and screen helper goes through it.
     */
    private AppHost host;
    /**
     * Robolectric's application, used for string resources, the package manager, the NFC adapter,
     * NfcOfferManager and the DatabaseManager singleton in db().
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        // A new host per test; player() numbers account ids from the size of this host's account
        // map, so ids start again at 1 in each test.
        host = AppHost.start();
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
        // The Graph friend list is set statically by the invitation test; resetting it here keeps
        // it from showing up in any later test.
        GraphTestHook.setFriends(null);
    }

    // ---- the jobs ----

    @Test
    public void friendsListShowsReceivedRequestsThenFriendsOnlineFirstThenSentRequests() throws Exception {
        // Every account gets a server session through token() when befriend or a request uses it,
        // which is what makes a friend count as online.
        Account alice = player("Alice");
        Account bob = player("Bob");
        Account carol = player("Carol");
        // Dave gets sticker 1 as two copies with one placed, which gives him one point and one
        // spare that Alice lacks.
        Account dave = player("Dave", 1);
        Account erin = player("Erin");
        befriend(alice, carol);
        befriend(alice, dave);
        // Ending Carol's session leaves Dave the only online friend, so the list has to put Dave
        // before Carol although Carol sorts first by name.
        host.server.endSession(carol);
        // Bob's request to Alice becomes her received request; Alice's request to Erin below
        // becomes her sent request.
        ok(new SendFriendRequest(token(bob), alice.email));
        ok(new SendFriendRequest(token(alice), erin.email));

        logIn(alice);
        openMates();
        View list = host.view(R.id.fragment_friends_list_view);
        // The expected order pins all three sections: received requests first, then friends with
        // online ones first, then sent requests.
        assertEquals(Arrays.asList("Received friend requests", "Bob", "Friends", "Dave", "Carol", "Sent friend requests", "Erin"),
                texts(list, R.id.section_header, R.id.friend_name));
        // Dave has placed one sticker, which he holds twice and Alice needs
        assertEquals(Arrays.asList("1", "1", "0"), texts(row(list, "Dave"), R.id.friend_points, R.id.i_need, R.id.friend_need));
        // The online and offline circles are looked up in each friend's own row, so a swap between
        // rows would fail here.
        assertEquals(View.VISIBLE, row(list, "Dave").findViewById(R.id.friend_online_circle).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Carol").findViewById(R.id.friend_offline_circle).getVisibility());
    }

    @Test
    public void searchingFourOrMoreCharactersFindsPlayersAndSendsThemAFriendRequest() throws Exception {
        // Bobbo is already a friend and Bobby is not, so the results must split into the two
        // sections checked below.
        Account alice = player("Alice");
        Account bobby = player("Bobby");
        befriend(alice, player("Bobbo"));

        logIn(alice);
        openMates();
        host.click(R.id.search_friends_button);
        host.front(SearchFriendsActivity.class);
        // Three characters must not start a search: the server log is checked for any search-users
        // route after the screen settles.
        host.type(R.id.mates_filter, "bob");
        host.settle();
        assertFalse(host.server.log().toString(), host.server.log().stream().anyMatch(r -> r.contains("search-users")));

        // The fourth character starts the search; the wait ends once Bobby, who is not yet a
        // friend, appears in the results.
        host.type(R.id.mates_filter, "bobb");
        host.waitFor("the search results", () -> texts(host.view(R.id.search_friends_list_view), R.id.friend_name).contains("Bobby"));
        host.settle();
        // Both names match the query; the friend is listed under the friends section and the
        // stranger under find friends.
        assertEquals(Arrays.asList("Friends", "Bobbo", "Find friends", "Bobby"),
                texts(host.view(R.id.search_friends_list_view), R.id.section_header, R.id.friend_name));

        // The send button is taken from Bobby's own row so the request goes to him and not to
        // Bobbo.
        host.tap(row(host.view(R.id.search_friends_list_view), "Bobby").findViewById(R.id.send_request_button));
        // The server account's friendRequests array grows once the request lands, which is what
        // the assertion below reads the sender from.
        host.waitFor("the request on the server", () -> bobby.friendRequests.length() == 1);
        host.settle();
        assertEquals(alice.email, bobby.friendRequests.getJSONObject(0).getJSONObject("sender").getString("email"));
        // After the request Bobby moves to a sent-requests section, which is now listed ahead of
        // the friends.
        assertEquals(Arrays.asList("Sent friend requests", "Bobby", "Friends", "Bobbo"),
                texts(host.view(R.id.search_friends_list_view), R.id.section_header, R.id.friend_name));
    }

    @Test
    public void acceptingRejectingAndCancellingRequestsShowsOnBothAccounts() throws Exception {
        // Alice receives requests from Bob and Carol and sends one to Dave, one of each kind of
        // action below.
        Account alice = player("Alice");
        Account bob = player("Bob");
        Account carol = player("Carol");
        Account dave = player("Dave");
        ok(new SendFriendRequest(token(bob), alice.email));
        ok(new SendFriendRequest(token(carol), alice.email));
        ok(new SendFriendRequest(token(alice), dave.email));

        logIn(alice);
        openMates();
        View list = host.view(R.id.fragment_friends_list_view);
        // the sync the click starts misses the server's user info, so only the answer to the
        // accept itself can bring the new friend and the requests back
        failOnce("GET", "/app/userBasicInfo");
        host.tap(row(list, "Bob").findViewById(R.id.accept_button));
        // The wait needs the friend row stored with Bob's server image and Carol's request still
        // pending, both brought back by the accept answer since the user info fetch failed once.
        host.waitFor("the friend from the server", () -> db().getFriends().size() == 1
                && bob.image.equals(db().getFriends().get(0).getImage()) && db().getReceivedFriendRequests().size() == 1);
        host.settle();
        // Rejecting Carol and cancelling Dave are each taken from the rows still shown after the
        // accept.
        host.tap(row(list, "Carol").findViewById(R.id.reject_button));
        host.settle();
        host.tap(row(list, "Dave").findViewById(R.id.cancel_request_button));
        // Alice's server-side request list empties only when all three requests are closed on the
        // server.
        host.waitFor("the answers on the server", () -> alice.friendRequests.length() == 0);
        host.settle();
        assertEquals(Arrays.asList("Friends", "Bob"), texts(list, R.id.section_header, R.id.friend_name));
        // Carol's and Dave's own lists are fetched through their sessions to prove the requests
        // are gone on their side as well.
        assertEquals(Collections.emptyList(), friendRequestsOf(carol));
        assertEquals(Collections.emptyList(), friendRequestsOf(dave));

        // Logging out and in as Bob checks that the accepted friendship reached the other account,
        // not only Alice's stored data.
        logOut();
        logIn(bob);
        openMates();
        assertEquals(Arrays.asList("Friends", "Alice"), texts(host.view(R.id.fragment_friends_list_view), R.id.section_header, R.id.friend_name));
    }

    @Test
    public void longPressingAFriendDeletesHim() throws Exception {
        Account alice = player("Alice");
        Account bob = player("Bob");
        befriend(alice, bob);
        befriend(alice, player("Carol"));

        logIn(alice);
        openMates();
        // The long press goes to the row's wrapper view, which opens the dialog read below.
        host.longPress(row(host.view(R.id.fragment_friends_list_view), "Bob").findViewById(R.id.wrapper));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first dialog item must be the delete-friend text; its list child at index 0 is
        // tapped next.
        assertEquals(context.getString(R.string.delete_friend_message), shadowOf(dialog).getItems()[0].toString());
        host.tap(dialog.getListView().getChildAt(0));
        host.waitFor("the friend gone", () -> db().getFriends().size() == 1);
        host.settle();
        // Bob's server-side friends array is empty too, so the delete is removed on both sides and
        // not only on Alice's phone.
        assertEquals(0, bob.friends.length());
        assertEquals(Arrays.asList("Friends", "Carol"), texts(host.view(R.id.fragment_friends_list_view), R.id.section_header, R.id.friend_name));
    }

    @Test
    public void anOfferTakesAtMostFiveStickersASideAndIsSentToTheFriend() throws Exception {
        // Each given sticker is held twice with one placed, so Alice has spares 1 and 2 and Bob
        // six spares to offer.
        Account alice = player("Alice", 1, 2);
        Account bob = player("Bob", 3, 4, 33, 34, 35, 65);
        befriend(alice, bob);

        logIn(alice);
        openMates();
        host.tap(row(host.view(R.id.fragment_friends_list_view), "Bob").findViewById(R.id.make_offer_wrapper));
        host.pump();
        TabbedMakeOfferActivity offer = host.front(TabbedMakeOfferActivity.class);
        // The grid is read only after all six of Bob's stickers have loaded into the offer screen.
        host.waitFor("the friend's stickers", () -> offer.getFriendStickerList().size() == 6);
        host.settle();
        RecyclerView friendGrid = page(0).findViewById(R.id.fragment_stickers_list_view);
        List<String> friendStickers = stickerIds(friendGrid);
        assertEquals(6, friendStickers.size());
        // Six taps on six distinct stickers: the sixth must be refused with the warning toast,
        // leaving five selected.
        for (int i = 0; i < 6; i++) {
            host.tap(friendGrid.findViewHolderForAdapterPosition(i).itemView);
        }
        assertEquals(context.getString(R.string.nfc_exchange_maximum_stickers_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(5, offer.getSelectedFriendStickers().size());
        // The send control stays hidden while only the friend's side has a selection.
        assertEquals(View.GONE, host.view(R.id.make_offer_view).getVisibility());

        // Switching to my side shows page 1, the grid of Alice's own spare stickers.
        host.click(R.id.my_side);
        RecyclerView myGrid = page(1).findViewById(R.id.fragment_stickers_list_view);
        // Sorted because the grid's order is not fixed; sorted() compares the ids as strings.
        assertEquals(Arrays.asList("1", "2"), sorted(stickerIds(myGrid)));
        host.tap(myGrid.findViewHolderForAdapterPosition(0).itemView);
        // Sending returns the user to the friends screen while the offer is still on its way to
        // the server.
        host.click(R.id.make_offer_view);
        host.front(FriendsActivity.class);
        // The offer is looked up in Bob's server account, the receiver, as his first and only
        // offer.
        host.waitFor("the offer on the server", () -> bob.offers.length() == 1);
        JSONObject sent = bob.offers.getJSONObject(0);
        assertEquals(alice.email, sent.getString("sender"));
        assertEquals("PENDING", sent.getString("status"));
        // The first five tapped positions are the ones that were accepted; the sixth was the
        // refused tap.
        assertEquals(sorted(friendStickers.subList(0, 5)), sorted(sids(sent.getJSONArray("receiverStickers"))));
        // Alice tapped only her grid's first position, so that one id must be the whole sender
        // side.
        assertEquals(stickerIds(myGrid).subList(0, 1), sids(sent.getJSONArray("senderStickers")));
        Offer stored = db().getOffers().get(0);
        // The app keeps its own copy of the offer, marked as one this user made, with all five
        // receiver stickers.
        assertEquals(OfferSide.MY_OFFER, stored.getOfferSide());
        assertEquals(5, stored.getReceiverStickers().size());
    }

    @Test
    public void offersListsShowReceivedAndSentOpenAndClosedWithTheUnviewedCount() throws Exception {
        // Alice owns 1, 2 and 3 and Bob 33, 34 and 35, so every offer below asks only for stickers
        // the other holds.
        Account alice = player("Alice", 1, 2, 3);
        Account bob = player("Bob", 33, 34, 35);
        befriend(alice, bob);
        // The first offer from Bob stays open: it is the one active received offer and the one
        // unviewed offer.
        ok(new SendOfferRequest(token(bob), alice.email, stickers(33), stickers(1)));
        ok(new SendOfferRequest(token(bob), alice.email, stickers(34), stickers(2)));
        // Cancelling right after sending turns Bob's second offer into a past received offer with
        // status CANCELLED; lastOfferId reads Bob's list, which here holds offers on both his
        // sides.
        ok(new CancelOfferRequest(token(bob), lastOfferId(bob)));
        // Alice's first offer stays open as an active sent offer; her second is rejected by Bob
        // and becomes a past sent one.
        ok(new SendOfferRequest(token(alice), bob.email, stickers(3), stickers(35)));
        ok(new SendOfferRequest(token(alice), bob.email, stickers(1), stickers(34)));
        ok(new RejectOfferRequest(token(bob), lastOfferId(bob)));

        logIn(alice);
        // The badge counts open received offers not yet viewed: one here.
        assertEquals("1", host.<TextView>view(R.id.offers_notification_icon).getText().toString());
        host.click(R.id.offers_image);
        host.front(TabbedOffersActivity.class);
        host.settle();
        // The "1" is the unviewed badge on the open received row; closed rows show their status
        // instead.
        assertEquals(Arrays.asList("Active received offers", "1", "Bob", "Past received offers", "Bob", "CANCELLED"), offerRows(0));
        assertEquals(Arrays.asList("Active sent offers", "Bob", "Past sent offers", "Bob", "REJECTED"), offerRows(1));

        // Position 0 is the section header, so position 1 is the open received offer.
        host.tap(pageList(0).findViewHolderForAdapterPosition(1).itemView);
        host.pump();
        host.front(TabbedOfferDetailsActivity.class);
        host.back();
        host.front(TabbedOffersActivity.class);
        host.settle();
        // Once viewed, the badge on that row is gone and the rest of the list is unchanged.
        assertEquals(Arrays.asList("Active received offers", "Bob", "Past received offers", "Bob", "CANCELLED"), offerRows(0));
        host.back();
        host.front(MainActivity.class);
        // Back on the main screen the badge is hidden, as the unviewed count is now zero.
        assertEquals(View.INVISIBLE, host.view(R.id.offers_notification_icon).getVisibility());
    }

    @Test
    public void acceptingSwapsTheStickersAndAChangedOfferGoesBackAsACounterOffer() throws Exception {
        // Alice has spares 1 and 2; Bob has 33, 34 and 35, enough for a one-sticker offer and a
        // two-sticker offer.
        Account alice = player("Alice", 1, 2);
        Account bob = player("Bob", 33, 34, 35);
        befriend(alice, bob);
        ok(new SendOfferRequest(token(bob), alice.email, stickers(33), stickers(1)));
        String first = lastOfferId(bob);
        ok(new SendOfferRequest(token(bob), alice.email, stickers(34, 35), stickers(2)));
        String second = lastOfferId(bob);

        logIn(alice);
        host.click(R.id.offers_image);
        host.front(TabbedOffersActivity.class);
        host.settle();
        // Row 2 is the earlier offer, whose status the wait below checks; row 1 holds the later
        // one.
        openOfferRow(0, 2);
        assertEquals(Arrays.asList("Friend's stickers", "My stickers"), tabTitles());
        // The earlier offer gives Alice one of Bob's stickers.
        assertEquals("offers 1 stickers", host.<TextView>view(R.id.friend_offering_text).getText().toString());
        host.click(R.id.my_side);
        // With the selection unchanged the button reads accept, not alter.
        assertEquals(context.getString(R.string.accept_offer), host.<TextView>view(R.id.accept_button).getText().toString());
        host.click(R.id.accept_button);
        host.front(TabbedOffersActivity.class);
        // Alice started with two of sticker 1 and none of 33, so after the swap each side holds
        // one of each, checked on both server accounts.
        host.waitFor("the stickers swapped", () -> "ACCEPTED".equals(offer(alice, first).optString("status"))
                && count(alice, 33) == 1 && count(bob, 1) == 1);
        assertEquals(1, count(alice, 1));
        assertEquals(1, count(bob, 33));
        // The app's own sticker store must pick up sticker 33 before the next offer is opened.
        host.waitFor("the new sticker in the app", () -> db().getStickers().stream().anyMatch(s -> s.getStickerId() == 33));

        // a changed selection makes the accept a counter-offer: I give my sticker for the one kept
        host.settle();
        // With the first offer closed, row 1 is now the later offer, giving stickers 34 and 35 for
        // sticker 2.
        openOfferRow(0, 1);
        TabbedOfferDetailsActivity details = host.front(TabbedOfferDetailsActivity.class);
        // Tapping the first sticker image drops it from the selection, leaving one of Bob's two
        // stickers chosen.
        host.tap(page(0).findViewById(R.id.sticker_one_image));
        // Which of 34 or 35 remains depends on the order the page shows them, so it is read back
        // and not assumed.
        long kept = details.getSelectedFriendStickers().get(0).getStickerId();
        assertEquals(1, details.getSelectedFriendStickers().size());
        host.click(R.id.my_side);
        // A changed selection switches the button's label to alter.
        assertEquals(context.getString(R.string.alter_offer), host.<TextView>view(R.id.accept_button).getText().toString());
        host.click(R.id.accept_button);
        // Bob's copy of the offer is marked altered once the counter-offer is stored.
        host.waitFor("the counter-offer on the server", () -> "ALTERED".equals(offer(bob, second).optString("status")));
        JSONObject counter = offer(bob, second);
        assertEquals(alice.email, counter.getString("sender"));
        assertEquals(bob.email, counter.getString("receiver"));
        // In the counter Alice is the sender, giving sticker 2 and asking only for the sticker
        // that stayed selected.
        assertEquals(Collections.singletonList("2"), sids(counter.getJSONArray("senderStickers")));
        assertEquals(Collections.singletonList(String.valueOf(kept)), sids(counter.getJSONArray("receiverStickers")));

        // Bob accepts under the original offer id with no changed sides, which completes the
        // counter-offer.
        ok(new AcceptOfferRequest(token(bob), second, null, null));
        assertEquals(1, count(alice, kept));
        assertEquals(1, count(bob, 2));
        // Bob gave one copy of the kept sticker and no copy of the other, so he still holds two of
        // that one.
        assertEquals(2, count(bob, kept == 34 ? 35 : 34));
    }

    @Test
    public void rejectingAReceivedOfferAndCancellingASentOneClosesThemForBoth() throws Exception {
        Account alice = player("Alice", 1);
        Account bob = player("Bob", 33);
        befriend(alice, bob);
        // Bob sends an offer to Alice and Alice one to Bob, each for the other's only sticker.
        ok(new SendOfferRequest(token(bob), alice.email, stickers(33), stickers(1)));
        String received = lastOfferId(bob);
        ok(new SendOfferRequest(token(alice), bob.email, stickers(1), stickers(33)));
        String sent = lastOfferId(bob);

        logIn(alice);
        host.click(R.id.offers_image);
        host.front(TabbedOffersActivity.class);
        host.settle();
        // Row 1 of the received tab is Bob's offer, the only one there.
        openOfferRow(0, 1);
        host.click(R.id.my_side);
        host.click(R.id.reject_button);
        host.front(TabbedOffersActivity.class);
        host.settle();
        // The sent tab has to be selected before its page list holds the row opened next.
        host.<TabLayout>view(R.id.tab_layout).getTabAt(1).select();
        host.settle();
        openOfferRow(1, 1);
        host.click(R.id.my_side);
        // On a sent offer there is no accept, and the reject button cancels it instead.
        assertEquals(View.INVISIBLE, host.view(R.id.accept_button).getVisibility());
        host.click(R.id.reject_button);
        // The server spells the cancelled status CANCELED, unlike the CANCELLED label the offers
        // list shows.
        host.waitFor("both closed on the server", () -> "CANCELED".equals(offer(bob, sent).optString("status")));
        List<Offer> bobsOffers = offersOf(bob);
        assertEquals("REJECTED", statusOf(bobsOffers, received));
        assertEquals("CANCELED", statusOf(bobsOffers, sent));
        // Both players still hold two copies each, since neither closed offer moved a sticker.
        assertEquals(2, count(alice, 1));
        assertEquals(2, count(bob, 33));
    }

    @Test
    public void nfcExchangeRunsFromTheReceivedMessageThroughTheExchangeScreenToTheServer() throws Exception {
        Account alice = player("Alice", 1, 2);
        Account bob = player("Bob", 33, 34);
        befriend(alice, bob);
        // The NFC feature, hardware and an enabled adapter are all set in the shadows before the
        // exchange screens run.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        logIn(bob);

        // Alice's phone (started first) beams her sticker 1 to Bob's
        String aliceExchange = (System.currentTimeMillis() - 60000) + "_" + alice.email;
        // The intent mimics a beam arriving: an NDEF-discovered action with a text/plain type
        // carrying the message built by beam().
        context.startActivity(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .setClass(context, ShowNFCStickersActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {beam(aliceExchange, "1", bob.email)}));
        host.pump();
        host.front(ShowNFCStickersActivity.class);
        host.settle();
        // The received screen shows just the one sticker Alice sent.
        assertEquals(Collections.singletonList("1"), stickerIds(host.view(R.id.stickers_grid_view)));
        host.tap(host.view(R.id.accept_button));
        ExchangeNFCActivity exchange = host.front(ExchangeNFCActivity.class);
        host.settle();

        // Bob picks his sticker 33 and beams it back
        RecyclerView grid = host.view(R.id.stickers_grid_view);
        assertEquals(Arrays.asList("33", "34"), sorted(stickerIds(grid)));
        // findViewHolderForItemId works because the grid's item ids are sticker ids, as
        // stickerIds() also relies on.
        host.tap(grid.findViewHolderForItemId(33).itemView);
        host.click(R.id.exchange_button);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(exchange));
        // The outgoing message is read from the push callback as Alice's phone would receive it;
        // its first record holds the JSON payload.
        JSONObject bobsBeam = new JSONObject(new String(nfc.getNdefPushMessageCallback().createNdefMessage(null)
                .getRecords()[0].getPayload(), StandardCharsets.UTF_8));
        assertEquals("33", bobsBeam.getString("stickersArray"));
        assertEquals(alice.email, bobsBeam.getString("friendId"));
        // Bob's phone makes its own exchange id ending in his mail, though Alice's earlier one
        // governs the exchange.
        assertTrue(bobsBeam.getString("exchangeId").endsWith("_" + bob.email));

        // Alice's phone takes Bob's stickers and sends the first half under the earlier id
        ok(new SendNfcOfferRequest(token(alice), OfferSide.MY_OFFER, bob.email, aliceExchange, stickers(1), stickers(33)));
        // Completing the push makes Bob's app finish the exchange and send its half to the server.
        nfc.getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        assertEquals(context.getString(R.string.exchange_finished), ShadowToast.getTextOfLatestToast());
        host.waitFor("the exchange on the server", () -> count(bob, 1) == 1 && count(alice, 33) == 1);
        // Alice's half is already on the server, so Bob's app has to send its half as the second
        // one.
        assertTrue(host.server.log().stream().anyMatch(r -> r.contains("nfcRazmena/submitSecond")));
        assertEquals(1, count(alice, 1));
        assertEquals(1, count(bob, 33));
        host.waitFor("the sticker in the app", () -> db().getStickers().stream().anyMatch(s -> s.getStickerId() == 1));
        // The app keeps no local NFC offers once the exchange has finished.
        assertTrue(db().getLocalNfcOffers().isEmpty());
    }

    @Test
    public void invitingFacebookFriendsAndSuggestedPlayersSendsThemFriendRequests() throws Exception {
        // Alice and Bob get Facebook-style identifiers in place of mail addresses, which ties them
        // to the Graph ids used below.
        Account alice = player("Alice", "facebook:fb-alice");
        Account bob = player("Bob", "facebook:fb-bob");
        Account dave = player("Dave");
        Account erin = player("Erin");
        // Dave is Alice's friend and Erin only Dave's, so Erin is the one suggested friend.
        befriend(alice, dave);
        befriend(dave, erin);
        // Carol exists only on Facebook, with no game account, so only Bob should be listed among
        // Facebook friends.
        GraphTestHook.setFriends(new JSONArray()
                .put(graphFriend("fb-bob", "Bob"))
                .put(graphFriend("fb-carol", "Carol")));
        // A current access token good for an hour, for Alice's Facebook id.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-alice", new Date(System.currentTimeMillis() + 3600000)));

        // The app is launched without logIn; the wait below needs a user stored through the
        // Facebook token.
        host.launch();
        host.front(MainActivity.class);
        host.waitFor("the Facebook user", () -> db().getUser() != null);
        host.settle();
        host.click(R.id.profile_button);
        host.front(UserProfileActivity.class);
        host.click(R.id.invite_button);
        host.front(InviteFriendsActivity.class);
        host.waitFor("the invitations", () -> texts(host.view(R.id.friends_list_view), R.id.friend_name).size() == 2);
        host.settle();
        assertEquals(Arrays.asList("Facebook friends", "Bob", "Suggested friends", "Erin"),
                texts(host.view(R.id.friends_list_view), R.id.section_header, R.id.friend_name));

        // Tapping Bob's row selects him before the send button is pressed.
        host.tap(row(host.view(R.id.friends_list_view), "Bob"));
        host.click(R.id.send_friend_request_button);
        host.waitFor("Bob's request", () -> bob.friendRequests.length() == 1);
        // Once the request has been sent, Bob is dropped from the invitation list.
        host.waitFor("Bob off the list", () -> !texts(host.view(R.id.friends_list_view), R.id.friend_name).contains("Bob"));
        host.settle();

        // This control sends the request to the suggested player; the screen then returns to the
        // profile.
        host.click(R.id.invite_button_wrapper);
        host.waitFor("Erin's request", () -> erin.friendRequests.length() == 1);
        host.front(UserProfileActivity.class);
        host.settle();
        assertEquals(alice.email, erin.friendRequests.getJSONObject(0).getJSONObject("sender").getString("email"));
        // sentRequests() sorts the receivers alphabetically, so Erin's mail address comes before
        // Bob's Facebook-prefixed one.
        assertEquals(Arrays.asList(erin.email, bob.email), sentRequests());
    }

    @Test
    public void rankingsNeedTenFriendsAndThenRankThemByPoints() throws Exception {
        Account alice = player("Alice", 1, 2);
        List<Account> friends = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Friends 0 to 8 have no stickers; Friend9 holds three placed stickers, three points,
            // one more than Alice's two.
            Account friend = player("Friend" + i, i < 9 ? new long[0] : new long[] {1, 2, 3});
            friends.add(friend);
            // Only nine friends at first, one short of what the rankings need.
            if (i < 9) {
                befriend(alice, friend);
            }
        }

        logIn(alice);
        host.clickText("Ranks");
        PlayerRankActivity ranks = host.front(PlayerRankActivity.class);
        host.settle();
        // With nine friends the ranks screen shows its overlay and asks the server for no ranking
        // at all.
        assertEquals(View.VISIBLE, host.view(R.id.player_rank_overlay).getVisibility());
        assertFalse(host.server.log().stream().anyMatch(r -> r.contains("getRanking")));
        host.back();

        // The tenth friendship is made on the server; the broadcast below makes the app sync it.
        befriend(alice, friends.get(9));
        host.broadcast("uk.co.zenvovik.premierleague.GENERAL_UPDATE", Collections.<String, String>emptyMap());
        host.waitFor("ten friends in the app", () -> db().countFriends() == 10);
        host.clickText("Ranks");
        PlayerRankActivity ranking = host.front(PlayerRankActivity.class);
        // Eleven entries: ten friends plus the user.
        host.waitFor("the rankings", () -> ranking.getFriends().size() == 11);
        host.settle();
        List<PlayerRank> table = ranking.getFriends();
        assertEquals("Friend9", table.get(0).getUsername());
        assertEquals(3, table.get(0).getPoint());
        assertEquals("Alice", table.get(1).getUsername());
        // Alice's entry is flagged as the user and ranked second, behind Friend9's three points.
        assertTrue(table.get(1).isActualUserInRankings());
        assertEquals(2, table.get(1).getPosition());
        assertEquals("2", host.<TextView>view(R.id.user_points).getText().toString());
        assertEquals(View.VISIBLE, host.view(R.id.viewpager_ranking).getVisibility());
    }

    @Test
    public void sharingTheAppOffersMessengerOrAFacebookPost() throws Exception {
        logIn(player("Alice"));
        openMates();
        host.click(R.id.share_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The share dialog has three items in this order: message, Facebook post, cancel.
        assertEquals(Arrays.asList(context.getString(R.string.send_message_option), context.getString(R.string.post_to_fb_option),
                context.getString(R.string.cancel_button)), Arrays.stream(shadowOf(dialog).getItems()).map(CharSequence::toString)
                .collect(Collectors.toList()));
        // no Messenger here: its store page opens instead
        host.tap(dialog.getListView().getChildAt(0));
        host.pump();
        // The last intent sent outside the app must be a view of the store page for the messaging
        // app.
        Intent store = host.externals().get(host.externals().size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.facebook.orca"), store.getData());
        // no Facebook app here: posting shows nothing
        host.click(R.id.share_button);
        host.tap(ShadowAlertDialog.getLatestAlertDialog().getListView().getChildAt(1));
        host.pump();
        // Still one outside intent: the Facebook post option opened nothing.
        assertEquals(1, host.externals().size());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void offersKeepTheirLimitsAndTheServersReasonReachesTheApp() throws Exception {
        // Alice holds six spares, so the six-sticker offer below is refused for its size and not
        // for missing stickers.
        Account alice = player("Alice", 1, 2, 3, 4, 33, 34);
        Account bob = player("Bob", 35, 65);
        Account carol = player("Carol", 66);
        befriend(alice, bob);

        // Six stickers on one side breaks the one-to-five limit; the server's code and reason
        // reach the app as the error message.
        SendOfferRequest tooMany = new SendOfferRequest(token(alice), bob.email, stickers(1, 2, 3, 4, 33, 34), stickers(35));
        assertEquals(400, AppHost.send(tooMany).getHttpStatus());
        assertEquals("1015|An offer takes 1 to 5 different stickers a side", tooMany.getHttpError().getMessage());
        // An empty side is refused the same way as an oversized one.
        assertEquals(400, AppHost.send(new SendOfferRequest(token(alice), bob.email, stickers(1), stickers())).getHttpStatus());
        // Carol is not Alice's friend, so the offer is forbidden.
        assertEquals(403, AppHost.send(new SendOfferRequest(token(alice), carol.email, stickers(1), stickers(66))).getHttpStatus());
        // Bob does not hold sticker 66, so the offer conflicts with his collection.
        assertEquals(409, AppHost.send(new SendOfferRequest(token(alice), bob.email, stickers(1), stickers(66))).getHttpStatus());

        ok(new SendOfferRequest(token(alice), bob.email, stickers(1, 2, 3, 4, 33), stickers(35)));
        String id = lastOfferId(bob);
        // The offer is visible to both its parties and to no one else.
        assertEquals(Collections.singletonList(id), offersOf(alice).stream().map(Offer::getOfferId).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(id), offersOf(bob).stream().map(Offer::getOfferId).collect(Collectors.toList()));
        assertTrue(offersOf(carol).isEmpty());
        // To a player outside the offer it does not exist, so both accept and reject answer 404.
        assertEquals(404, AppHost.send(new AcceptOfferRequest(token(carol), id, null, null)).getHttpStatus());
        assertEquals(404, AppHost.send(new RejectOfferRequest(token(carol), id)).getHttpStatus());
        // Only the receiver may accept; the sender gets 403.
        assertEquals(403, AppHost.send(new AcceptOfferRequest(token(alice), id, null, null)).getHttpStatus());
        // An accept that changes the sides is held to the same size limit.
        assertEquals(400, AppHost.send(new AcceptOfferRequest(token(bob), id, stickers(35, 65, 1, 2, 3, 4), stickers(1))).getHttpStatus());

        ok(new AcceptOfferRequest(token(bob), id, null, null));
        // An accepted offer is closed: accepting it again or cancelling it conflicts.
        assertEquals(409, AppHost.send(new AcceptOfferRequest(token(bob), id, null, null)).getHttpStatus());
        assertEquals(409, AppHost.send(new CancelOfferRequest(token(alice), id)).getHttpStatus());
        // alice gave her spare 1 away: a second offer of it is refused, and so is accepting an
        // older one once its stickers are gone
        assertEquals(409, AppHost.send(new SendOfferRequest(token(alice), bob.email, stickers(1), stickers(65))).getHttpStatus());
        // Both of Bob's offers ask for Alice's one spare 34; accepting the newer one leaves the
        // older unable to be met.
        ok(new SendOfferRequest(token(bob), alice.email, stickers(65), stickers(34)));
        String older = lastOfferId(bob);
        ok(new SendOfferRequest(token(bob), alice.email, stickers(65), stickers(34)));
        ok(new AcceptOfferRequest(token(alice), lastOfferId(bob), null, null));
        assertEquals(409, AppHost.send(new AcceptOfferRequest(token(alice), older, null, null)).getHttpStatus());
    }

    @Test
    public void friendRequestsAndSearchGoOnlyBetweenTheTwoPlayers() throws Exception {
        Account alice = player("Alice");
        Account bob = player("Bob");
        Account carol = player("Carol");
        befriend(alice, carol);

        // The query matches every test address, yet only Bob comes back: the searcher and her
        // friend Carol are left out.
        SearchFriendsRequest search = new SearchFriendsRequest(token(alice), "mail.example");
        ok(search);
        assertEquals(Collections.singletonList(bob.email), search.getFriends().stream().map(c -> c.getEmail()).collect(Collectors.toList()));
        // A request to oneself is unprocessable, one to a friend conflicts, one to an unknown
        // address is not found.
        assertEquals(422, AppHost.send(new SendFriendRequest(token(alice), alice.email)).getHttpStatus());
        assertEquals(409, AppHost.send(new SendFriendRequest(token(alice), carol.email)).getHttpStatus());
        assertEquals(404, AppHost.send(new SendFriendRequest(token(alice), "nobody@mail.example")).getHttpStatus());

        ok(new SendFriendRequest(token(alice), bob.email));
        // A reverse request while one is pending conflicts instead of making a second one.
        assertEquals(409, AppHost.send(new SendFriendRequest(token(bob), alice.email)).getHttpStatus());
        // Each side's list holds the pending request once, as received or as sent.
        assertEquals(1, friendRequestsOf(alice).size());
        assertEquals(1, friendRequestsOf(bob).size());
        assertTrue(friendRequestsOf(carol).isEmpty());
        // only the receiver accepts; either side can drop it
        assertEquals(404, AppHost.send(new AcceptFriendRequest(token(alice), bob.email)).getHttpStatus());
        // Carol is not part of the request, so it is not found for her.
        assertEquals(404, AppHost.send(new RejectFriendRequest(token(carol), bob.email)).getHttpStatus());
        // The sender drops the request, which removes it for the receiver too.
        ok(new RejectFriendRequest(token(alice), bob.email));
        assertTrue(friendRequestsOf(bob).isEmpty());

        FriendsRequest2 carolsFriends = new FriendsRequest2(token(carol));
        ok(carolsFriends);
        assertEquals(Collections.singletonList(alice.email), carolsFriends.getFriends().stream().map(c -> c.getEmail()).collect(Collectors.toList()));
        // Alice counts as online while her server session lasts; ending it turns her offline in
        // Carol's list.
        assertTrue(carolsFriends.getFriends().get(0).isOnline());
        host.server.endSession(alice);
        ok(carolsFriends = new FriendsRequest2(token(carol)));
        assertFalse(carolsFriends.getFriends().get(0).isOnline());
    }

    @Test
    public void nfcExchangeHalvesMeetInAnyOrderAndMismatchedHalvesMoveNothing() throws Exception {
        Account alice = player("Alice", 1);
        Account bob = player("Bob", 33);
        befriend(alice, bob);

        // Bob's half gives 33 for Alice's 2, but her half below gives 1, so the halves disagree
        // and the server refuses.
        ok(new SendNfcOfferRequest(token(bob), OfferSide.RECEIVED_OFFER, alice.email, "5_" + alice.email, stickers(33), stickers(2)));
        assertEquals(404, AppHost.send(new SendNfcOfferRequest(token(alice), OfferSide.MY_OFFER, bob.email, "5_" + alice.email,
                stickers(1), stickers(33))).getHttpStatus());
        // The refused pair moved nothing: each player still holds two copies.
        assertEquals(2, count(alice, 1));
        assertEquals(2, count(bob, 33));

        // One matching half alone moves no stickers.
        ok(new SendNfcOfferRequest(token(bob), OfferSide.RECEIVED_OFFER, alice.email, "6_" + alice.email, stickers(33), stickers(1)));
        assertEquals(2, count(bob, 33));
        // Alice's half matches Bob's under the same exchange id, so the swap happens: each gives
        // one copy and gains the other's sticker.
        ok(new SendNfcOfferRequest(token(alice), OfferSide.MY_OFFER, bob.email, "6_" + alice.email, stickers(1), stickers(33)));
        assertEquals(1, count(alice, 1));
        assertEquals(1, count(alice, 33));
        assertEquals(1, count(bob, 1));
    }

    @Test
    public void theExchangeIdWithTheEarlierTimeWinsAndNamesTheInitiator() {
        // The manager is fetched through getInstance on the application context, so every call
        // below acts on that one instance.
        NfcOfferManager manager = NfcOfferManager.getInstance(context);
        manager.setOfferId("200_bob@mail.example");
        manager.setOfferId("100_alice@mail.example");
        manager.setOfferId("300_carol@mail.example");
        // Ids without a numeric time before the underscore are ignored, so the earliest timed id,
        // 100, is kept.
        manager.setOfferId("no-time-here");
        manager.setOfferId("later_dave@mail.example");
        assertEquals("100_alice@mail.example", manager.getOfferId());
        // The initiator is the text after the underscore of the kept id.
        assertEquals("alice@mail.example", manager.getInitiatorMail());

        manager.setSentStickers(stickers(1));
        // An offer is complete only with sent stickers, received stickers and a friend all set.
        assertFalse(manager.isOfferComplete());
        manager.setReceivedStickers(stickers(33));
        manager.setFriend(new Contact());
        assertTrue(manager.isOfferComplete());
        // After reset the earlier kept id no longer competes, so the later time 900 is taken.
        manager.reset();
        manager.setOfferId("900_erin@mail.example");
        assertEquals("900_erin@mail.example", manager.getOfferId());
    }

    // ---- steps ----

    private Account player(String name, long... spareStickers) throws Exception {
        // The mail address is the lowercased name at the test domain, so every name must be unique
        // within a test.
        return player(name, name.toLowerCase() + "@mail.example", spareStickers);
    }

    /** A player on the server with two copies (one placed) of each given sticker. */
    private Account player(String name, String email, long... spareStickers) throws Exception {
        // The id is one more than the number of accounts so far, so accounts created in order get
        // 1, 2, 3.
        Account account = new Account(host.server.accounts.size() + 1, email, name, EncryptingHelper.md5(PASSWORD),
                host.server.catalogue.getJSONObject("newAccount"), name.toLowerCase());
        // Two copies with one placed means each listed sticker counts as a point and has one spare
        // to trade.
        for (long id : spareStickers) {
            Account.Owned owned = new Account.Owned();
            owned.count = 2;
            owned.placed = true;
            account.stickers.put(id, owned);
        }
        host.server.accounts.put(account.email, account);
        return account;
    }

    /** The player's token, logging him in on the server (his phone) if he has none. */
    private String token(Account account) {
        // Reuses the account's session if it has one; otherwise it opens one, which also makes the
        // player count as online.
        return account.token != null ? account.token : host.server.newSession(account);
    }

    private void befriend(Account a, Account b) {
        // Order matters: a sends, then b accepts using a's mail as the sender.
        ok(new SendFriendRequest(token(a), b.email));
        ok(new AcceptFriendRequest(token(b), a.email));
    }

    private void logIn(Account account) {
        host.logIn(account.email, PASSWORD);
    }

    private void logOut() {
        // Backs out of nested screens until the main screen is in front, since the profile button
        // is only there.
        while (!(host.front() instanceof MainActivity)) {
            host.back();
        }
        host.click(R.id.profile_button);
        host.front(UserProfileActivity.class);
        host.click(R.id.menu_button);
        host.clickText("Logout");
        host.front(LoginActivity.class);
    }

    private void openMates() {
        host.click(R.id.mates_image);
        host.front(FriendsActivity.class);
        host.settle();
    }

    /** Opens the offer in this row of the received (0) or sent (1) tab. */
    private void openOfferRow(int tab, int position) {
        // Position 0 of each offers list is a section header, so real rows start at 1.
        host.tap(pageList(tab).findViewHolderForAdapterPosition(position).itemView);
        host.pump();
        host.front(TabbedOfferDetailsActivity.class);
        host.settle();
    }

    private List<String> offerRows(int tab) {
        // Four ids cover headers, unviewed badges, friend names and closed statuses, gathered in
        // screen order.
        return texts(pageList(tab), R.id.section_header, R.id.stickers_notification_icon, R.id.friend_name, R.id.offer_status_text);
    }

    private RecyclerView pageList(int tab) {
        return page(tab).findViewById(R.id.fragment_offers_list_view);
    }

    /** The view of this page of the front activity's pager. */
    private View page(int position) {
        // Reads the attached fragment's view, which is non-null only if getItem hands back the
        // fragment already shown.
        return ((FragmentPagerAdapter) host.<ViewPager>view(R.id.viewpager).getAdapter()).getItem(position).getView();
    }

    private List<String> tabTitles() {
        TabLayout tabs = host.view(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    /** The server answers the next such request with 503, then as before. */
    private void failOnce(String method, String path) {
        // A one-element array lets the new handler refer to the previous one, which route returns
        // when it is replaced.
        GameServer.Handler[] served = new GameServer.Handler[1];
        // The first matching request reinstalls the previous handler and then fails with 503, so
        // the second such request is served normally.
        served[0] = host.server.route(method, path, r -> {
            host.server.route(method, path, served[0]);
            throw new GameServer.Failure(503, "Try again later");
        });
    }

    /** The NDEF message ExchangeNFCActivity beams: exchange id, sticker ids, receiver. */
    private static NdefMessage beam(String exchangeId, String stickerIds, String receiver) throws Exception {
        // Same fields as the payload read back from Bob's beam in the NFC test; stickersArray
        // holds the sticker ids as one string.
        JSONObject payload = GameServer.object("exchangeId", exchangeId, "stickersArray", stickerIds,
                "canceledExchangeId", "", "friendId", receiver);
        // The MIME record carries the payload and comes first; the application record names the
        // app's package for Android's NFC dispatch.
        return new NdefMessage(new NdefRecord[] {
                NdefRecord.createMime("text/plain", payload.toString().getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createApplicationRecord("uk.co.zenvovik.premierleague")});
    }

    private static JSONObject graphFriend(String id, String name) throws Exception {
        // Shaped like a Graph friend entry: id, name, and the picture URL nested under picture and
        // data.
        return new JSONObject().put("id", id).put("name", name)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "http://stickers.example/img/" + id + ".jpg")));
    }

    // ---- the other phones and the server ----

    private static void ok(HttpRequest request) {
        RequestFinishedListener listener = AppHost.send(request);
        // Fails the test with the server's error message, so a refused step shows the server's
        // reason.
        assertTrue(request.getHttpError().getMessage(), listener.isSuccessStatus());
    }

    private List<FriendRequest> friendRequestsOf(Account account) {
        // Holds requests in both directions for the account, received and sent.
        FriendRequestsRequest request = new FriendRequestsRequest(token(account));
        ok(request);
        return request.getFriendRequests();
    }

    private List<Offer> offersOf(Account account) {
        OffersRequest2 request = new OffersRequest2(token(account));
        ok(request);
        return request.getOffers();
    }

    private static String statusOf(List<Offer> offers, String id) {
        // A missing id makes get() throw and fail the test; the status enum's name is returned.
        return offers.stream().filter(o -> o.getOfferId().equals(id)).findFirst().get().getStatus().name();
    }

    private static String lastOfferId(Account account) throws Exception {
        // The last entry of the account's server-side offer array, the most recent offer that
        // touched him.
        return account.offers.getJSONObject(account.offers.length() - 1).getString("id");
    }

    private static JSONObject offer(Account account, String id) {
        for (int i = 0; i < account.offers.length(); i++) {
            if (id.equals(account.offers.optJSONObject(i).optString("id"))) {
                return account.offers.optJSONObject(i);
            }
        }
        // An absent offer yields an empty object, so optString gives an empty status and waitFor
        // keeps polling instead of throwing.
        return new JSONObject();
    }

    private static int count(Account account, long stickerId) {
        Account.Owned owned = account.stickers.get(stickerId);
        // A sticker the account never held counts as zero.
        return owned == null ? 0 : owned.count;
    }

    /** The receivers of the user's sent requests as the app stores them. */
    private List<String> sentRequests() {
        // Sorted so the result does not depend on the order the app stores requests.
        return db().getSentFriendRequests().stream().map(r -> r.getReceiver().getEmail()).sorted().collect(Collectors.toList());
    }

    private static List<Sticker> stickers(long... ids) {
        // Only the id is set; the request classes here are given nothing else about each sticker.
        List<Sticker> stickers = new ArrayList<>();
        for (long id : ids) {
            Sticker sticker = new Sticker();
            sticker.setStickerId(id);
            stickers.add(sticker);
        }
        return stickers;
    }

    private static List<String> sids(JSONArray stickers) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < stickers.length(); i++) {
            // Each entry's sid is read as a number and turned into text so it can be compared with
            // stickerIds() output.
            ids.add(String.valueOf(stickers.optJSONObject(i).optLong("sid")));
        }
        return ids;
    }

    // ---- the screen ----

    /** The row (list item) of the list that shows this name. */
    private static View row(View list, String name) {
        // Only the list's direct children are searched, which are its item rows.
        ViewGroup items = (ViewGroup) list;
        for (int i = 0; i < items.getChildCount(); i++) {
            if (texts(items.getChildAt(i), R.id.friend_name).contains(name)) {
                return items.getChildAt(i);
            }
        }
        // The message lists the names that were shown, to make a missing row easy to see.
        throw new AssertionError("No row " + name + " in " + texts(list, R.id.friend_name));
    }

    /** Texts of the shown views with these ids under root, in screen order. */
    private static List<String> texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        collect(root, ids, texts);
        return texts;
    }

    private static void collect(View view, int[] ids, List<String> texts) {
        // A hidden or gone view and everything under it are skipped, so hidden headers or circles
        // never reach the list.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int id : ids) {
            // A view matching several ids is added once per matching id, in the ids' order.
            if (view.getId() == id && view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        // Depth-first, parent before children, gives top-to-bottom order for the list layouts read
        // here.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), ids, texts);
            }
        }
    }

    /** The ids of the stickers a grid shows, in its order. */
    private static List<String> stickerIds(RecyclerView grid) {
        List<String> ids = new ArrayList<>();
        // getItemId is taken as the sticker id, so adapters here must report sticker ids as item
        // ids.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            ids.add(String.valueOf(grid.getAdapter().getItemId(i)));
        }
        return ids;
    }

    private static List<String> sorted(List<String> list) {
        // A sorted copy leaves the caller's list untouched; the sort is by text, so "35" sorts
        // before "4".
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    private DatabaseManager db() {
        // The app's database singleton, read directly to see what the app has stored.
        return DatabaseManager.getInstance(context);
    }
}
