/*
 * Runs the app's sign-in and account flows through AppHost, which launches activities, types into
 * views, clicks them and answers other apps' intents. Each test checks three things: what the
 * screens show, what the game server holds in its accounts, request log and uploads, and what
 * DatabaseManager has stored. @Before starts a new host and @After stops it, so every test begins
 * from a fresh launch. The private steps below chain into each other. openProfileMenu goes through
 * openProfile, and opens compares the host's activity history before and after a click.
 */
package uk.co.zenvovik.premierleague;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import gameserver.Account;
import gameserver.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.AlbumsActivity;
import uk.co.zenvovik.premierleague.ui.CreditsActivity;
import uk.co.zenvovik.premierleague.ui.FriendsActivity;
import uk.co.zenvovik.premierleague.ui.GamesActivity;
import uk.co.zenvovik.premierleague.ui.LoginActivity;
import uk.co.zenvovik.premierleague.ui.MainActivity;
import uk.co.zenvovik.premierleague.ui.PlayerRankActivity;
import uk.co.zenvovik.premierleague.ui.RegistrationActivity;
import uk.co.zenvovik.premierleague.ui.SettingsActivity;
import uk.co.zenvovik.premierleague.ui.StickersActivity;
import uk.co.zenvovik.premierleague.ui.TabbedOffersActivity;
import uk.co.zenvovik.premierleague.ui.UserProfileActivity;
import uk.co.zenvovik.premierleague.ui.WorldCupActivity;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.http.request.LoginMobRequest;

/**
 * The start and account jobs (JOBS.md S1-S11), each run from the launcher activity against the
 * stand-in game server as a user runs it: typing into the views and clicking them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The one mail and password every test registers or logs in with, so server-side lookups by
     * MAIL find the same account.
     */
    private static final String MAIL = "alice@mail.example";
    private static final String PASSWORD = "secret1";

    private AppHost host;
    /**
     * The application context is used for string resources, shared preferences and the
     * DatabaseManager singleton, all shared with the app under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        // Each test gets its own host from AppHost.start(), and stopHost stops it again.
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void freshInstallEndsOnLoginWhichRefusesBadInput() {
        host.launch();
        host.front(LoginActivity.class);
        host.settle();
        assertTrue(host.front() instanceof LoginActivity);
        // A fresh install has no stored user, so the launcher must have routed to login rather
        // than to the main screen.
        assertNull(db().getUser());

        host.type(R.id.email, MAIL);
        // With the password field empty, the click only sets the required-field error on that
        // field, which is checked next.
        host.click(R.id.login_button);
        assertEquals(context.getString(R.string.error_field_required), host.<EditText>view(R.id.password).getError().toString());

        host.type(R.id.password, "wrong-password");
        host.click(R.id.login_button);
        // The wrong-password message comes back from the server asynchronously, so the test polls
        // until the error view has text before comparing it.
        host.waitFor("the login error", () -> host.<TextView>view(R.id.msg_error).length() > 0);
        assertEquals("Wrong e-mail or password", host.<TextView>view(R.id.msg_error).getText().toString());
        assertTrue(host.front() instanceof LoginActivity);
    }

    @Test
    public void registeringOpensTheMainScreenWithTheNewUser() {
        host.register("Alice", MAIL, PASSWORD);

        // A new account shows 10 gold and 200 silver coins on the main screen.
        assertEquals("10", host.<TextView>view(R.id.gold_coin_text).getText().toString());
        assertEquals("200", host.<TextView>view(R.id.silver_coin_text).getText().toString());
        Account account = host.server.accounts.get(MAIL);
        // The server keeps the MD5 of the password rather than the password itself, so the hashes
        // are compared.
        assertEquals(EncryptingHelper.md5(PASSWORD), account.password);
        // Registration leaves the app logged in: its stored token is the one the server issued.
        assertEquals(account.token, db().getUserToken());

        host.click(R.id.profile_button);
        host.front(UserProfileActivity.class);
        assertEquals("Alice", host.<EditText>view(R.id.username).getText().toString());
    }

    @Test
    public void loggingOutReturnsToLoginAndLoggingInAgainWorks() {
        host.register("Alice", MAIL, PASSWORD);
        openProfileMenu();
        host.clickText("Logout");
        host.front(LoginActivity.class);
        assertNull(db().getUser());
        // Logging out clears the user locally and also clears the account's token on the server.
        assertNull(host.server.accounts.get(MAIL).token);

        host.click(R.id.register_button);
        host.front(RegistrationActivity.class);
        // Registering the same mail again must be refused with the server's message, checked once
        // it arrives.
        fillRegistration("Alice", MAIL, PASSWORD);
        host.waitFor("the registration error", () -> host.<TextView>view(R.id.msg_error).length() > 0);
        assertEquals("This e-mail is already registered", host.<TextView>view(R.id.msg_error).getText().toString());
        host.back();

        host.front(LoginActivity.class);
        host.type(R.id.email, MAIL);
        host.type(R.id.password, PASSWORD);
        host.click(R.id.login_button);
        host.front(MainActivity.class);
        host.settle();
        assertEquals("200", host.<TextView>view(R.id.silver_coin_text).getText().toString());
        assertEquals(host.server.accounts.get(MAIL).token, db().getUserToken());
        // After a fresh login the local sticker catalogue is filled: one row for each sticker the
        // server lists.
        assertEquals(host.server.stickers().length(), db().countStickersInfoRows());
    }

    @Test
    public void restartWithAStoredUserValidatesItsTokenAndOpensTheMainScreen() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        // This marks where the log stands before the restart, so the checks below look only at the
        // requests the restart made.
        int before = host.server.log().size();

        host.restart();
        host.front(MainActivity.class);
        host.settle();
        // A view of just the requests sent since the restart began.
        List<String> requests = host.server.log().subList(before, host.server.log().size());
        assertTrue(requests.stream().anyMatch(r -> r.contains("/app/userBasicInfo?token=")));
        // nothing changed on the server, so no list is fetched again and no login is needed
        assertFalse(requests.toString(), requests.stream().anyMatch(r -> r.contains("loginMob") || r.contains("userOffers")
                || r.contains("userStickers") || r.contains("getFriends") || r.contains("userNotifications")));
        assertEquals("200", host.<TextView>view(R.id.silver_coin_text).getText().toString());

        // a sync keeps the push token the server was given
        host.broadcast("uk.co.zenvovik.premierleague.GENERAL_UPDATE", Collections.<String, String>emptyMap());
        host.settle();
        assertEquals(host.server.accounts.get(MAIL).deviceTokens.get("Pushy"), db().getUser().getPushyToken());

        // a token the server no longer knows (the user logged in elsewhere) is renewed by a login
        logInElsewhere(MAIL, PASSWORD);
        host.restart();
        host.front(MainActivity.class);
        host.settle();
        assertTrue(host.front() instanceof MainActivity);
        // The restart had to log in again with the stored credentials, so the stored token now
        // matches the server's new one.
        assertEquals(host.server.accounts.get(MAIL).token, db().getUserToken());
    }

    @Test
    public void withTheServerDownTheAppStartsOffline() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        host.stopServer();

        host.restart();
        host.front(MainActivity.class);
        host.settle();
        assertTrue(host.front() instanceof MainActivity);
        assertEquals("200", host.<TextView>view(R.id.silver_coin_text).getText().toString());
        // The default passed to getBoolean is true, so the check fails unless the app actually
        // wrote userLogged as false when it could not reach the server.
        assertFalse(context.getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE).getBoolean("userLogged", true));
    }

    @Test
    public void facebookSignInLogsTheUserIn() {
        // A current Facebook access token, valid for one hour (3600000 ms), is set before launch
        // so the app signs in with it instead of showing login.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-4711", new Date(System.currentTimeMillis() + 3600000)));
        host.launch();
        host.front(MainActivity.class);
        host.waitFor("the Facebook user", () -> db().getUser() != null);
        host.settle();
        // The stored user's mail is the access token's first argument with a "facebook:" prefix,
        // and the server account is keyed the same way.
        assertEquals("facebook:fb-4711", db().getUser().getEmail());
        assertEquals(host.server.accounts.get("facebook:fb-4711").token, db().getUserToken());
        assertEquals("200", host.<TextView>view(R.id.silver_coin_text).getText().toString());
    }

    @Test
    public void changingNameAndPasswordReachesTheServerAndShows() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        openProfile();
        // A wrong old password is refused by the server, and its message shows in msg_error.
        host.type(R.id.old_password, "not-the-password");
        host.type(R.id.new_password, "secret22");
        host.type(R.id.confirm_password, "secret22");
        host.click(R.id.done_button);
        host.waitFor("the error", () -> host.<TextView>view(R.id.msg_error).length() > 0);
        assertEquals("The old password is wrong", host.<TextView>view(R.id.msg_error).getText().toString());

        // The new and confirm fields still hold "secret22" from the refused attempt, so only the
        // name and the right old password are typed.
        host.type(R.id.username, "Alice2");
        host.type(R.id.old_password, PASSWORD);
        host.click(R.id.done_button);
        host.waitFor("the new name", () -> "Alice2".equals(host.server.accounts.get(MAIL).username));
        host.settle();
        assertEquals(EncryptingHelper.md5("secret22"), host.server.accounts.get(MAIL).password);
        assertEquals("Alice2", host.<EditText>view(R.id.username).getText().toString());
        // After the change succeeds the old-password field holds the new password, ready for a
        // further change.
        assertEquals("secret22", host.<EditText>view(R.id.old_password).getText().toString());
        assertEquals(host.server.accounts.get(MAIL).deviceTokens.get("Pushy"), db().getUser().getPushyToken());
        ImageButton done = host.view(R.id.done_button); // off until the screen opens anew, and grey
        assertFalse(done.isEnabled());
        // Compares the resource the button's current drawable was created from, which is how the
        // grey disabled state is told apart.
        assertEquals(R.drawable.done_button_disabled, shadowOf(done.getDrawable().getCurrent()).getCreatedFromResId());

        // a new name alone keeps the password, so a later automatic login still works (Done is
        // enabled again when the screen opens anew)
        host.back();
        openProfile();
        host.type(R.id.username, "Alice3");
        // Empty new-password fields mean only the name is sent, and the stored password stays
        // "secret22".
        host.type(R.id.new_password, "");
        host.type(R.id.confirm_password, "");
        host.click(R.id.done_button);
        host.waitFor("the newer name", () -> "Alice3".equals(host.server.accounts.get(MAIL).username));
        host.settle();
        // Invalidates the token again, so the restart below must log in automatically with the
        // stored password, which succeeds only if that is still "secret22".
        logInElsewhere(MAIL, "secret22");
        host.restart();
        host.front(MainActivity.class);
        host.settle();
        assertEquals(host.server.accounts.get(MAIL).token, db().getUserToken());
        assertEquals("secret22", db().getUser().getPassword());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changingThePictureUploadsTheChosenFileOrTheTakenPhoto() throws Exception {
        host.register("Alice", MAIL, PASSWORD);
        openProfile();
        // choose_from_library asks another app for a file, recorded by the host as an external
        // intent.
        choosePicture(R.string.choose_from_library);
        assertEquals(Intent.ACTION_GET_CONTENT, last(host.externals()).getAction());

        File picture = new File(context.getCacheDir(), "holiday.png");
        // Writes a PNG from GameServer.placeholderPng into the cache so the chooser's answer can
        // point at a real file.
        Files.write(picture.toPath(), GameServer.placeholderPng("holiday"));
        // Answers the pending external activity as the file picker would, with RESULT_OK and the
        // file's URI.
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Account account = host.server.accounts.get(MAIL);
        host.waitFor("the picture on the server", () -> !host.server.uploads.isEmpty());
        host.waitFor("the new picture in the app", () -> account.image.equals(db().getUser().getImage()));
        host.settle();
        // The app keeps its own copy of the picture in files/images with a UserPhoto_ prefix.
        // Exactly one such file is expected.
        File[] saved = new File(context.getFilesDir(), "images").listFiles((dir, name) -> name.startsWith("UserPhoto_"));
        assertEquals(1, saved.length);
        // The bytes the server received are the bytes of the app's saved copy.
        assertTrue(Arrays.equals(Files.readAllBytes(saved[0].toPath()), host.server.uploads.values().iterator().next()));
        assertTrue(new File(new File(context.getFilesDir(), "images"), db().getUser().getImagePath()).isFile());

        // the camera app's photo
        String chosen = account.image;
        choosePicture(R.string.take_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, last(host.externals()).getAction());
        // A plain 40 by 30 red bitmap, returned in the "data" extra as a camera app returns its
        // thumbnail.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        host.answer(Activity.RESULT_OK, new Intent().putExtra("data", photo));
        host.waitFor("the photo on the server", () -> host.server.uploads.size() == 2);
        host.waitFor("the photo in the app", () -> !account.image.equals(chosen) && account.image.equals(db().getUser().getImage()));
        // The server's upload map is keyed by the image URL's path, so the host prefix is cut off
        // the account's image URL.
        byte[] uploaded = host.server.uploads.get(account.image.substring("http://stickers.example".length()));
        // The centre pixel (20, 15) of the decoded upload must still be red, within 8 of 255 to
        // allow for compression.
        assertEquals(0xff, Color.red(BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getPixel(20, 15)), 8);
    }

    @Test
    public void theShareLinkOpensAShareChooserWithTheLink() {
        host.register("Alice", MAIL, PASSWORD);
        openProfileMenu();
        host.clickText("Share");
        host.waitFor("the share chooser", () -> !host.externals().isEmpty());
        Intent chooser = last(host.externals());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the share base URL followed by the account's referral code.
        assertEquals("http://share.backend.example:8080/stickers-prem/getFBPost/R//" + host.server.accounts.get(MAIL).refCode,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsSwitchesAreStoredAndReadBack() {
        host.register("Alice", MAIL, PASSWORD);
        openProfileMenu();
        host.clickText("Settings");
        host.front(SettingsActivity.class);
        // The background-music switch is disabled, while game sounds start switched on.
        assertFalse(host.<SwitchCompat>view(R.id.background_music_switch_button).isEnabled());
        assertTrue(host.<SwitchCompat>view(R.id.game_sounds_switch_button).isChecked());
        // Turns off game sounds, then friend suggestions, before leaving the screen.
        host.click(R.id.game_sounds_switch_button);
        host.click(R.id.friend_suggestions_switch_button);
        host.back();

        host.front(UserProfileActivity.class);
        host.clickText("Settings");
        host.front(SettingsActivity.class);
        // Reopening the screen reads both switches back from storage as off.
        assertFalse(host.<SwitchCompat>view(R.id.game_sounds_switch_button).isChecked());
        assertFalse(host.<SwitchCompat>view(R.id.friend_suggestions_switch_button).isChecked());
        // The default is true, so this passes only if the app wrote the value as false.
        assertFalse(context.getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE).getBoolean("gameSoundsEnabled", true));
    }

    @Test
    public void everyMainScreenButtonOpensItsScreen() {
        host.register("Alice", MAIL, PASSWORD);
        host.settle();
        // The watch icon's badge shows 1 on the main screen.
        assertEquals("1", host.<TextView>view(R.id.watch_notification_icon).getText().toString());
        opens(() -> host.click(R.id.album_image), AlbumsActivity.class);
        opens(() -> host.click(R.id.stickers_image), StickersActivity.class);
        opens(() -> host.click(R.id.mates_image), FriendsActivity.class);
        opens(() -> host.click(R.id.offers_image), TabbedOffersActivity.class);
        opens(() -> host.click(R.id.profile_button), UserProfileActivity.class);
        opens(() -> host.click(R.id.coins_wrapper), CreditsActivity.class);
        // The coins area and the watch both lead to the credits screen.
        opens(() -> host.click(R.id.watch_image), CreditsActivity.class);
        opens(() -> host.clickText("Games"), GamesActivity.class);
        opens(() -> host.clickText("Stats"), WorldCupActivity.class);
        opens(() -> host.clickText("Ranks"), PlayerRankActivity.class);
        host.clickText("Tasks");
        // Tasks opens no screen, only the "coming soon" toast.
        assertEquals(context.getString(R.string.coming_soon_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedStickerFetchIsRetriedAtTheNextSync() {
        // route returns the handler it replaces. That handler is kept so the failing one,
        // answering 503, can be swapped back out after registration.
        GameServer.Handler stickers = host.server.route("GET", "/stickers-wc18/userStickers", r -> {
            throw new GameServer.Failure(503, "Try again later");
        });
        host.register("Alice", MAIL, PASSWORD);
        host.settle();
        // The normal handler is back, so the next sync's fetch can succeed.
        host.server.route("GET", "/stickers-wc18/userStickers", stickers);

        host.broadcast("uk.co.zenvovik.premierleague.GENERAL_UPDATE", Collections.<String, String>emptyMap());
        // Two userStickers requests in the log: the one that failed during registration and the
        // retry from the sync.
        host.waitFor("the stickers fetched again", () -> host.server.log().stream().filter(r -> r.contains("userStickers")).count() == 2);
    }

    // ---- steps ----

    private void fillRegistration(String name, String mail, String password) {
        // Fills the registration form with matching password and confirmation, then submits it.
        host.type(R.id.username, name);
        host.type(R.id.email, mail);
        host.type(R.id.password, password);
        host.type(R.id.confirm_password, password);
        host.click(R.id.register_button);
    }

    /**
     * Opens the profile from the main screen and waits until it is in front.
     */
    private void openProfile() {
        host.click(R.id.profile_button);
        host.front(UserProfileActivity.class);
    }

    /** The profile picture's menu, and one of its items. */
    private void choosePicture(int item) {
        host.click(R.id.take_photo_view);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's items are matched by text to get the item's index, and the list child at
        // that index is tapped.
        host.tap(dialog.getListView().getChildAt(Arrays.asList(shadowOf(dialog).getItems()).indexOf(context.getString(item))));
    }

    private void openProfileMenu() {
        openProfile();
        // The profile's menu holds the Logout, Share and Settings entries used above.
        host.click(R.id.menu_button);
    }

    /** The click opens the screen (which may close itself again, as the World Cup one does without its table). */
    private void opens(Runnable click, Class<? extends Activity> screen) {
        // The history length before the click, so only screens opened by this click are searched.
        int opened = host.history().size();
        click.run();
        // The last activity opened since the click must be the expected screen, even if it has
        // already finished itself.
        host.waitFor(screen.getSimpleName() + " opened", () -> screen.isInstance(last(host.history().subList(opened, host.history().size()))));
        // Back is pressed only if the screen is still in front, because a screen that closed
        // itself must not send the main screen back too.
        if (screen.isInstance(host.front())) {
            host.back();
        }
        host.front(MainActivity.class);
    }

    /** The same user logs in on another phone with the app: the server gives that one a new token. */
    private static void logInElsewhere(String mail, String password) {
        LoginMobRequest request = new LoginMobRequest(mail, password);
        // Sent directly through AppHost rather than through the app's views, and it must succeed
        // for the token change to take effect.
        assertTrue(AppHost.send(request).isSuccessStatus());
    }

    private DatabaseManager db() {
        // The app's own database singleton, read to compare local state with the server.
        return DatabaseManager.getInstance(context);
    }

    private static <T> T last(List<T> list) {
        // Returns null for an empty list rather than throwing, so callers can use it before
        // anything has been recorded.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
