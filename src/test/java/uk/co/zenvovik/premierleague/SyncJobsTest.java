/*
 * Drives the whole app under Robolectric through AppHost against an in-process GameServer. Each
 * test registers Alice, creates other players straight in the server's account map and sends their
 * HTTP requests as their own phones would. It then makes the app sync through a GENERAL_UPDATE
 * broadcast, UpdateService's scheduled job or a "pushy.me" broadcast, and checks the app's
 * database, the views in front, the posted notifications and the server's request log. startHost
 * and stopHost give each test a fresh host. The helpers at the end find views by walking the front
 * window's view tree and read private fields by reflection.
 */
package uk.co.zenvovik.premierleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import gameserver.Account;
import gameserver.GameRoutes;
import gameserver.GameServer;
import me.pushy.sdk.Pushy;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.StickersFirebaseMessagingService;
import uk.co.zenvovik.premierleague.services.UpdateService;
import uk.co.zenvovik.premierleague.ui.AlbumActivity;
import uk.co.zenvovik.premierleague.ui.CreditsActivity;
import uk.co.zenvovik.premierleague.ui.FriendsActivity;
import uk.co.zenvovik.premierleague.ui.GamesActivity;
import uk.co.zenvovik.premierleague.ui.MainActivity;
import uk.co.zenvovik.premierleague.ui.SettingsActivity;
import uk.co.zenvovik.premierleague.ui.StickerAlbumActivity;
import uk.co.zenvovik.premierleague.ui.StickerInfoActivity;
import uk.co.zenvovik.premierleague.ui.StickersActivity;
import uk.co.zenvovik.premierleague.ui.TabbedOfferDetailsActivity;
import uk.co.zenvovik.premierleague.ui.TabbedOffersActivity;
import uk.co.zenvovik.premierleague.ui.UserProfileActivity;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.http.request.AcceptFriendRequest;
import uk.co.zenvovik.premierleague.utils.http.request.HttpRequest;
import uk.co.zenvovik.premierleague.utils.http.request.SendFriendRequest;
import uk.co.zenvovik.premierleague.utils.http.request.tapgame.GameInvitationRequest;
import uk.co.zenvovik.premierleague.utils.http.request.tapgame.GameStatusRequest;
import uk.co.zenvovik.premierleague.utils.intro.IntroManager;

/**
 * Jobs S12-S14 (background sync, push messages and their notifications, sounds and the first-run
 * intro), each run from the app's start with a registered user against the stand-in game server,
 * as AppHost hosts it; the other players act from their own phones (requests sent by the test).
 * Then the rules these jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * Alice's login; PASSWORD is also given, md5-hashed, to every other player that player()
     * creates.
     */
    private static final String MAIL = "alice@mail.example";
    private static final String PASSWORD = "secret1";
    /**
     * Action of the broadcast that makes the app sync at once rather than wait for UpdateService's
     * periodic job.
     */
    private static final String GENERAL_UPDATE = "uk.co.zenvovik.premierleague.GENERAL_UPDATE";

    private AppHost host;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every media player shadow created during one test, in order of creation; JUnit makes a new
     * instance for each test, so the list starts empty each time. created() and musicPlaying()
     * search it by source resource id.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
        // The listener is set before any test step runs, so every player the app creates from here
        // on lands in players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopHost() {
        // Runs after a failing test too, so the server and app are always torn down before the
        // next test starts.
        host.stop();
    }

    // ---- S12 background sync ----

    @Test
    public void thePeriodicSyncShowsAnotherPlayersRequestAndAsksBeforeUsingMobileData() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        network(ConnectivityManager.TYPE_MOBILE);
        // Bob exists only in the server's map; his friend request goes over HTTP as if sent from
        // his own phone.
        ok(new SendFriendRequest(token(player("Bob")), MAIL));

        // Only the job itself is handed to the service's executor, so the badge and request are
        // awaited rather than assumed.
        runPeriodicUpdate();
        host.waitFor("the friend request badge", () -> "1".equals(shownText(R.id.mates_notification_icon)));
        String picture = waitForRequestFrom("Bob");
        // The negative button is the answer that lets the picture download go ahead on mobile
        // data; the next test shows that the positive one defers it.
        host.tap(noWiFiDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        host.waitFor("Bob's picture", () -> FileUtils.fileExistsInImageFolder(picture, false));
        // Answering the question dismisses it: no showing dialog carries its title any more.
        assertNull(shownDialog(context.getString(R.string.no_wifi_dialog_title)));
    }

    @Test
    public void declinedMobileDataWaitsForWiFiThenTheOpenListShowsThePicture() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        network(ConnectivityManager.TYPE_MOBILE);
        ok(new SendFriendRequest(token(player("Bob")), MAIL));
        // An empty extras map: the broadcast alone triggers the sync.
        host.broadcast(GENERAL_UPDATE, Collections.<String, String>emptyMap());
        String picture = waitForRequestFrom("Bob");
        // Choosing to wait for Wi-Fi: after settling, the picture file must still be absent.
        host.tap(noWiFiDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        host.settle();
        assertFalse(FileUtils.fileExistsInImageFolder(picture, false));

        openMates();
        // A one-element array, because the anonymous observer cannot assign a captured local.
        int[] refreshes = new int[1];
        // Registered before the network changes, so any redraw caused by the downloaded picture is
        // counted.
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        // This change is not broadcast (see network()), so the picture appears only if the app's
        // image worker reads the network on its own.
        network(ConnectivityManager.TYPE_WIFI);
        host.waitFor("Bob's picture", () -> FileUtils.fileExistsInImageFolder(picture, false));
        host.waitFor("the list shown again", () -> refreshes[0] > 0);
    }

    @Test
    public void aChangeTheServerMissedIsSentAgainAtTheNextSync() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        Account bob = player("Bob");
        ok(new SendFriendRequest(token(bob), MAIL));
        host.broadcast(GENERAL_UPDATE, Collections.<String, String>emptyMap());
        waitForRequestFrom("Bob");
        // route returns the handler it replaces; the real accept handler is kept here and put back
        // after the refusal.
        GameServer.Handler accept = host.server.route("POST", "/api/user/friends/accept-request", r -> {
            throw new GameServer.Failure(503, "Try again later");
        });

        openMates();
        host.tap(row("Bob").findViewById(R.id.accept_button));
        // Waits until exactly one accept request is logged, i.e. the one the server refused with
        // 503.
        host.waitFor("the refused answer", () -> requests("friends/accept-request") == 1);
        host.settle();
        // The refused accept leaves the request in the local table and no friend on Bob's account.
        assertEquals(1, db().getLocalFriendRequests().size());
        assertEquals(0, bob.friends.length());

        // The real handler is back, so the resend at the next sync can succeed.
        host.server.route("POST", "/api/user/friends/accept-request", accept);
        host.broadcast(GENERAL_UPDATE, Collections.<String, String>emptyMap());
        // Bob's friends array growing to one shows the pending accept was sent again without a new
        // tap.
        host.waitFor("the friendship on the server", () -> bob.friends.length() == 1);
        host.settle();
        // The local request is removed only after the server took the accept.
        assertEquals(0, db().getLocalFriendRequests().size());
    }

    @Test
    public void aSecondReadyBagShowsTheReadyClockAndItsBadgeAgain() {
        host.register("Alice", MAIL, PASSWORD);
        // The account object is the server's own, so changing its fields changes what the next
        // sync reads.
        Account alice = host.server.accounts.get(MAIL);
        alice.creditsSilver = 50;
        // One hour ahead, the bag is not ready: shownText returns null because the badge is hidden
        // or absent.
        alice.nextBagAt = System.currentTimeMillis() + 3600000;
        host.broadcast(GENERAL_UPDATE, Collections.<String, String>emptyMap());
        host.waitFor("the clock", () -> shownText(R.id.watch_notification_icon) == null);
        // Now the bag is ready, so the next sync must show the badge with "1".
        alice.nextBagAt = System.currentTimeMillis();
        host.broadcast(GENERAL_UPDATE, Collections.<String, String>emptyMap());
        host.waitFor("the badge", () -> "1".equals(shownText(R.id.watch_notification_icon)));
        // The clock image must then be created from the watch_25 drawable resource.
        assertEquals(R.drawable.watch_25, shadowOf(host.<ImageView>view(R.id.watch_image).getDrawable()).getCreatedFromResId());
    }

    // ---- S13 push messages ----

    @Test
    public void pushMessagesBecomeNotificationsThatOpenTheirScreen() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        // The app's Pushy token must be stored on the server under the key "Pushy" after
        // registration.
        assertEquals(Pushy.register(context), host.server.accounts.get(MAIL).deviceTokens.get("Pushy"));
        ok(new SendFriendRequest(token(player("Bob")), MAIL));
        // With the profile screen in front, no notification is cancelled by the screen showing its
        // items, as the main screen does for some (see
        // theScreenInFrontCancelsTheNotificationsOfWhatItShows).
        openProfile();

        // status() carries Alice's current versions on the server, which now include Bob's
        // request.
        push("Status", status());
        Notification mates = posted(Constants.MATES_NOTIFICATION_ID);
        assertEquals(context.getString(R.string.friend_request_status_notification_text), text(mates));
        host.tap(mates);
        host.front(FriendsActivity.class);
        host.waitFor("Bob's request in the list", () -> shownTexts(R.id.friend_name).contains("Bob"));

        // The Firebase service is built directly and fed a message with a notification part and no
        // data.
        StickersFirebaseMessagingService firebase = Robolectric.buildService(StickersFirebaseMessagingService.class).create().get();
        firebase.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap(),
                new RemoteMessage.Notification("News", "A new album is out")));
        Notification news = posted(Constants.GENERAL_NOTIFICATION_ID);
        assertEquals("A new album is out", text(news));
        // The history size is taken before the tap, so a MainActivity already in the history
        // cannot satisfy the wait.
        int opened = host.history().size();
        host.tap(news);
        host.waitFor("the main screen", () -> host.front() instanceof MainActivity && host.history().size() > opened);
    }

    @Test
    public void eachPushOpensItsScreenAndNoneIsShownForAnotherUserOrNoChange() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        openProfile();

        // status() repeats the versions the app already has after registration, so nothing changed
        // and nothing may be posted.
        push("Status", status());
        // A General push for another user, and a Tap_request whose game was already accepted, must
        // both be dropped.
        push("General", body(user("bob@mail.example")));
        push("Tap_request", body(tapRequest("ACCEPTED")));
        assertEquals(0, notifications().size());

        // Only the offers version changes (to 5), giving the offers notification that opens
        // TabbedOffersActivity.
        push("Status", body(user(MAIL), "versions", versions(0, 0, 5)));
        opens(posted(Constants.OFFERS_NOTIFICATION_ID), TabbedOffersActivity.class);
        // A change of the friends version yields friend_status_notification_text, whereas a friend
        // request change yields friend_request_status_notification_text as in the test above.
        push("Status", body(user(MAIL), "versions", versions(7, 0, 5)));
        assertEquals(context.getString(R.string.friend_status_notification_text), text(posted(Constants.MATES_NOTIFICATION_ID)));
        push("FreeBag", body(user(MAIL)));
        opens(posted(Constants.NEW_PACK_NOTIFICATION_ID), CreditsActivity.class);
        push("General", body(user(MAIL)));
        assertEquals(context.getString(R.string.new_status_notification_text), text(posted(Constants.GENERAL_NOTIFICATION_ID)));
        opens(posted(Constants.GENERAL_NOTIFICATION_ID), MainActivity.class);

        // A newly created tap game gives a notification with Bob's name and two actions; opening
        // it leaves GamesActivity showing the same text in a dialog.
        push("Tap_request", body(tapRequest("CREATED")));
        Notification tap = posted(Constants.TAP_NOTIFICATION_ID);
        assertEquals(context.getString(R.string.tap_request_notification_text, "Bob"), text(tap));
        assertEquals(2, tap.actions.length);
        opens(tap, GamesActivity.class);
        assertNotNull(shownDialog(context.getString(R.string.tap_request_notification_text, "Bob")));
    }

    @Test
    public void theScreenInFrontCancelsTheNotificationsOfWhatItShows() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        push("General", body(user(MAIL)));
        push("FreeBag", body(user(MAIL)));
        // Registration leaves the main screen in front, which cancels General and FreeBag
        // notifications at once but keeps the offers one.
        push("Status", body(user(MAIL), "versions", versions(0, 0, 5)));
        assertNull(notifications().getNotification(Constants.GENERAL_NOTIFICATION_ID));
        assertNull(notifications().getNotification(Constants.NEW_PACK_NOTIFICATION_ID));
        assertNotNull(notifications().getNotification(Constants.OFFERS_NOTIFICATION_ID));

        // With the friends screen in front, a friends-list change is cancelled but a General push
        // is not.
        openMates();
        push("Status", body(user(MAIL), "versions", versions(0, 7, 0)));
        assertNull(notifications().getNotification(Constants.MATES_NOTIFICATION_ID));
        push("General", body(user(MAIL)));
        assertNotNull(notifications().getNotification(Constants.GENERAL_NOTIFICATION_ID));

        host.back();
        host.front(MainActivity.class);
        // Opening the offers screen clears the existing offers notification, and a later offers
        // change is cancelled as it arrives.
        host.click(R.id.offers_image);
        host.front(TabbedOffersActivity.class);
        assertNull(notifications().getNotification(Constants.OFFERS_NOTIFICATION_ID));
        push("Status", body(user(MAIL), "versions", versions(0, 0, 6)));
        assertNull(notifications().getNotification(Constants.OFFERS_NOTIFICATION_ID));
    }

    @Test
    public void aNotificationTappedWhileTheAppIsClosedOpensItsScreenAndTheAppStillSyncs() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        Account bob = player("Bob");
        ok(new SendFriendRequest(token(bob), MAIL));
        push("Status", status());
        Notification mates = posted(Constants.MATES_NOTIFICATION_ID);

        host.closeApp();
        // The log size before the tap, so only requests made after reopening are searched for the
        // user info call.
        int before = host.server.log().size();
        host.tap(mates);
        host.front(FriendsActivity.class);
        // Opening from a notification with the app closed must still validate the user's token and
        // call /app/userBasicInfo.
        host.waitFor("the token validated", () -> StickersApplication.isUserValidated());
        assertTrue(host.server.log().subList(before, host.server.log().size()).stream().anyMatch(r -> r.contains("/app/userBasicInfo")));

        ok(new SendFriendRequest(token(player("Carol")), MAIL));
        // A later GENERAL_UPDATE must still reach the friends screen opened from the notification.
        host.broadcast(GENERAL_UPDATE, Collections.<String, String>emptyMap());
        host.waitFor("Carol's request in the list", () -> shownTexts(R.id.friend_name).contains("Carol"));
    }

    @Test
    public void aTapInvitationRejectedFromItsNotificationReachesTheServerAlsoWhenTheAppWasClosed() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        Account bob = player("Bob");
        ok(new SendFriendRequest(token(bob), MAIL));
        // Alice accepts with her own server token, so the two are friends before Bob sends the
        // invitation.
        ok(new AcceptFriendRequest(host.server.accounts.get(MAIL).token, bob.email));
        GameInvitationRequest invitation = new GameInvitationRequest(token(bob), "", MAIL);
        ok(invitation);
        // The game id comes from the data the server returned to Bob's invitation request.
        String game = new JSONObject(invitation.getGameData()).getString("gameId");
        // The server records what it pushes to each user; the last entry for Alice, the
        // invitation, is replayed to the app as Pushy would deliver it.
        List<JSONObject> pushes = GameRoutes.of(host.server).pushes(MAIL);
        JSONObject invited = pushes.get(pushes.size() - 1);
        push(invited.getString("type"), invited.getJSONObject("body").toString());
        Notification tap = posted(Constants.TAP_NOTIFICATION_ID);

        host.closeApp();
        // The notification's first action is tapped with the app closed; the result is read back
        // through Bob's own status request.
        host.tap(tap.actions[0]);
        host.waitFor("the rejection on the server", () -> "REJECTED".equals(gameStatus(bob, game)));
        assertNull(notifications().getNotification(Constants.TAP_NOTIFICATION_ID));
    }

    // ---- S14 sounds and the intro ----

    @Test
    public void soundsPlayAsTheSettingsAllow() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        // Registration must leave a sound service in place, with background music off by default.
        assertNotNull(StickersApplication.getSoundService());
        assertFalse(musicPlaying());

        openProfile();
        // One profile save with sounds on creates exactly one general_action player.
        changeName("Alice2");
        host.waitFor("the change's sound", () -> created(R.raw.general_action) == 1);

        host.click(R.id.menu_button);
        host.clickText("Settings");
        host.front(SettingsActivity.class);
        // Turning off game sounds in the settings, then returning to the main screen through the
        // profile screen.
        host.click(R.id.game_sounds_switch_button);
        host.back();
        host.front(UserProfileActivity.class);
        host.back(); // Done is enabled again when the profile screen opens anew
        host.front(MainActivity.class);
        openProfile();
        changeName("Alice3");
        host.settle();
        // The count stays at one: with game sounds off, the second save creates no player.
        assertEquals(1, created(R.raw.general_action));
        assertFalse(musicPlaying());

        // commit writes synchronously, so the restarted app reads music as enabled when it starts.
        prefs().edit().putBoolean("backgroundMusicEnabled", true).commit();
        host.restart();
        host.front(MainActivity.class);
        host.settle();
        assertTrue(musicPlaying());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720x1280 phone
    public void aNewPlayerWalksTheFirstRunIntroWithTheWelcomeFriendAndOffersUntilItsButtonEndsIt() throws Exception {
        // The catalogue's sticker list arrives after the main screen is back, as on a phone's
        // network: the app then takes this start for the first run.
        CountDownLatch mainScreen = new CountDownLatch(1);
        // route returns the handler it replaces; the catalogue's own handler is kept and wrapped
        // on the next line.
        GameServer.Handler stickers = host.server.route("GET", "/app/stickers", null);
        host.server.route("GET", "/app/stickers", r -> {
            // await returns false after 20 seconds without throwing, and the reply is then sent
            // anyway.
            mainScreen.await(20, TimeUnit.SECONDS);
            return stickers.handle(r);
        });
        host.sendRegistration("Alice", MAIL, PASSWORD);
        host.front(MainActivity.class);
        // Releasing the latch lets the sticker list reply only once the main screen is in front.
        mainScreen.countDown();
        // Each step waits until IntroManager's stage count equals the number and a showcase is
        // showing on the screen in front.
        step(1); // the friends button
        host.click(R.id.mates_image);
        host.front(FriendsActivity.class);
        step(2); // the server's welcome: Demo Crew's request, to accept
        host.tap(row("Demo Crew").findViewById(R.id.accept_button));
        host.pump();
        step(3); // back
        // Accepting Demo Crew must bring three offers into the local database before going back.
        host.waitFor("Demo Crew's offers", () -> db().getOffers().size() == 3);
        host.click(R.id.back_content_button);
        host.front(MainActivity.class);
        step(4); // the offers button
        host.click(R.id.offers_image);
        host.front(TabbedOffersActivity.class);
        step(5); // the first offer
        // The step's comment takes the row at adapter position 1 as the first offer.
        host.tap(list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.friend_image));
        host.pump();
        host.front(TabbedOfferDetailsActivity.class);
        step(6); // on to my side
        host.click(R.id.swipe_button);
        // Moves the clock one second so the page slide finishes before the accept button is
        // clicked.
        host.advance(1000); // the page slides over
        step(7); // accept
        host.click(R.id.accept_button);
        host.front(TabbedOffersActivity.class);
        step(8); // back
        Account alice = host.server.accounts.get(MAIL);
        // The accepted offer must leave three stickers both in the local database and on Alice's
        // server account.
        host.waitFor("the stickers given", () -> db().getStickers().size() == 3 && alice.stickers.size() == 3);
        host.click(R.id.back_content_button);
        host.front(MainActivity.class);
        step(9); // the stickers button
        host.click(R.id.stickers_image);
        host.front(StickersActivity.class);
        step(10); // all stickers
        ListView albums = host.view(R.id.club_list);
        // The club list's first row must be the all-stickers entry, the one tapped next.
        assertEquals(context.getString(R.string.title_list_item_all_stickers),
                ((TextView) albums.getChildAt(0).findViewById(R.id.club_name)).getText().toString());
        host.tap(albums.getChildAt(0));
        host.pump();
        host.front(StickerAlbumActivity.class);
        step(11); // the first sticker
        host.tap(list().getChildAt(0).findViewById(R.id.sticker_image));
        host.pump();
        host.front(StickerInfoActivity.class);
        step(12); // place it
        host.click(R.id.place_sticker_button);
        host.front(AlbumActivity.class);
        step(13); // the end
        ShowcaseView end = showcase();
        View window = host.front().getWindow().getDecorView();
        // The final showcase's highlighted point must lie within the window's bounds.
        assertTrue(end.getShowcaseX() >= 0 && end.getShowcaseX() < window.getWidth()
                && end.getShowcaseY() >= 0 && end.getShowcaseY() < window.getHeight());
        // The showcase's text drawer and its layouts are private, so they are read by reflection.
        Object words = field(end, "textDrawer");
        Layout title = (Layout) field(words, "titleLayout"); // made as the words are drawn
        assertEquals(context.getString(R.string.intro_finish_tutorial_title), title.getText().toString());
        // Element 1 of mBestTextPosition is taken as the text's top; title plus body height from
        // there must fit within the window.
        float top = ((float[]) field(words, "mBestTextPosition"))[1];
        assertTrue(top + title.getHeight() + ((Layout) field(words, "textLayout")).getHeight() <= window.getHeight());
        host.tap(end.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button));
        host.settle();
        // The end button stops the intro and leaves its stage at 13.
        assertFalse(prefs().getBoolean("intro_running", true));
        assertEquals(13, prefs().getInt("intro_stage", 0));
    }

    // ---- steps ----

    private void openProfile() {
        host.click(R.id.profile_button);
        host.front(UserProfileActivity.class);
    }

    /**
     * Settles after opening, so the list's rows are laid out before a caller searches them.
     */
    private void openMates() {
        host.click(R.id.mates_image);
        host.front(FriendsActivity.class);
        host.settle();
    }

    private void changeName(String name) {
        // The form needs the old password as well as the new name before Done saves it.
        host.type(R.id.username, name);
        host.type(R.id.old_password, PASSWORD);
        host.click(R.id.done_button);
        // Done only sends the change, so the server's account is polled until it holds the new
        // name.
        host.waitFor("the new name", () -> name.equals(host.server.accounts.get(MAIL).username));
        host.settle();
    }

    /** Waits for the request of this player in the app's database and returns his picture's file name. */
    private String waitForRequestFrom(String name) {
        // Polls the database until a received request's sender has this username, then reads the
        // sender's image path from the first match.
        host.waitFor(name + "'s request", () -> db().getReceivedFriendRequests().stream()
                .anyMatch(request -> request.getSender().getUsername().equals(name)));
        host.settle();
        return db().getReceivedFriendRequests().stream().filter(request -> request.getSender().getUsername().equals(name))
                .findFirst().get().getSender().getImagePath();
    }

    /**
     * The phone changes to this kind of network. The change to mobile data is broadcast as Android
     * does; the change back to Wi-Fi is not: Picasso 2.5.2 then raises its thread count, which this
     * JVM's ThreadPoolExecutor refuses (core size over the maximum), killing its dispatcher. The
     * app's image worker reads the network itself.
     */
    private void network(int type) {
        // The shadow's active network is replaced with a connected one of the given type.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        if (type != ConnectivityManager.TYPE_WIFI) {
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Pumping lets receivers of the connectivity broadcast run before the caller continues.
        host.pump();
    }

    /**
     * Waits for the question, then looks it up again to return it, since the wait only yields a
     * boolean.
     */
    private AlertDialog noWiFiDialog() {
        host.waitFor("the mobile data question", () -> shownDialog(context.getString(R.string.no_wifi_dialog_title)) != null);
        return (AlertDialog) shownDialog(context.getString(R.string.no_wifi_dialog_title));
    }

    /** The dialog on show with this text (the main screen may show others, such as its invitation to invite friends). */
    private static Dialog shownDialog(String text) {
        // Each listed dialog is also checked with isShowing, so one that was shown and since
        // dismissed is skipped; its text is matched against every TextView in its window.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** UpdateService's periodic job, run on its scheduler as when its 30 minutes are up. */
    private void runPeriodicUpdate() throws Exception {
        // host.service returns the running UpdateService; its private scheduler and updateJob are
        // read by reflection, and execute runs the job now instead of after its delay.
        UpdateService service = host.service(UpdateService.class);
        ((ScheduledExecutorService) field(service, "scheduler")).execute((Runnable) field(service, "updateJob"));
    }


    // ---- push messages and notifications ----

    /** Pushy delivers a message to the app as its broadcast. */
    private void push(String type, String body) {
        // Pump and settle let the receiver post or cancel its notification before the caller
        // checks.
        context.sendBroadcast(new Intent("pushy.me").putExtra("type", type).putExtra("body", body));
        host.pump();
        host.settle();
    }

    /** What the server pushes when the player's lists change: their versions. */
    private String status() {
        // Built from the account's live versions map, so it reflects every change the server has
        // recorded so far.
        return body(user(MAIL), "versions", new JSONObject(host.server.accounts.get(MAIL).versions));
    }

    private static JSONObject user(String mail) {
        return GameServer.object("userId", mail);
    }

    /**
     * Puts key/value pairs into base, which it changes, then serialises it; for example
     * body(user(MAIL), "versions", versions(0, 0, 5)) gives userId plus a versions object with
     * friends 0, friendRequests 0 and offers 5.
     */
    private static String body(JSONObject base, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                base.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (org.json.JSONException e) {
            // Rethrown unchecked so callers need not declare JSONException.
            throw new IllegalArgumentException(e);
        }
        return base.toString();
    }

    private static JSONObject versions(int friends, int friendRequests, int offers) {
        return GameServer.object("friends", friends, "friendRequests", friendRequests, "offers", offers);
    }

    private static JSONObject tapRequest(String status) {
        // A fixed game id and opponent name, so the notification text can be checked against
        // "Bob".
        return GameServer.object("userId", MAIL, "againstName", "Bob", "gameStatus", status, "gameId", "game-7");
    }

    private ShadowNotificationManager notifications() {
        // The shadow records what the app posted and cancelled, so notifications can be read back
        // by id.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification posted(int id) {
        Notification notification = notifications().getNotification(id);
        // On failure the message lists every posted notification, showing which ids did arrive.
        assertNotNull("no notification " + id + " in " + notifications().getAllNotifications(), notification);
        return notification;
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null", so the comparison fails rather than
        // throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The tap, from the profile screen, opens the main screen anew, which opens this screen (or
     * stays); then back to the profile screen, unless this screen shows a question.
     */
    private void opens(Notification notification, Class<?> screen) throws Exception {
        int opened = host.history().size();
        host.tap(notification);
        // The history must grow as well, so a screen of the same class already in front does not
        // end the wait.
        host.waitFor(screen.getSimpleName(), () -> screen.isInstance(host.front()) && host.history().size() > opened);
        host.settle();
        assertTrue(screen.isInstance(host.front()));
        // GamesActivity keeps its question dialog in front for the caller to check, so that path
        // stops here.
        if (screen != GamesActivity.class) {
            // the tap replaced the task: back to its main screen, and on to the profile screen
            while (!(host.front() instanceof MainActivity)) {
                // Backs out until the main screen is in front, then reopens the profile screen as
                // each push check expects.
                host.back();
            }
            openProfile();
        }
    }

    // ---- sounds and the intro ----

    private int created(int sound) {
        // Counts how many players were created for this sound resource, whether or not they
        // played.
        return (int) players.stream().filter(player -> player.getSourceResId() == sound).count();
    }

    private boolean musicPlaying() {
        // Music counts as playing only if a listing_bags player is in the STARTED state.
        return players.stream().anyMatch(player -> player.getSourceResId() == R.raw.listing_bags
                && player.getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** Waits for this step of the intro, shown on the screen in front. */
    private void step(int step) {
        host.waitFor("intro step " + step, () -> IntroManager.getInstance(context).getIntroCatalogSize() == step);
        host.settle();
        // The showcase must be on show, not just present in the view tree.
        assertTrue(showcase().isShowing());
    }

    private ShowcaseView showcase() {
        List<View> found = new ArrayList<>();
        find(host.front().getWindow().getDecorView(), ShowcaseView.class, found);
        // Hidden showcases are dropped; exactly one must remain on show.
        found.removeIf(view -> !((ShowcaseView) view).isShowing());
        assertEquals(1, found.size());
        return (ShowcaseView) found.get(0);
    }

    // ---- the other phones and the server ----

    /** A player on the server, as his own registration made him. */
    private Account player(String name) {
        return player(name, name.toLowerCase() + "@mail.example");
    }

    private Account player(String name, String mail) {
        // The id is the current account count plus one; the last argument turns the name to lower
        // case with spaces as hyphens, e.g. "Demo Crew" gives "demo-crew".
        Account account = new Account(host.server.accounts.size() + 1, mail, name, EncryptingHelper.md5(PASSWORD),
                host.server.catalogue.optJSONObject("newAccount"), name.toLowerCase().replace(' ', '-'));
        host.server.accounts.put(mail, account);
        return account;
    }

    private String token(Account account) {
        // Reuses the account's token when it has one, otherwise opens a new session on the server.
        return account.token != null ? account.token : host.server.newSession(account);
    }

    /** Sends a request as another phone would; it must succeed. */
    private static void ok(HttpRequest request) {
        // AppHost.send is static, so other phones' requests need no app instance.
        assertTrue(AppHost.send(request).isSuccessStatus());
    }

    private String gameStatus(Account player, String game) {
        // Bob's phone asks for the game's status; the status string is read from the returned
        // data.
        GameStatusRequest status = new GameStatusRequest(token(player), "", game);
        ok(status);
        try {
            return new JSONObject(status.getGameData()).getString("gameStatus");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private long requests(String path) {
        // Counts logged requests whose text contains the path, so a partial path matches every
        // route that includes it.
        return host.server.log().stream().filter(r -> r.contains(path)).count();
    }

    // ---- the app ----

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not those
        // inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private SharedPreferences prefs() {
        // The app's preferences file, where the intro state and sound settings are kept.
        return context.getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
    }

    private DatabaseManager db() {
        return DatabaseManager.getInstance(context);
    }

    private RecyclerView list() {
        List<View> found = new ArrayList<>();
        find(host.front().getWindow().getDecorView(), RecyclerView.class, found);
        // Returns the first RecyclerView in depth-first order of the front window, failing if none
        // is there.
        return (RecyclerView) found.get(0);
    }

    private View row(String name) {
        RecyclerView list = list();
        // Only rows currently laid out as children are searched; the failure lists the names that
        // are shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView friend = list.getChildAt(i).findViewById(R.id.friend_name);
            if (friend != null && name.contentEquals(friend.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + name + " in " + shownTexts(R.id.friend_name));
    }

    private String shownText(int id) {
        TextView view = host.front().findViewById(id);
        // Null both when the view is absent and when it is not shown; the tests use null to mean a
        // hidden badge.
        return view != null && view.isShown() ? view.getText().toString() : null;
    }

    private List<String> shownTexts(int id) {
        List<View> views = new ArrayList<>();
        find(host.front().getWindow().getDecorView(), TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            // Only shown TextViews with this id are kept, so rows off screen or hidden do not
            // count.
            if (view.getId() == id && view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Unlike shownTexts, collects the text of every TextView under root, shown or not.
     */
    private static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        find(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /**
     * Depth-first pre-order: a parent is added before its children, so found.get(0) is the
     * outermost match.
     */
    private static void find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
