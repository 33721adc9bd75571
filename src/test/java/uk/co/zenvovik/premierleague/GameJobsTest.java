/*
 * Drives the app's games and credits screens from end to end under Robolectric: each test creates
 * accounts on the game server that AppHost starts, logs one in, taps through the real activities,
 * and then checks both the screens and the accounts the server holds. The second tap-game player
 * never runs the app. Its moves go to the server as HTTP requests through tap(), and invite()
 * replays server pushes into the app as broadcasts. Each test gets a fresh host from startHost,
 * and stopHost clears any billing purchases the test queued. The helpers at the bottom find list
 * rows, dialogs, drawables and notifications, and most of them expect the right activity to be in
 * front already.
 */
package uk.co.zenvovik.premierleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingTestHook;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import gameserver.Account;
import gameserver.GameRoutes;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import uk.co.zenvovik.premierleague.model.Game;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.AllCrestsActivity;
import uk.co.zenvovik.premierleague.ui.BagsActivity;
import uk.co.zenvovik.premierleague.ui.BurnGameCoachListActivity;
import uk.co.zenvovik.premierleague.ui.BurnGameCoachStickerActivity;
import uk.co.zenvovik.premierleague.ui.BuyCreditsActivity;
import uk.co.zenvovik.premierleague.ui.CreditsActivity;
import uk.co.zenvovik.premierleague.ui.GamesActivity;
import uk.co.zenvovik.premierleague.ui.GamesInfoActivity;
import uk.co.zenvovik.premierleague.ui.LuckyWheelActivity;
import uk.co.zenvovik.premierleague.ui.MainActivity;
import uk.co.zenvovik.premierleague.ui.NewPackActivity;
import uk.co.zenvovik.premierleague.ui.TapGameActivity;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;

/**
 * The games and credits jobs (JOBS.md G1-G9), each run from the launcher activity against the
 * stand-in game server as a user runs them. In the tap game the second player is a second account
 * whose steps the test sends to the server's routes; pushes the server sends reach the app as
 * Pushy would deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    /**
     * Every account made by player() stores the MD5 of this password, and logIn() types it in
     * plain, so the two must agree.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Recreated for each test by startHost. Clicks, waits, app time and the server are all reached
     * through it.
     */
    private AppHost host;
    /**
     * The test's view of the server's game state: the pushes sent to each player and the lucky
     * wheel's field table, which onlyWheelField edits in place.
     */
    private GameRoutes games;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
        // Bound to this host's server, so it is rebuilt along with the host for every test.
        games = GameRoutes.of(host.server);
    }

    @After
    public void stopHost() {
        // The queued purchases are set through a static hook, so clearing them here keeps one
        // test's store contents out of the next.
        BillingTestHook.setTestPurchases(null);
        host.stop();
    }

    // ---- G1, G2 ----

    @Test
    public void theGamesListOpensEachGameAndTheTapGameAsksForAnOnlineFriend() {
        // Account ids follow creation order, because player() numbers them by the server's account
        // count.
        Account alice = player("alice@mail.example", "Alice");
        Account bob = player("bob@mail.example", "Bob");
        logIn(alice);
        host.clickText("Games");
        host.front(GamesActivity.class);
        openGame("Tap game");
        // With no friends yet, the tap game answers with this toast rather than a friend chooser.
        assertEquals(context.getString(R.string.no_mates_warning_text), ShadowToast.getTextOfLatestToast());
        // opens() returns to the games list after each game, so the next openGame still finds the
        // grid.
        opens("Lucky Wheel", LuckyWheelActivity.class);
        opens("Burn Game", BurnGameCoachListActivity.class);
        opens(context.getString(R.string.title_activity_all_crests), AllCrestsActivity.class);

        // Bob is a friend but not logged in: only the NFC exchange, which takes any friend, offers him
        befriend(alice, bob);
        // Syncing pulls the new friendship into the app's database. Without it the chooser would
        // still see no friends.
        sync();
        openGame("Tap game");
        assertNull(chooser());
        openGame("NFC Exchange");
        assertNotNull(chooser());
        // the phone turned, the screen is made anew: the chooser, whose friends aren't kept, closes
        host.rotate();
        assertNull(chooser());
        host.rotate();

        // A session makes this friend online on the server. Marking the friends changed makes the
        // next sync send the list again with that state.
        host.server.newSession(bob);
        alice.changed("friends");
        sync();
        openGame("Tap game");
        pickFriend("Bob");
        TapGameActivity tap = host.front(TapGameActivity.class);
        // The chosen friend reaches the tap game as the local database id in this extra. The -1
        // default makes a missing extra fail the match.
        assertEquals(db().getFriendByEmail(bob.email).getId(), tap.getIntent().getIntExtra("selected_friend_id", -1));
        // without two duplicates to stake Alice can't play: Bob is not invited
        assertEquals(context.getString(R.string.tap_game_no_stickers_error_text), dialogText());
        // Settling first lets any queued request go out, so the absence of createInfo in the log
        // means no invitation was sent.
        host.settle();
        assertFalse(host.server.log().stream().anyMatch(r -> r.contains("tapkanje/createInfo")));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The 300 ms let the closing game screen finish before the games list is expected in
        // front.
        host.advance(300);
        host.front(GamesActivity.class);
    }

    @Test
    public void gamesInfoOpensEachGamesRulesPage() {
        logIn(player("alice@mail.example", "Alice"));
        host.clickText("Games");
        host.front(GamesActivity.class);
        host.click(R.id.games_info_button);
        host.front(GamesInfoActivity.class);
        ListView list = host.view(R.id.game_list_view);
        for (int i = 0; i < list.getCount(); i++) {
            // getChildAt counts from the first visible row, hence the subtraction.
            host.tap(list.getChildAt(i - list.getFirstVisiblePosition()));
        }
        List<String> urls = new ArrayList<>();
        // Each rules page leaves the app as an external ACTION_VIEW intent, and their order must
        // match the list's row order.
        for (Intent intent : host.externals()) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            urls.add(intent.getDataString());
        }
        assertEquals(Arrays.asList(Constants.ST_EXCHANGE_URL, Constants.TAP_URL, Constants.LW_URL, Constants.WALL_URL,
                Constants.BURN_URL), urls);
    }

    // ---- G3 ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapGameWithAFriendIsPlayedToTheEndAndPlayedAgain() throws Exception {
        Account alice = player("alice@mail.example", "Alice");
        Account bob = player("bob@mail.example", "Bob");
        // Counts above one are the duplicates the tap game can stake.
        give(alice, 1, 3);
        give(alice, 3, 2);
        give(alice, 33, 2);
        give(bob, 4, 2);
        give(bob, 34, 2);
        give(bob, 66, 2);
        befriend(alice, bob);
        host.server.newSession(bob);
        logIn(alice);
        startTapGameWith("Bob");

        // Bob's two stakes for each round, indexed by the round number.
        long[][] bobsStakes = {{4, 34}, {34, 66}};
        for (int round = 0; round < 2; round++) {
            // Each round adds one invitation push for Bob, so round 0 waits for one push and round
            // 1 for two. The lambda needs this effectively final copy.
            final int invitations = round + 1;
            host.waitFor("the invitation", () -> games.pushes(bob.email).size() == invitations);
            // The game id is taken from the latest push the server sent to Bob.
            String game = "gameId=" + last(games.pushes(bob.email)).getJSONObject("body").getString("gameId");
            tap(bob, "accept", game);
            tap(bob, "setStickers", game + "&sid1=" + bobsStakes[round][0] + "&sid2=" + bobsStakes[round][1]);
            tap(bob, "setActiveFields", game + "&a1=A1&a2=A3&b1=B2&b2=B4");

            // Alice stakes her first two duplicates, hides two red and two blue stars and guesses
            clickItem(R.id.tap_game_my_stickers_list, 0);
            clickItem(R.id.tap_game_my_stickers_list, 1);
            host.click(R.id.tap_game_play_button);
            host.waitFor("the stars", () -> title().equals(context.getString(R.string.tap_game_second_page_title)));
            for (int field : new int[] {R.id.tap_game_field_red_T_L, R.id.tap_game_field_red_T_R,
                    R.id.tap_game_field_blue_T_R, R.id.tap_game_field_blue_B_L}) {
                host.click(field);
            }
            // Four stars placed leave zero moves, after which the play button sends the layout.
            assertEquals("0", host.<TextView>view(R.id.tap_game_unused_moves).getText().toString());
            host.click(R.id.tap_game_play_button);
            host.waitFor("Alice's turn", () -> title().equals(context.getString(R.string.tap_game_third_page_title_my)));
            host.click(R.id.tap_game_my_guess_red_T_L);
            host.waitFor("Bob's turn", () -> title().equals(context.getString(R.string.tap_game_third_page_title_his)));
            assertEquals(View.GONE, host.view(R.id.tap_game_field_red_T_L).getVisibility());

            // Bob's move goes straight to the server. The app learns of it from there and reaches
            // the end page.
            tap(bob, "playGame", game + "&played=B2");
            host.waitFor("the end", () -> title().equals(context.getString(R.string.tap_game_third_page_title_finish)));
            assertEquals(View.VISIBLE, host.view(R.id.animation_end_image_1).getVisibility());
            // Settling lets the end of the game finish updating before any counts are read.
            host.settle();
            if (round == 0) {
                // each won one sticker; Alice still has two duplicates, so she is offered another game
                assertEquals(View.VISIBLE, host.view(R.id.tap_game_again_button).getVisibility());
                // Sticker 4 moved between the two players, so the sum across both accounts stays
                // at Bob's original 2, whoever holds it.
                assertEquals(2, alice.stickers.get(4L).count + bob.stickers.get(4L).count);
                assertEquals(1, alice.stickers.get(3L).count);
                // The local database must agree with the server's count of 1 for sticker 3.
                assertEquals(1, db().getStickerById(3).getCount());
                // Closes the dialog shown at the end before the again button is clicked.
                clickDialogButton(DialogInterface.BUTTON_POSITIVE);
                host.click(R.id.tap_game_again_button);
            }
        }
        // left with one duplicate, Alice has no other game offered, and the screen closes by itself
        assertEquals(View.GONE, host.view(R.id.tap_game_again_button).getVisibility());
        assertEquals(1, alice.stickers.get(34L).count);
        // Eleven seconds of app time pass with no input, after which the finished game screen
        // closes by itself.
        host.advance(11000);
        host.front(GamesActivity.class);
    }

    @Test
    public void invitationsAreAnsweredFromTheNotificationAndFromTheDialog() throws Exception {
        Account alice = player("alice@mail.example", "Alice");
        Account bob = player("bob@mail.example", "Bob");
        give(alice, 1, 2);
        give(alice, 3, 2);
        give(bob, 4, 2);
        give(bob, 34, 2);
        befriend(alice, bob);
        host.server.newSession(bob);
        logIn(alice);
        host.clickText("Games");
        host.front(GamesActivity.class);

        // rejected with the notification's button
        String game = invite(bob, alice);
        Notification notification = tapNotification();
        assertEquals(context.getString(R.string.tap_request_notification_text, "Bob"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.reject_button), notification.actions[0].title.toString());
        host.tap(notification.actions[0]);
        // tapStatus asks the server's statusInfo, which reports REJECTED once the notification's
        // reject action has reached it.
        host.waitFor("the rejection", () -> "REJECTED".equals(tapStatus(bob, game)));
        // Answering removes the tap game notification.
        assertNull(shadowOf(notificationManager()).getNotification(Constants.TAP_NOTIFICATION_ID));

        // accepted with the notification's button while the main screen is in front: the game opens; quitting cancels it
        host.back();
        host.front(MainActivity.class);
        String game2 = invite(bob, alice);
        host.tap(tapNotification().actions[1]);
        host.front(TapGameActivity.class);
        host.waitFor("the acceptance", () -> "ACCEPTED".equals(tapStatus(bob, game2)));
        // both answers name this device's push token, as the game's other requests do
        String device = "&commToken=" + alice.deviceTokens.get("Pushy") + "&";
        for (String answer : new String[] {"reject", "accept"}) {
            // The message names the answer, so a failure says which request lacked the token.
            assertTrue(answer, host.server.log().stream().anyMatch(r -> r.contains("tapkanje/" + answer + "?") && r.contains(device)));
        }
        host.click(R.id.tap_game_quit_button);
        host.waitFor("the game cancelled", () -> "CANCELED".equals(tapStatus(bob, game2)));
        // The game screen closes by itself after the cancel, so this waits until another activity
        // is in front.
        host.waitFor("the game left", () -> !(host.front() instanceof TapGameActivity));

        // the notification itself opens the question: rejected there
        String game3 = invite(bob, alice);
        host.tap(tapNotification());
        host.front(GamesActivity.class);
        // Tapping the notification's body opens a question dialog on the games screen instead of
        // answering at once.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        host.waitFor("the rejection", () -> "REJECTED".equals(tapStatus(bob, game3)));

        // and accepted there: the game opens; leaving it cancels it
        String game4 = invite(bob, alice);
        host.tap(tapNotification());
        host.front(GamesActivity.class);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.front(TapGameActivity.class);
        host.waitFor("the acceptance", () -> "ACCEPTED".equals(tapStatus(bob, game4)));
        host.back();
        host.waitFor("the game cancelled", () -> "CANCELED".equals(tapStatus(bob, game4)));
    }

    @Test
    public void tapGameStarsAndGuessesFollowTheGamesRules() throws Exception {
        Account alice = player("alice@mail.example", "Alice");
        Account bob = player("bob@mail.example", "Bob");
        give(alice, 1, 2);
        give(alice, 3, 2);
        give(bob, 4, 2);
        give(bob, 34, 2);
        befriend(alice, bob);
        host.server.newSession(bob);
        logIn(alice);

        // a rejected invitation: Alice is told, and OK closes the game
        startTapGameWith("Bob");
        host.waitFor("the invitation", () -> games.pushes(bob.email).size() == 1);
        // The rejection goes straight to the server with the id from Bob's latest push.
        tap(bob, "reject", "gameId=" + last(games.pushes(bob.email)).getJSONObject("body").getString("gameId"));
        host.waitFor("the rejection", () -> context.getString(R.string.tap_game_request_rejected_notification_text).equals(dialogText()));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.advance(300);
        host.front(GamesActivity.class);

        startTapGameWith("Bob");
        host.waitFor("the invitation", () -> games.pushes(bob.email).size() == 2);
        String game = "gameId=" + last(games.pushes(bob.email)).getJSONObject("body").getString("gameId");
        tap(bob, "accept", game);
        tap(bob, "setStickers", game + "&sid1=4&sid2=34");
        // The server must refuse a layout with three red stars. tap() turns its non-200 answer
        // into an AssertionError. If no refusal comes, the IllegalStateException escapes the catch
        // and fails the test.
        try {
            tap(bob, "setActiveFields", game + "&a1=A1&a2=A2&b1=A3&b2=B2");
            throw new IllegalStateException("three red stars taken");
        } catch (AssertionError refused) {
            // Only a refusal carrying this error code passes. Any other failure message fails
            // here.
            assertTrue(refused.getMessage(), refused.getMessage().contains("3006|"));
        }
        // A valid layout for Bob, so the game can go on.
        tap(bob, "setActiveFields", game + "&a1=A2&a2=A3&b1=B3&b2=B4");
        clickItem(R.id.tap_game_my_stickers_list, 0);
        clickItem(R.id.tap_game_my_stickers_list, 1);
        host.click(R.id.tap_game_play_button);
        host.waitFor("the stars", () -> title().equals(context.getString(R.string.tap_game_second_page_title)));

        // two stars a colour: a third red one is refused, a red middle then only greyed
        star(R.id.tap_game_field_red_T_L, "3");
        star(R.id.tap_game_field_red_T_R, "2");
        star(R.id.tap_game_field_red_B_L, "2");
        // The refused third red star leaves that field with no drawable at all.
        assertNull(host.<ImageView>view(R.id.tap_game_field_red_B_L).getDrawable());
        star(R.id.tap_game_field_middle, "2");
        // With both red stars already placed, a tap on the middle only shows it greyed, and the
        // count stays at 2.
        assertEquals(R.drawable.red_star_grey, image(R.id.tap_game_field_middle));
        star(R.id.tap_game_field_middle, "1");
        assertEquals(R.drawable.blue_star, image(R.id.tap_game_field_middle));
        star(R.id.tap_game_field_blue_T_R, "0");
        assertEquals(View.VISIBLE, host.view(R.id.tap_game_play_button).getVisibility());
        // both colours in the middle; the big star allows only one side star
        star(R.id.tap_game_field_red_T_R, "1");
        star(R.id.tap_game_field_middle, "0");
        assertEquals(R.drawable.both_stars, image(R.id.tap_game_field_middle));
        star(R.id.tap_game_field_middle, "2");
        assertEquals(R.drawable.big_star_grey, image(R.id.tap_game_field_middle));
        star(R.id.tap_game_field_blue_T_R, "0");
        assertEquals(R.drawable.big_star, image(R.id.tap_game_field_middle));
        host.click(R.id.tap_game_play_button);
        host.waitFor("Alice's turn", () -> title().equals(context.getString(R.string.tap_game_third_page_title_my)));
        // The layout the app sent is checked by the exact ending of its setActiveFields request.
        assertTrue(host.server.log().stream().anyMatch(r -> r.contains("setActiveFields") && r.endsWith("&a1=A1&a2=AB&b1=NA&b2=NA")));

        // two taps on the middle guess B1 once they settle
        host.click(R.id.tap_game_my_guess_middle);
        // Both taps land before the guess settles. After 1600 ms the middle shows the B guess.
        host.click(R.id.tap_game_my_guess_middle);
        assertEquals(View.VISIBLE, host.view(R.id.tap_game_background_blue).getVisibility());
        host.advance(1600);
        assertEquals(R.drawable.my_guess_central_b, image(R.id.tap_game_my_guess_middle));
        host.waitFor("Bob's turn", () -> title().equals(context.getString(R.string.tap_game_third_page_title_his)));
        assertTrue(host.server.log().stream().anyMatch(r -> r.endsWith("&played=B1")));
        // in Bob's turn Alice's taps send nothing
        host.click(R.id.tap_game_my_guess_red_T_L);
        host.settle();
        // Only the one B1 guess may appear as playGame in the log. The tap during Bob's turn must
        // not add a second.
        assertEquals(1, host.server.log().stream().filter(r -> r.contains("playGame")).count());

        // Bob's A4 finds Alice's big star: the top half is his; her middle now means B1 alone,
        // which she has tried
        tap(bob, "playGame", game + "&played=A4");
        host.waitFor("Alice's turn", () -> title().equals(context.getString(R.string.tap_game_third_page_title_my)));
        assertEquals(View.GONE, host.view(R.id.tap_game_my_guess_red_T_L).getVisibility());
        assertEquals(1, bob.stickers.get(1L).count);
        host.click(R.id.tap_game_my_guess_middle);
        // A middle guess already tried is answered with this dialog rather than a request.
        assertEquals(context.getString(R.string.tap_game_third_page_text_my_e1), dialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.click(R.id.tap_game_my_guess_blue_B_L);
        host.waitFor("the end", () -> title().equals(context.getString(R.string.tap_game_third_page_title_finish)));
        // Each player ends with one copy of 34, so Alice won one from Bob's pair.
        assertEquals(1, alice.stickers.get(34L).count);
        assertEquals(1, bob.stickers.get(34L).count);
        host.back();
    }

    // ---- G4 ----

    @Test
    public void theLuckyWheelTakesACoinAndPaysThePrizeItStopsOn() throws Exception {
        Account alice = player("alice@mail.example", "Alice");
        alice.creditsSilver = 12;
        // Every wheel field gets probability 0 except TRIPLE, which fixes the spin's outcome.
        onlyWheelField("TRIPLE");
        // The recording route is put in place before login, so the first spin is already captured.
        List<JSONObject> spins = requests("/app/games/wheelFirst/play");
        logIn(alice);
        host.clickText("Games");
        host.front(GamesActivity.class);
        openGame("Lucky Wheel");
        host.front(LuckyWheelActivity.class);
        // With 12 silver, only the coin behind image4, the 10 used below, can be afforded.
        assertFalse(host.view(R.id.gold_coin_image6).isEnabled());
        assertFalse(host.view(R.id.gold_coin_image5).isEnabled());
        assertTrue(host.view(R.id.gold_coin_image4).isEnabled());

        host.click(R.id.gold_coin_image4);
        // 1500 ms let the coin's animation finish before the stake is read.
        host.advance(1500);
        assertEquals("10", host.<TextView>view(R.id.stake_number).getText().toString());
        host.click(R.id.start_new_game_button);
        host.waitFor("the wheel", () -> host.view(R.id.swipe_arrow_wrapper).getVisibility() == View.VISIBLE);
        // The app's asset map holds one entry per wheel field the server sent.
        assertEquals(games.wheelFields().length(), db().getAssetsMap().size());
        // A right swipe of 400 px in 60 ms, fast enough to give a long spin.
        fling(400, 60);
        spin();
        assertEquals(context.getString(R.string.lw_win_text), host.<TextView>view(R.id.win_lose_text).getText().toString());
        // TRIPLE on a stake of 10 pays 30, so the balance becomes 12 - 10 + 30 = 32.
        assertEquals("30", host.<TextView>view(R.id.prize_number).getText().toString());
        assertEquals(3, wheelField(landedSlice()));
        assertEquals(32, alice.creditsSilver);
        // The fast fling asks for more than the 10 turns that the slow swipe in the sticker test
        // gets.
        assertTrue(spins.get(0).getInt("turns") > 10);

        // another game on the same screen: the coins follow the new balance, the wheel spins again
        host.waitFor("the game over", () -> context.getString(R.string.game_over_text).equals(
                host.<TextView>view(R.id.info_panel_text).getText().toString()));
        host.click(R.id.start_new_game_button);
        // At 32 silver the 20 coin becomes usable, while image6 stays out of reach.
        host.waitFor("the 20 coin", () -> host.view(R.id.gold_coin_image5).isEnabled());
        assertFalse(host.view(R.id.gold_coin_image6).isEnabled());
        host.click(R.id.gold_coin_image5);
        host.advance(1500);
        host.click(R.id.start_new_game_button);
        host.waitFor("the wheel again", () -> host.view(R.id.swipe_arrow_wrapper).getVisibility() == View.VISIBLE);
        fling(400, 60);
        spin();
        // 20 tripled is 60, so 32 - 20 + 60 = 72, and the wrapper saw exactly two spin requests.
        assertEquals("60", host.<TextView>view(R.id.prize_number).getText().toString());
        assertEquals(72, alice.creditsSilver);
        assertEquals(2, spins.size());
    }

    @Test
    public void theWheelLeavesItsNoResourcesStateOnceCreditsArrive() {
        Account alice = player("alice@mail.example", "Alice");
        // Zero silver puts the wheel in its no-resources state, where the start button leads to
        // the credits screen.
        alice.creditsSilver = 0;
        logIn(alice);
        host.clickText("Games");
        host.front(GamesActivity.class);
        openGame("Lucky Wheel");
        host.front(LuckyWheelActivity.class);
        assertEquals(context.getString(R.string.no_resources_text), text(R.id.info_panel_text));
        host.click(R.id.start_new_game_button);
        host.front(CreditsActivity.class);
        // The credits screen opens with a dialog that must be closed first, as in openCredits.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        alice.creditsSilver = 12;
        // The broadcast makes the app fetch the basic user info again, which brings in the new 12
        // silver.
        host.broadcast("Application.REQUEST_UPDATE_USER_INFO_BASIC", Collections.<String, String>emptyMap());
        host.waitFor("the new balance", () -> "12".equals(text(R.id.silver_credit_count)));
        host.back();
        host.front(LuckyWheelActivity.class);
        // Back on the wheel, settling lets it react to the new balance before its panel is read.
        host.settle();
        assertEquals(context.getString(R.string.set_stake_text), text(R.id.info_panel_text));
        assertTrue(host.view(R.id.gold_coin_image4).isEnabled());
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp") // the seven stickers side by side
    public void theWheelTakesUpToSixStickersAndStopsOnTheSliceOfItsPrize() throws Exception {
        Account alice = player("alice@mail.example", "Alice");
        // Seven sticker ids, each given two copies, one more than the wheel accepts as a stake.
        long[] duplicates = {1, 3, 4, 33, 34, 35, 65};
        for (long sid : duplicates) {
            give(alice, sid, 2);
        }
        onlyWheelField("DOUBLE");
        List<JSONObject> spins = requests("/app/games/wheelFirst/play");
        logIn(alice);
        host.clickText("Games");
        host.front(GamesActivity.class);
        openGame("Lucky Wheel");
        host.front(LuckyWheelActivity.class);
        // Clicking all seven rows: the seventh is refused with a toast, which leaves a stake of 6.
        for (int i = 0; i < 7; i++) {
            clickItem(R.id.stickers_list, i);
            host.advance(600);
        }
        assertEquals(context.getString(R.string.lucky_wheel_maximum_stickers_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("6", host.<TextView>view(R.id.stake_number).getText().toString());
        // Clicking rows 1 to 5 again unselects them, so 6 - 5 = 1 sticker stays staked.
        for (int i = 1; i < 6; i++) {
            clickItem(R.id.stickers_list, i);
            host.advance(600);
        }
        assertEquals("1", host.<TextView>view(R.id.stake_number).getText().toString());
        host.click(R.id.start_new_game_button);
        host.waitFor("the wheel", () -> host.view(R.id.swipe_arrow_wrapper).getVisibility() == View.VISIBLE);

        // a left swipe only says which way; a slow right swipe spins the fewest turns
        fling(-400, 60);
        assertEquals(context.getString(R.string.wrong_turn_direction_text), host.<TextView>view(R.id.info_panel_text).getText().toString());
        // 200 px over 400 ms is slow enough to give the fewest turns.
        fling(200, 400);
        spin();
        assertEquals(10, spins.get(0).getInt("turns"));
        // DOUBLE on a stake of one sticker pays 2.
        assertEquals("2", host.<TextView>view(R.id.prize_number).getText().toString());
        assertEquals(2, wheelField(landedSlice()));
        assertEquals(1, spins.get(0).getJSONArray("stkList").length());
        // 7 ids with 2 copies each make 14. The stake takes 1 and the prize adds 2, giving 15.
        assertEquals(2 * duplicates.length - 1 + 2, alice.stickers.values().stream().mapToInt(o -> o.count).sum());
    }

    // ---- G5, G6 ----

    @Test
    public void duplicatesAreBurnedForACoachUntilItsStickerIsEarned() {
        Account alice = player("alice@mail.example", "Alice");
        // Nine copies each of stickers 3 and 4. The first coach row expects two duplicates and 15
        // to burn.
        give(alice, 3, 9);
        give(alice, 4, 9);
        logIn(alice);
        host.clickText("Games");
        host.front(GamesActivity.class);
        openGame("Burn Game");
        host.front(BurnGameCoachListActivity.class);
        // The coach list fills after loading, and three rows mark it as ready.
        host.waitFor("the coaches", () -> host.<RecyclerView>view(R.id.coach_list_view).getAdapter().getItemCount() == 3);
        View row = item(R.id.coach_list_view, 0);
        assertEquals("Egypt coach", ((TextView) row.findViewById(R.id.coach_name)).getText().toString());
        assertEquals(context.getString(R.string.burn_info_text, 0, 15, 2), ((TextView) row.findViewById(R.id.burn_info)).getText().toString());
        host.tap(row);
        host.pump();
        host.front(BurnGameCoachStickerActivity.class);
        host.settle();

        // each burn takes a copy of each of the team's two duplicates; the last one only what is needed
        for (int burned = 2; burned <= 14; burned += 2) {
            assertEquals(context.getString(R.string.burn_text, 2), text(R.id.burn_button_text));
            host.click(R.id.burn_button);
            String progress = context.getString(R.string.burn_info_text_2, burned, 15);
            host.waitFor("the burn", () -> progress.equals(text(R.id.burned_info)));
        }
        assertEquals(context.getString(R.string.burn_text, 1), text(R.id.burn_button_text));
        host.click(R.id.burn_button);
        host.waitFor("the coach earned", () -> context.getString(R.string.burn_info_text_2, 15, 15).equals(text(R.id.burned_info)));
        assertEquals(View.INVISIBLE, host.view(R.id.burn_button).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.info_button).getVisibility());
        // Sticker 2, the coach's own sticker, is now owned once.
        assertEquals(1, alice.stickers.get(2L).count);
        // 18 copies in total, less 15 burned, leaves 3 across the two stickers.
        assertEquals(18 - 15, alice.stickers.get(3L).count + alice.stickers.get(4L).count);
        host.back();
        host.front(BurnGameCoachListActivity.class);
        host.settle();
        // the earned coach comes last
        assertEquals(context.getString(R.string.earned_sticker), ((TextView) item(R.id.coach_list_view, 2).findViewById(R.id.burn_info)).getText().toString());
    }

    @Test
    public void aBurnKeepsTheOtherCoachesAndAPictureArrivingShowsInItsRow() throws Exception {
        Account alice = player("alice@mail.example", "Alice");
        give(alice, 3, 2);
        give(alice, 33, 2);
        logIn(alice);
        // Logging in downloads the coach sticker's picture. The test waits for it, keeps its bytes
        // and deletes the file, so the list must show a placeholder.
        host.waitFor("the coach picture", () -> FileUtils.fileExistsInImageFolder(db().getStickerByStickerId(2).getPicturePath(), true));
        File picture = new File(FileUtils.getFullFilePath(db().getStickerByStickerId(2).getPicturePath(), true));
        byte[] bytes = Files.readAllBytes(picture.toPath());
        assertTrue(picture.delete());
        host.clickText("Games");
        host.front(GamesActivity.class);
        openGame("Burn Game");
        host.front(BurnGameCoachListActivity.class);
        host.waitFor("the coaches", () -> host.<RecyclerView>view(R.id.coach_list_view).getAdapter().getItemCount() == 3);
        host.settle();
        View egypt = item(R.id.coach_list_view, 0);
        // Without the file, the row shows the background_stickers drawable.
        assertEquals(R.drawable.background_stickers, image((ImageView) egypt.findViewById(R.id.coach_image)));
        Files.write(picture.toPath(), bytes);
        // Restoring the file and sending the download broadcast must refresh the row without
        // reopening the list.
        host.broadcast("ImageService.IMAGE_DOWNLOADED", Collections.singletonMap("ImageDownloaded.IMAGE_NAME_ID", picture.getName()));
        // item() lays the list out again, so the refreshed row is the one read.
        assertFalse(R.drawable.background_stickers == image((ImageView) item(R.id.coach_list_view, 0).findViewById(R.id.coach_image)));

        host.tap(item(R.id.coach_list_view, 0));
        host.pump();
        host.front(BurnGameCoachStickerActivity.class);
        host.settle();
        host.click(R.id.burn_button);
        // Only one duplicate belongs to this coach here, so a single burn reaches 1 of 15.
        host.waitFor("the burn", () -> context.getString(R.string.burn_info_text_2, 1, 15).equals(text(R.id.burned_info)));
        // A burn must not drop the other coaches from the database or from the list.
        assertEquals(3, db().getCoachList().size());
        host.back();
        host.front(BurnGameCoachListActivity.class);
        assertEquals(3, host.<RecyclerView>view(R.id.coach_list_view).getAdapter().getItemCount());
    }

    @Test
    public void aCoachStickerIsBoughtForGoldOnlyWithEnoughGold() {
        Account alice = player("alice@mail.example", "Alice");
        logIn(alice);
        host.clickText("Games");
        host.front(GamesActivity.class);
        openGame("Burn Game");
        host.front(BurnGameCoachListActivity.class);
        host.waitFor("the coaches", () -> host.<RecyclerView>view(R.id.coach_list_view).getAdapter().getItemCount() == 3);
        host.tap(item(R.id.coach_list_view, 0));
        host.pump();
        host.front(BurnGameCoachStickerActivity.class);
        host.settle();
        host.click(R.id.buy_button_wrapper);
        // Buying uses the new account's gold, which is checked below to be spent down to 0.
        host.waitFor("the coach bought", () -> context.getString(R.string.burn_info_text_2, 15, 15).equals(text(R.id.burned_info)));
        assertEquals(0, alice.creditsGold);
        assertEquals(1, alice.stickers.get(2L).count);
        assertEquals(View.INVISIBLE, host.view(R.id.buy_button_wrapper).getVisibility());
        // The local balance follows the server's once the app refreshes it.
        host.waitFor("the gold spent", () -> db().getUser().getCreditsGold() == 0);
        host.back();

        host.front(BurnGameCoachListActivity.class);
        host.settle();
        host.tap(item(R.id.coach_list_view, 1));
        host.pump();
        host.front(BurnGameCoachStickerActivity.class);
        // With 0 gold, the second coach's buy button leads to the credits shop, and the server
        // grants nothing.
        host.click(R.id.buy_button_wrapper);
        host.front(BuyCreditsActivity.class);
        host.settle();
        assertFalse(alice.stickers.containsKey(34L));
    }

    // ---- G7, G8, G9 ----

    @Test
    public void aRewardedAdEarnsCreditsOrShortensTheWaitForTheFreePack() {
        Account alice = player("alice@mail.example", "Alice");
        // The free pack is an hour away, so the save-time video has a wait to shorten.
        alice.nextBagAt = System.currentTimeMillis() + 60 * 60000;
        logIn(alice);
        openCredits();
        host.click(R.id.watch_and_earn_credits_button);
        host.waitFor("the reward", () -> context.getString(R.string.reward_video_earn_credits_success).equals(ShadowToast.getTextOfLatestToast()));
        // After the first video the server holds 250 silver.
        assertEquals(250, alice.creditsSilver);
        host.broadcast("Application.REQUEST_UPDATE_USER_INFO_BASIC", Collections.<String, String>emptyMap());
        host.waitFor("the new balance", () -> "250".equals(text(R.id.silver_credit_count)));

        host.click(R.id.watch_and_save_time_button);
        host.waitFor("the reward", () -> context.getString(R.string.reward_video_save_time_success).equals(ShadowToast.getTextOfLatestToast()));
        // timeLeft reports 30 after the wait was shortened.
        assertEquals(30, alice.timeLeft());
        // Each of the two video rewards is reported once to the ads endpoint.
        assertEquals(2, host.server.log().stream().filter(r -> r.contains("/api/ads/report")).count());
    }

    @Test
    public void theCreditsHubShowsBalancesTheFreePackClockAndSellsPacks() {
        Account alice = player("alice@mail.example", "Alice");
        logIn(alice);
        openCredits();
        // New-account balances: 10 gold and 200 silver, with the free pack available.
        assertEquals("10", text(R.id.gold_credit_count));
        assertEquals("200", text(R.id.silver_credit_count));
        assertEquals(context.getString(R.string.title_available), text(R.id.new_pack_time));
        assertTrue(host.view(R.id.claim_free_pack_button).isEnabled());

        host.click(R.id.claim_free_pack_button);
        host.front(NewPackActivity.class);
        // The pack screen fetches the free pack through get-bag.
        host.waitFor("the free pack", () -> host.server.log().stream().anyMatch(r -> r.contains("/app/user/get-bag")));
        host.settle();
        host.back();
        host.front(CreditsActivity.class); // opened anew: its note on videos again
        host.settle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After claiming, the clock shows the next free pack as hh:mm:ss between 01:00:00 and
        // 02:59:59, and the claim button is off.
        assertTrue(text(R.id.new_pack_time), text(R.id.new_pack_time).matches("0[12]:[0-5][0-9]:[0-5][0-9]"));
        assertFalse(host.view(R.id.claim_free_pack_button).isEnabled());

        host.click(R.id.buy_new_pack_button);
        host.front(BagsActivity.class);
        host.advance(500);
        // The second child of the coverflow's first cover is tapped to buy that pack.
        host.tap(((ViewGroup) host.<ViewGroup>view(R.id.coverflow).getChildAt(0)).getChildAt(1));
        host.pump();
        host.front(NewPackActivity.class);
        // The pack is paid in silver: 200 - 100 = 100.
        host.waitFor("the bought pack", () -> alice.creditsSilver == 100);
        host.settle();
        host.back();
        host.front(CreditsActivity.class);
        host.waitFor("the new balance", () -> "100".equals(text(R.id.silver_credit_count)));
        assertTrue(host.view(R.id.buy_new_pack_button).isEnabled());

        // below 100 silver there is no pack to buy
        alice.creditsSilver = 99;
        alice.changed("mainVersion");
        host.broadcast("Application.REQUEST_UPDATE_USER_INFO_BASIC", Collections.<String, String>emptyMap());
        host.waitFor("the lower balance", () -> "99".equals(text(R.id.silver_credit_count)));
        assertFalse(host.view(R.id.buy_new_pack_button).isEnabled());
        // the free pack's way back opened the credits screen anew in place of the first one
        host.back();
        host.front(MainActivity.class);
    }

    @Test
    public void creditsAreBoughtOnlyThroughAPurchaseTheServerConfirms() throws Exception {
        Account alice = player("alice@mail.example", "Alice");
        logIn(alice);
        openCredits();
        host.click(R.id.buy_credits_button);
        host.front(BuyCreditsActivity.class);
        // The button labels come from the same format strings, filled with the amounts.
        assertEquals(context.getString(R.string.buy_gold_credit_button_title, 10), text(R.id.buy_10_gold));
        assertEquals(context.getString(R.string.buy_silver_credit_button_title, 1000), text(R.id.buy_1000_silver));
        assertEquals(context.getString(R.string.buy_silver_credit_button_title, 10000), text(R.id.buy_10000_silver));

        // the store answers unpaid: no purchase, nothing for the server
        host.click(R.id.buy_10_gold);
        // No purchases are queued, so the store returns none and nothing reaches the server.
        host.settle();
        // a purchase of 100 gold (which only this test can make): the 10 gold flow does not deliver it
        BillingTestHook.setTestPurchases(Collections.singletonList(purchase("GPA.1", "100gold", "token-1")));
        host.click(R.id.buy_10_gold);
        host.settle();
        assertFalse(host.server.log().stream().anyMatch(r -> r.contains("addGoldCreditAndroid")));
        // The new account's 10 gold are unchanged.
        assertEquals(10, alice.creditsGold);

        host.click(R.id.buy_100_gold);
        // buy_100_gold matches the queued 100gold product. The purchase is confirmed with the
        // server and then consumed, which empties the store.
        host.waitFor("the purchase consumed", () -> storePurchases().isEmpty());
        // 10 + 100 = 110.
        assertEquals(110, alice.creditsGold);
        assertEquals(1, host.server.log().stream().filter(r -> r.contains("addGoldCreditAndroid")).count());
        host.waitFor("the new balance", () -> db().getUser().getCreditsGold() == 110);
    }

    @Test
    public void aPurchaseIsConsumedOnlyOnceTheServerHasConfirmedIt() throws Exception {
        Account alice = player("alice@mail.example", "Alice");
        // The confirm route now fails with 503. route() returns the earlier handler, which is kept
        // here to restore later.
        gameserver.GameServer.Handler confirm = host.server.route("POST", "/stickers-wc18/kupovina/addGoldCreditAndroid", r -> {
            throw new gameserver.GameServer.Failure(503, "Try again later");
        });
        logIn(alice);
        openCredits();
        host.click(R.id.buy_credits_button);
        host.front(BuyCreditsActivity.class);
        BillingTestHook.setTestPurchases(Collections.singletonList(purchase("GPA.2", "1000silver", "token-2")));
        host.click(R.id.buy_1000_silver);
        host.waitFor("the confirmation tried", () -> host.server.log().stream().anyMatch(r -> r.contains("addGoldCreditAndroid")));
        host.settle();
        // The failed confirmation leaves the purchase unconsumed in the store and the balance at
        // 200 silver.
        assertEquals(1, storePurchases().size());
        assertEquals(200, alice.creditsSilver);

        // the next sync confirms it; then it is consumed, and a second confirmation adds nothing
        host.server.route("POST", "/stickers-wc18/kupovina/addGoldCreditAndroid", confirm);
        sync();
        host.waitFor("the purchase consumed", () -> storePurchases().isEmpty());
        // 200 + 1000 = 1200 once confirmed.
        assertEquals(1200, alice.creditsSilver);
        // A restart must not confirm the consumed purchase again, so the balance stays at 1200.
        host.restart();
        host.front(MainActivity.class);
        host.settle();
        assertEquals(1200, alice.creditsSilver);
    }

    // ---- steps ----

    private void star(int field, String movesLeft) {
        // Clicks one field of the star page, then reads the moves-left text.
        host.click(field);
        assertEquals(movesLeft, host.<TextView>view(R.id.tap_game_unused_moves).getText().toString());
    }

    /** The drawable resource the image view shows, 0 for none or another picture. */
    private int image(int id) {
        return image(host.<ImageView>view(id));
    }

    private static int image(ImageView view) {
        // Reads the resource id that Robolectric's shadow recorded when the drawable was created.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return host.<TextView>view(id).getText().toString();
    }

    /** The message of the dialog shown last, null without one. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing decides whether there is a
        // message.
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The row shown for this position of the list. */
    private View item(int recyclerId, int position) {
        RecyclerView list = host.view(recyclerId);
        // Measuring and laying out at 3000 by 3000 makes the RecyclerView bind the rows that fit
        // in that area. Without a layout, the view holder lookup finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 3000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // ---- wheel ----

    /** Only this kind of field can come up. */
    private void onlyWheelField(String kind) throws Exception {
        // Edits the server's wheel table in place, so later spins draw only the chosen kind.
        for (int i = 0; i < games.wheelFields().length(); i++) {
            JSONObject field = games.wheelFields().getJSONObject(i);
            field.put("prob", field.getString("ft").equals(kind) ? 1 : 0);
        }
    }

    /** The bodies of the requests to this route, as the server gets them. */
    private List<JSONObject> requests(String path) {
        // Synchronized because the route's handler adds bodies while the test reads the list.
        List<JSONObject> bodies = Collections.synchronizedList(new ArrayList<JSONObject>());
        // A one-slot array lets the lambda call the handler that route() returns, which is only
        // known after the lambda is built.
        gameserver.GameServer.Handler[] route = new gameserver.GameServer.Handler[1];
        route[0] = host.server.route("POST", path, r -> {
            bodies.add(r.json());
            // Passing the request on to the earlier handler leaves the server's answer unchanged.
            return route[0].handle(r);
        });
        return bodies;
    }

    /** A swipe of dx pixels across the wheel in this many ms. */
    private void fling(int dx, int ms) {
        host.swipe(host.view(R.id.lucky_wheel), dx, 0, ms);
    }

    /** Runs the spin until the wheel shows its result. */
    private void spin() {
        // A 20 s real-time limit stops the loop if the result never shows.
        long deadline = System.currentTimeMillis() + 20000;
        while (host.view(R.id.win_lose_text).getVisibility() != View.VISIBLE) {
            assertTrue("the wheel stops", System.currentTimeMillis() < deadline);
            host.advance(1000);
        }
        // Three more seconds let the result display finish.
        host.advance(3000);
    }

    /** The slice under the pointer: the pie turns back one slice (36 degrees of the ten) per step. */
    private int landedSlice() {
        // Example: a rotation of -1152 degrees gives 1152 / 36 = 32, and 32 % 10 = slice 2.
        return Math.round(-host.view(R.id.pieView).getRotation() / 36) % 10;
    }

    /** The kind (id) of the wheel's field at this slice, as the game laid them out. */
    private int wheelField(int slice) {
        // The slice is wrapped by the number of fields the server lists.
        return games.wheelFields().optJSONObject(slice % games.wheelFields().length()).optInt("id");
    }

    // ---- credits ----

    private void openCredits() {
        // The coins area opens the credits screen, whose opening dialog is dismissed here.
        host.click(R.id.coins_wrapper);
        host.front(CreditsActivity.class);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private Purchase purchase(String orderId, String sku, String token) throws Exception {
        // Builds the purchase JSON the billing library parses, with this app's package name and a
        // fixed signature string.
        return new Purchase(gameserver.GameServer.object("orderId", orderId, "packageName", context.getPackageName(),
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseToken", token).toString(), "signature");
    }

    /** The purchases the store says the user owns and has not consumed. */
    private List<Purchase> storePurchases() {
        // A fresh client with an empty listener, used only to read the owned, unconsumed in-app
        // purchases.
        return BillingClient.newBuilder(context).setListener((code, purchases) -> { }).build()
                .queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    /** An account on the server with the new-account values; it logs in with PASSWORD. */
    private Account player(String mail, String name) {
        // The id follows the account count, so the first player made gets 1.
        Account account = new Account(host.server.accounts.size() + 1, mail, name, EncryptingHelper.md5(PASSWORD),
                host.server.catalogue.optJSONObject("newAccount"), host.server.randomHex(6));
        host.server.accounts.put(mail, account);
        return account;
    }

    /** The player holds count copies of the sticker, one of them placed. */
    private static void give(Account account, long sid, int count) {
        // Replaces any earlier entry for the sticker. changed() marks the stickers for the next
        // sync.
        Account.Owned owned = new Account.Owned();
        owned.count = count;
        owned.placed = true;
        account.stickers.put(sid, owned);
        account.changed("stickers");
    }

    private static void befriend(Account one, Account other) {
        // Each side lists the other by email, and both lists are marked changed.
        one.friends.put(gameserver.GameServer.object("id", other.email));
        other.friends.put(gameserver.GameServer.object("id", one.email));
        one.changed("friends");
        other.changed("friends");
    }

    private void logIn(Account account) {
        host.logIn(account.email, PASSWORD);
    }

    /** The app syncs with the server, as it does every 30 minutes. */
    private void sync() {
        // The broadcast starts the sync, and settling waits for its requests and updates.
        host.broadcast("uk.co.zenvovik.premierleague.GENERAL_UPDATE", Collections.<String, String>emptyMap());
        host.settle();
    }

    private void openGame(String name) {
        GridView grid = host.view(R.id.games_grid_view);
        for (int i = 0; i < grid.getCount(); i++) {
            // Items are Game models. The tapped child is offset by the first visible position.
            if (((Game) grid.getItemAtPosition(i)).getName().equals(name)) {
                host.tap(grid.getChildAt(i - grid.getFirstVisiblePosition()));
                host.pump();
                return;
            }
        }
        // Fails the test if no game carries this name.
        throw new AssertionError("No game " + name);
    }

    private void opens(String game, Class<? extends Activity> screen) {
        openGame(game);
        host.front(screen);
        host.back();
        host.front(GamesActivity.class);
    }

    /** The friend chooser shown by the games screen, null when there is none. */
    private Dialog chooser() {
        // Looks up the chooser fragment by its DialogPlayers tag on the activity in front, which
        // must be a FragmentActivity.
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) host.front()).getSupportFragmentManager()
                .findFragmentByTag("DialogPlayers");
        // A fragment that is not added counts as no chooser.
        return fragment == null || !fragment.isAdded() ? null : fragment.getDialog();
    }

    /** From the games screen: the tap game with this friend. */
    private void startTapGameWith(String friend) {
        // Skips opening the games list when it is already in front, as after a finished game.
        if (!(host.front() instanceof GamesActivity)) {
            host.clickText("Games");
            host.front(GamesActivity.class);
        }
        openGame("Tap game");
        pickFriend(friend);
        host.front(TapGameActivity.class);
    }

    private void pickFriend(String name) {
        Dialog chooser = chooser();
        assertNotNull("the friend chooser", chooser);
        ListView list = chooser.findViewById(R.id.mates_list_view);
        // Only rows currently attached are searched. Each row holds up to two friends, and only
        // visible slots count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int[] slot : new int[][] {{R.id.mate_1, R.id.mate_username_1}, {R.id.mate_2, R.id.mate_username_2}}) {
                if (row.findViewById(slot[0]).getVisibility() == View.VISIBLE
                        && name.contentEquals(((TextView) row.findViewById(slot[1])).getText())) {
                    host.tap(row.findViewById(slot[0]));
                    host.pump();
                    return;
                }
            }
        }
        throw new AssertionError("No friend " + name + " to choose");
    }

    private void clickItem(int recyclerId, int position) {
        host.tap(item(recyclerId, position));
        host.pump();
    }

    private String title() {
        return host.<TextView>view(R.id.tap_game_title).getText().toString();
    }

    /** Clicks a button of the dialog shown last. */
    private void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        // Dialogs from the support library and from the framework expose their buttons through
        // different classes.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            host.tap(((android.support.v7.app.AlertDialog) dialog).getButton(which));
        } else {
            host.tap(((android.app.AlertDialog) dialog).getButton(which));
        }
        // Pumping runs the click's queued work before the caller checks the result.
        host.pump();
    }

    /** One of the tap game's requests, sent by the player the test plays (api.example/app/games/tapkanje/). */
    private static JSONObject tap(Account player, String action, String query) throws Exception {
        // Sends the player's session token and an empty commToken, since this player has no
        // device.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example:8080/app/games/tapkanje/" + action
                + "?token=" + player.token + "&commToken=&" + query).openConnection();
        // Bodies of error responses are read from the error stream, and bodies of successful ones
        // from the input stream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            body.write(b);
        }
        in.close();
        String text = body.toString(StandardCharsets.UTF_8.name());
        // Any non-200 status throws with the body as the message, which the refused-layout test
        // matches.
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(action + ": " + text);
        }
        return new JSONObject(text);
    }

    private static String tapStatus(Account player, String gameId) {
        try {
            // Checked exceptions become AssertionError so this can run inside waitFor conditions.
            return tap(player, "statusInfo", "gameId=" + gameId).getString("gameStatus");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The inviter invites the player, whose app gets the server's push; returns the game's id. */
    private String invite(Account inviter, Account player) throws Exception {
        String game = tap(inviter, "createInfo", "secondPlayer=" + player.email).getString("gameId");
        // The server's push for this invitation must be the player's latest and must name the same
        // game.
        JSONObject push = last(games.pushes(player.email));
        assertEquals(game, push.getJSONObject("body").getString("gameId"));
        // Delivered to the app as a broadcast carrying the push's type and body.
        context.sendBroadcast(new Intent("pushy.me").putExtra("type", push.getString("type"))
                .putExtra("body", push.getJSONObject("body").toString()));
        // Pumping lets the app's receiver post the notification before the caller looks for it.
        host.pump();
        return game;
    }

    private Notification tapNotification() {
        // The tap game uses one fixed notification id, so the latest invitation replaces any
        // earlier one.
        Notification notification = shadowOf(notificationManager()).getNotification(Constants.TAP_NOTIFICATION_ID);
        assertNotNull("the tap game notification", notification);
        return notification;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private DatabaseManager db() {
        return DatabaseManager.getInstance(context);
    }

    private static <T> T last(List<T> list) {
        // An empty list gives null, so a caller chaining on the result fails with a
        // NullPointerException.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
