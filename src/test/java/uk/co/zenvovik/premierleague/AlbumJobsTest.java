/*
 * Runs the album, sticker, pack, World Cup and sticker-wall flows against the game server, with
 * Alice already registered before every test. Tests change the server's Account object directly,
 * through give or by setting credits and calling changed, and then run sync() so the app fetches
 * the change. They then drive the screens through AppHost and compare the views, the server
 * account and log, and DatabaseManager. The later tests send the app's request classes through
 * AppHost.send without any screens, to check the pricing, pack and wall rules on their own.
 * Private helpers find rows, cells, pages and text in the view tree, and they wait for
 * asynchronous results.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;

import gameserver.Account;
import gameserver.GameServer;
import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import uk.co.zenvovik.premierleague.model.RowCell;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.model.WallRow;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.AlbumActivity;
import uk.co.zenvovik.premierleague.ui.AlbumsActivity;
import uk.co.zenvovik.premierleague.ui.AllCrestsActivity;
import uk.co.zenvovik.premierleague.ui.BagsActivity;
import uk.co.zenvovik.premierleague.ui.BuyCreditsActivity;
import uk.co.zenvovik.premierleague.ui.CreditsActivity;
import uk.co.zenvovik.premierleague.ui.GamesActivity;
import uk.co.zenvovik.premierleague.ui.MainActivity;
import uk.co.zenvovik.premierleague.ui.NewPackActivity;
import uk.co.zenvovik.premierleague.ui.StickerAlbumActivity;
import uk.co.zenvovik.premierleague.ui.StickerInfoActivity;
import uk.co.zenvovik.premierleague.ui.StickerWallActivity;
import uk.co.zenvovik.premierleague.ui.StickersActivity;
import uk.co.zenvovik.premierleague.ui.WorldCupActivity;
import uk.co.zenvovik.premierleague.ui.views.PageTurnLayout;
import uk.co.zenvovik.premierleague.utils.http.request.BuyStickerRequest;
import uk.co.zenvovik.premierleague.utils.http.request.GetBagRequest;
import uk.co.zenvovik.premierleague.utils.http.request.wgame.GetCrestByIdRequest;
import uk.co.zenvovik.premierleague.utils.http.request.wgame.UpdateAllCrestRequest;
import uk.co.zenvovik.premierleague.utils.http.request.wgame.UpdateCrestRequest;

/**
 * The album and sticker jobs (JOBS.md A1-A11), each run from the launcher activity with a
 * registered user against the stand-in game server, as a user runs them; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

    private static final String MAIL = "alice@mail.example";

    private AppHost host;
    /**
     * The server's live account object for Alice. Changes made to it here are what the server
     * answers with.
     */
    private Account account;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registerAlice() throws Exception {
        host = AppHost.start();
        // Every test starts logged in on the main screen, with an account of 10 gold and 200
        // silver.
        host.register("Alice", MAIL, "secret1");
        account = host.server.accounts.get(MAIL);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void albumsListShowsEachAlbumsCompletion() {
        // Egypt gets sids 1 and 2 placed and sid 3 unplaced. Russia gets sids 33 to 61 placed, 29
        // stickers.
        give(1, 1, true);
        give(2, 1, true);
        give(3, 2, false);
        for (long sid = 33; sid <= 61; sid++) {
            give(sid, 1, true);
        }
        sync();
        host.click(R.id.album_image);
        host.front(AlbumsActivity.class);
        host.settle();
        // Egypt 2 of 29 placed, Russia 29 of 29 (the completed mark instead of the number), Saudi Arabia none
        assertEquals("7%", rowText("Egypt", R.id.percentage));
        assertEquals(View.INVISIBLE, row("Russia").findViewById(R.id.percentage).getVisibility());
        assertEquals(R.drawable.album_completed,
                shadowOf(row("Russia").findViewById(R.id.stickers_info_panel_border).getBackground()).getCreatedFromResId());
        assertEquals("0%", rowText("Saudi Arabia", R.id.percentage));
    }

    @Test
    public void anAlbumsThreePagesTurnByTheHeaderButtonsAndBySwipingAndLayOutTheTeamInItsLines() {
        give(1, 1, true);
        give(3, 1, true);
        give(14, 1, true);
        sync();
        openAlbum("Egypt");
        ViewPager pager = host.view(R.id.viewpager);
        // The album opens on its middle page, index 1, with the misc page at 0 and the substitutes
        // at 2.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Egypt", host.<TextView>view(R.id.club_name).getText().toString());

        host.click(R.id.misc_button);
        // Gives the page turn time to end before the current item is read.
        host.advance(1000);
        assertEquals(0, pager.getCurrentItem());
        host.click(R.id.substitute_button);
        host.advance(1000);
        assertEquals(2, pager.getCurrentItem());
        // the first team in its lines (attack, midfield, defence, goalkeeper), the substitutes in
        // theirs, each line at least a quarter of the page; the placed substitute goalkeeper shows
        assertEquals(java.util.Arrays.asList(2, 4, 4, 1), lines(1));
        assertEquals(java.util.Arrays.asList(2, 2, 2, 1), lines(2));
        ViewGroup substitutes = page(2).findViewById(R.id.sticker_page_wrapper);
        // Child 3 is the goalkeeper line, a single sticker. Sid 14 was given placed, so its
        // picture must be shown and laid out.
        View keeper = ((ViewGroup) substitutes.getChildAt(3)).getChildAt(0).findViewById(R.id.sticker_image);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(keeper.isShown() && keeper.getGlobalVisibleRect(shown) && keeper.getHeight() > 0);
        for (int i = 0; i < 4; i++) {
            // Each of the four lines must be at least a quarter of the page's height, using
            // integer division.
            assertTrue(substitutes.getChildAt(i).getHeight() >= page(2).findViewById(R.id.top_page_wrapper).getHeight() / 4);
        }
        // a finger dragged rightwards turns back a page, leftwards on to the next
        swipe(pager, 1);
        assertEquals(1, pager.getCurrentItem());
        swipe(pager, 1);
        assertEquals(0, pager.getCurrentItem());
        swipe(pager, -1);
        assertEquals(1, pager.getCurrentItem());

        // a substitute's place is empty, with his name; the crest stands on the first page
        assertNotNull(findText(pager, "Egypt" + System.lineSeparator() + "substitute 13"));
        ViewGroup crest = pager.findViewById(R.id.club_crest);
        ViewGroup coach = pager.findViewById(R.id.club_coach);
        assertNotNull(crest.getChildAt(0).findViewById(R.id.sticker_image));
        // a stickers update redraws the crest and coach places, each with one view
        give(2, 1, true);
        sync();
        // After the redraw each place still holds exactly one view, so the update replaced the old
        // view rather than adding a second.
        assertEquals(1, crest.getChildCount());
        assertEquals(1, coach.getChildCount());
        assertNotNull(coach.getChildAt(0).findViewById(R.id.sticker_image));
    }

    @Test
    public void everySubstituteShowsWhenMoreThanFourStandInAttack() throws Exception {
        for (long sid = 15; sid <= 19; sid++) {
            // Sids 15 to 19 move to left 80 and tops 10 to 50, and get sticker version 2.0.
            host.server.sticker(sid).put("left", 80).put("top", 10 * (sid - 14)).put("version", 2.0);
        }
        // Raising the catalogue's stickersVersion is what makes the sync fetch the sticker
        // positions again.
        host.server.catalogue.put("stickersVersion", 2);
        sync();
        // Sid 19 with left 80 shows that the new positions have reached the local table.
        host.waitFor("the new places", () -> db().getStickersInfo().stream().anyMatch(i -> i.getStickerId() == 19 && i.getLeft() == 80));
        openAlbum("Egypt");
        host.click(R.id.substitute_button);
        host.advance(1000);
        // Even with more than four of them standing in attack, all 7 substitutes are laid out on
        // page 2.
        assertEquals(7, lines(2).stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    public void aPlacedStickerBesideOneBeingPlacedOpensItsOwnInfo() {
        give(21, 1, true);
        give(22, 1, false);
        sync();
        // Sid 22 is placed from the list, which turns the album to page 0 where sid 21 already
        // stands.
        placeFromEgyptsStickers(22);
        assertEquals(0, host.<ViewPager>view(R.id.viewpager).getCurrentItem());
        host.advance(1500);
        // The stadium's first child is the placed sid 21, which is tapped once the turn has ended.
        host.tap(((ViewGroup) page(0).findViewById(R.id.stadium)).getChildAt(0));
        host.pump();
        // The info screen receives the sticker's id as a string extra.
        assertEquals("21", host.front(StickerInfoActivity.class).getIntent().getStringExtra("selected_sticker_id"));
    }

    @Test
    public void placingAStickerTurnsItsPageAndReachesTheServer() {
        give(3, 1, false);
        give(4, 1, false);
        sync();
        placeFromEgyptsStickers(3);
        // Sid 3 lives on page 1, so placing it turns the album there.
        assertEquals(1, host.<ViewPager>view(R.id.viewpager).getCurrentItem());
        PageTurnLayout turning = only(host.front().getWindow().getDecorView(), PageTurnLayout.class);
        // the cover page (shown by the layout) is hidden only by the end of the page turn; how far
        // the turn got by now depends on the machine's speed, so only its end is checked
        View cover = turning.getChildAt(1);
        host.advance(1500);
        assertEquals(View.GONE, cover.getVisibility());
        host.waitFor("the sticker placed on the server", () -> account.stickers.get(3L).placed);
        // An empty local-stickers table means the pending placement was sent and cleared.
        host.waitFor("the local row synced", () -> db().getLocalStickers().isEmpty());
        assertTrue(db().getStickerById(3).isPlaced());
        // The placement request carries the sticker's position, top 50 and left 2, from the
        // catalogue.
        assertTrue(host.server.log().stream().anyMatch(r -> r.contains("/stickers/user/place-sticker?") && r.contains("&sid=3&top=50&left=2")));

        // Three backs, through the owned-stickers list, return to the main screen so the album
        // list is built anew.
        host.back();
        host.front(StickerAlbumActivity.class);
        host.back();
        host.back();
        host.front(MainActivity.class);
        host.click(R.id.album_image);
        host.front(AlbumsActivity.class);
        // One placed out of 29 is about 3.4%, shown as 3%.
        assertEquals("3%", rowText("Egypt", R.id.percentage));
    }

    @Test
    public void placingAllStickersPlacesAnAlbumsOrEveryAlbumsOnTheServer() {
        give(3, 1, false);
        // Sid 14 with two copies: placing leaves one copy spare.
        give(14, 2, false);
        give(33, 1, false);
        sync();
        host.click(R.id.stickers_image);
        host.front(StickersActivity.class);
        clickRow(host.view(R.id.club_list), "Egypt");
        host.front(StickerAlbumActivity.class);
        host.click(R.id.stick_button_wrapper);
        host.waitFor("Egypt's stickers placed", () -> account.stickers.get(3L).placed && account.stickers.get(14L).placed);
        host.settle();
        assertFalse(account.stickers.get(33L).placed);
        // Egypt's album is placed in a single request for album id 0. Sid 33 is Russia's, so it
        // stays unplaced.
        assertTrue(host.server.log().stream().anyMatch(r -> r.contains("/app/user/placeStickers?") && r.endsWith("&aid=0")));
        assertEquals(View.GONE, host.view(R.id.stick_button_wrapper).getVisibility());
        assertEquals(1, grid().getChildCount()); // the spare copy of the substitute

        host.back();
        host.front(StickersActivity.class);
        clickRow(host.view(R.id.club_list), context.getString(R.string.title_list_item_all_stickers));
        host.front(StickerAlbumActivity.class);
        host.click(R.id.stick_button_wrapper);
        host.waitFor("every sticker placed", () -> account.stickers.get(33L).placed);
        host.settle();
        assertTrue(host.server.log().stream().anyMatch(r -> r.contains("/app/user/place-all-stickers?")));
        // After "all stickers" no unplaced sticker is left in the local table.
        assertTrue(db().getAllNonPlacedStickers().isEmpty());
    }

    @Test
    public void ownedStickersListUnplacedAndDuplicatesByAlbumAndAll() {
        give(3, 1, false);
        give(1, 3, true);
        give(2, 1, true);
        give(33, 2, false);
        sync();
        host.click(R.id.stickers_image);
        host.front(StickersActivity.class);
        host.settle();
        // rows: all stickers, then each album with its count of unplaced or duplicated stickers
        assertEquals("3", rowText(context.getString(R.string.title_list_item_all_stickers), R.id.percentage));
        // Egypt counts sids 3 and 1, and Russia only sid 33.
        assertEquals("2", rowText("Egypt", R.id.percentage));
        assertEquals("1", rowText("Russia", R.id.percentage));
        assertEquals(View.INVISIBLE, row("Saudi Arabia").findViewById(R.id.stickers_info_panel_border).getVisibility());
        assertEquals(View.VISIBLE, row("Egypt").findViewById(R.id.new_stickers).getVisibility());

        clickRow(host.view(R.id.club_list), "Egypt");
        host.front(StickerAlbumActivity.class);
        host.settle();
        // Egypt's grid lists sids 3 and 1 only.
        assertEquals(2, grid().getChildCount());
        assertEquals(View.VISIBLE, holder(3).findViewById(R.id.sticker_image_place_indicator).getVisibility());
        // Three copies with one placed leave 2 duplicates, and the place indicator is hidden
        // because it is placed.
        assertEquals("2", ((TextView) holder(1).findViewById(R.id.number_of_duplicates)).getText().toString());
        assertEquals(View.GONE, holder(1).findViewById(R.id.sticker_image_place_indicator).getVisibility());

        host.back();
        host.front(StickersActivity.class);
        clickRow(host.view(R.id.club_list), context.getString(R.string.title_list_item_all_stickers));
        host.front(StickerAlbumActivity.class);
        host.settle();
        assertEquals(context.getString(R.string.title_list_item_all_stickers), host.<TextView>view(R.id.goto_main).getText().toString());
        // The all-stickers grid holds sids 3, 1 and 33.
        assertEquals(3, grid().getChildCount());
        assertEquals("2", ((TextView) holder(33).findViewById(R.id.number_of_duplicates)).getText().toString());
    }

    @Test
    public void stickerInfoShowsFieldsByTypeSwipesAndShowsTheTerms() {
        give(2, 1, false);
        give(3, 1, false);
        give(53, 1, false);
        sync();
        openAllStickers();
        // Tapping the sticker's picture opens its info screen.
        host.tap(cell(3));
        host.pump();
        host.front(StickerInfoActivity.class);
        host.click(R.id.info_button);
        assertEquals("Egypt player 1", host.<TextView>view(R.id.sticker_title).getText().toString());
        assertEquals("1", host.<TextView>view(R.id.sticker_number).getText().toString());
        assertEquals("PLAYER INFORMATION", host.<TextView>view(R.id.first_list_title).getText().toString());

        // the info panel closed again, the picture swipes to the next sticker and back
        host.click(R.id.info_button);
        // A leftward swipe moves from sid 3 to the next sticker in the grid, sid 53.
        swipe(host.view(R.id.sticker_info_wrapper), -1);
        host.click(R.id.info_button);
        assertEquals("Russia stadium", host.<TextView>view(R.id.sticker_title).getText().toString());
        assertEquals(View.GONE, host.view(R.id.sticker_info).getVisibility());
        // The figure "81000" appears among the stadium's fields.
        assertNotNull(findText(host.view(R.id.first_list_view), "81000"));
        host.click(R.id.info_button);
        swipe(host.view(R.id.sticker_info_wrapper), 1);
        swipe(host.view(R.id.sticker_info_wrapper), 1);
        // Three rightward swipes go 53 to 3 to 2. The third finds no sticker before the first and
        // stays on sid 2.
        swipe(host.view(R.id.sticker_info_wrapper), 1); // past the first: it stays
        host.click(R.id.info_button);
        assertEquals("Egypt coach", host.<TextView>view(R.id.sticker_title).getText().toString());
        assertEquals(View.GONE, host.view(R.id.sticker_number).getVisibility());
        // The coach's fields include a date, and the number field is hidden because it is not a
        // player.
        assertNotNull(findText(host.view(R.id.first_list_view), "16/11/1955"));
        host.click(R.id.info_button);

        host.click(R.id.terms_conditions_button);
        host.waitFor("the terms", () -> host.view(R.id.terms_conditions_panel).getVisibility() == View.VISIBLE);
        // The terms are fetched with the sticker's id, 2, as the legal document id.
        assertTrue(host.server.log().stream().anyMatch(r -> r.contains("/app/legal?id=2")));
        assertNotNull(findText(host.view(R.id.tc_list_view), "Egypt coach"));

        // its place button places it (A3)
        host.click(R.id.terms_conditions_button);
        // The place button on the info screen places the coach, sid 2.
        host.click(R.id.place_sticker_button);
        host.waitFor("the coach placed on the server", () -> account.stickers.get(2L).placed);
        assertTrue(db().getStickerById(2).isPlaced());
    }

    @Test
    public void sharingAnAlbumOrAStickerOpensAShareChooserWithItsLink() {
        give(3, 2, true);
        sync();
        openAlbum("Egypt");
        host.click(R.id.share_button);
        host.waitFor("the album's share chooser", () -> !host.externals().isEmpty());
        // The album's link carries type A, album id 0 and Alice's referral code.
        assertEquals("http://album-backend.example:8080/stickers-prem/getFBPost/A/0/" + account.refCode, sharedText(0));

        host.back();
        host.front(AlbumsActivity.class);
        host.back();
        openAllStickers();
        host.tap(cell(3));
        host.pump();
        host.front(StickerInfoActivity.class);
        host.click(R.id.share_button);
        host.waitFor("the sticker's share chooser", () -> host.externals().size() == 2);
        // The sticker's link carries type S and sid 3, built from a createRefLink request whose
        // parameters end as checked below.
        assertEquals("http://share.example:8080/stickers-prem/getFBPost/S/3/" + account.refCode, sharedText(1));
        assertTrue(host.server.log().stream().anyMatch(r -> r.contains("createRefLink?") && r.endsWith("&id=0&type=A")));
        assertTrue(host.server.log().stream().anyMatch(r -> r.contains("createRefLink?") && r.endsWith("&id=3&type=S")));
    }

    @Test
    public void aMissingStickerIsBoughtForGoldOrDuplicatesButNotBeyondWhatTheUserHas() {
        openAlbum("Egypt");
        // the goalkeeper (High): 10 gold, all Alice has
        View slot = findText(host.front().getWindow().getDecorView(), "Egypt" + System.lineSeparator() + "player 1");
        host.tap(((View) slot.getParent()).findViewById(R.id.buy_sticker_button));
        host.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists gold, silver and duplicates, in that order, with this sticker's prices.
        assertEquals(context.getString(R.string.buy_sticker_for_gold_title, 10), dialogItem(dialog, 0));
        assertEquals(context.getString(R.string.buy_sticker_for_silver_title, 10000), dialogItem(dialog, 1));
        assertEquals(context.getString(R.string.buy_sticker_burn_duplicates_title, 500), dialogItem(dialog, 2));
        // Item 0 buys with gold. Alice's 10 gold is exactly the price, leaving 0.
        host.tap(dialog.getListView().getChildAt(0));
        host.waitFor("the sticker bought", () -> account.stickers.containsKey(3L));
        // The label disappears once the page is rebuilt with the bought sticker in its place.
        host.waitFor("its page rebuilt", () -> findText(host.front().getWindow().getDecorView(), "Egypt" + System.lineSeparator() + "player 1") == null);
        assertEquals(0, account.creditsGold);
        assertTrue(account.stickers.get(3L).placed);

        // a substitute (Medium), on the next page: not enough silver, the credits shop instead; not enough duplicates, a warning
        swipe(host.view(R.id.viewpager), -1);
        slot = findText(host.front().getWindow().getDecorView(), "Egypt" + System.lineSeparator() + "substitute 12");
        host.tap(((View) slot.getParent()).findViewById(R.id.buy_sticker_button));
        host.pump();
        // Item 1 is silver. Alice's 200 silver is too little, so the credits shop opens instead.
        host.tap(ShadowAlertDialog.getLatestAlertDialog().getListView().getChildAt(1));
        host.front(BuyCreditsActivity.class);
        host.back();
        host.front(AlbumActivity.class);
        host.tap(((View) slot.getParent()).findViewById(R.id.buy_sticker_button));
        host.pump();
        // Item 2 is duplicates. With none, the app refuses locally with a toast.
        host.tap(ShadowAlertDialog.getLatestAlertDialog().getListView().getChildAt(2));
        assertEquals(context.getString(R.string.no_enough_duplicates_warning), ShadowToast.getTextOfLatestToast());
        // the gold it shows is from before the purchase: the server refuses and the app says so
        host.tap(((View) slot.getParent()).findViewById(R.id.buy_sticker_button));
        host.pump();
        host.tap(ShadowAlertDialog.getLatestAlertDialog().getListView().getChildAt(0));
        host.waitFor("the refusal", () -> context.getString(R.string.buy_sticker_error).equals(ShadowToast.getTextOfLatestToast()));
        // The refused purchase left sid 14 out of the account.
        assertFalse(account.stickers.containsKey(14L));

        // with 50 placed duplicates (of the other albums) the second supporters' place (Low) is
        // bought with them: the server takes a copy of each
        List<Long> duplicates = new ArrayList<>();
        // Sids 33 to 61 give 29, then the jump from 61 to 65 and on to 85 gives the other 21, 50
        // in all. Each has two copies, one placed.
        for (long sid = 33; duplicates.size() < 50; sid += sid == 61 ? 4 : 1) {
            give(sid, 2, true);
            duplicates.add(sid);
        }
        sync();
        host.back();
        // Back leaves the album for the albums list, which uses club_list_view.
        clickRow(host.view(R.id.club_list_view), "Egypt");
        host.front(AlbumActivity.class);
        host.settle();
        host.click(R.id.misc_button);
        host.advance(1000);
        // The supporters' second place, sid 25.
        host.tap(((ViewGroup) host.view(R.id.supporters)).getChildAt(1).findViewById(R.id.buy_sticker_button));
        host.pump();
        host.tap(ShadowAlertDialog.getLatestAlertDialog().getListView().getChildAt(2));
        host.waitFor("the sticker bought", () -> account.stickers.containsKey(25L));
        assertTrue(account.stickers.get(25L).placed);
        for (long sid : duplicates) {
            // Each of the 50 sids lost one copy, going from 2 to 1.
            assertEquals(1, account.stickers.get(sid).count);
        }
        host.waitFor("the duplicates gone in the app", () -> db().countDuplicateStickers() == 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newPacksFreeAndBoughtShowFiveCardsMarkedNewOrDuplicate() {
        give(1, 1, true);
        give(3, 1, false);
        sync();
        // Delays the sticker-list fetch by 300 ms, so the pack opens before the sticker pictures
        // have come.
        slowStickerFetches();
        host.click(R.id.coins_wrapper);
        host.front(CreditsActivity.class);
        // Dismisses the note the credits screen shows first, which would otherwise cover the
        // buttons.
        host.clickText("OK"); // the screen's first note on videos
        // The free-pack overlay shows because the free pack's clock has not started yet.
        assertEquals(View.VISIBLE, host.view(R.id.claim_new_pack_overlay).getVisibility());
        List<Long> owned = new ArrayList<>(account.stickers.keySet());
        // the pack is opened before the sticker pictures came: each card's picture follows it
        for (File picture : new File(context.getFilesDir(), "stickers").listFiles()) {
            assertTrue(picture.delete());
        }
        host.click(R.id.claim_free_pack_button);
        host.front(NewPackActivity.class);
        host.waitFor("the pack", () -> host.server.log().stream().anyMatch(r -> r.contains("/app/user/get-bag?")));
        // Gives the pack's opening animation time to end before the cards are read.
        host.advance(7000);
        host.settle();
        List<Sticker> cards = db().getNewBagStickers();
        assertEquals(5, cards.size());
        assertCards(cards, owned);
        // each card shows the picture decoded from its sticker's file (the stand-in server's colour for it,
        // give or take the decoder's rounding)
        Set<Integer> pictures = new HashSet<>();
        for (Sticker card : cards) {
            // & binds tighter than |, so this is opaque alpha, ORed with the path's hash masked to
            // 0x7f per channel, ORed with 0x40. Each channel therefore falls between 0x40 and
            // 0x7f.
            pictures.add(0xff000000 | ("/img/" + card.getStickerId() + ".jpg").hashCode() & 0x7f7f7f | 0x404040);
        }
        for (int card : CARD_IMAGE) {
            Bitmap shown = ((BitmapDrawable) host.<ImageView>view(card).getDrawable()).getBitmap();
            int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            // A match allows a total difference of at most 3 across the red, green and blue
            // channels.
            assertTrue(pictures.stream().anyMatch(c -> Math.abs(Color.red(c) - Color.red(pixel)) + Math.abs(Color.green(c)
                    - Color.green(pixel)) + Math.abs(Color.blue(c) - Color.blue(pixel)) <= 3));
        }
        // The two given stickers plus five cards make 7 copies.
        assertEquals(7, account.stickers.values().stream().mapToInt(o -> o.count).sum());
        // Claiming the free pack starts its clock.
        assertTrue(account.timeLeft() > 0);

        // a card's long press places it into its album
        int card = 0;
        // Picks the first unplaced card to long-press. If all five were placed this would run off
        // the list and throw.
        while (cards.get(card).isPlaced()) {
            card++;
        }
        Sticker first = cards.get(card);
        host.longPress(host.view(CARD_IMAGE[card]));
        host.front(AlbumActivity.class);
        host.advance(1500);
        host.waitFor("the card's sticker placed", () -> account.stickers.get(first.getStickerId()).placed);
        host.back();
        host.front(NewPackActivity.class);
        host.back();

        // a bought pack: the bags' cover flow, the centred bag (on the credits screen opened anew)
        host.front(CreditsActivity.class);
        host.settle();
        host.clickText("OK");
        owned = new ArrayList<>(account.stickers.keySet());
        host.click(R.id.buy_new_pack_button);
        host.front(BagsActivity.class);
        // Gives the cover flow time to lay out before it is swiped.
        host.advance(500);
        FeatureCoverFlow flow = host.view(R.id.coverflow);
        swipe(flow, -1);
        ViewGroup row = (ViewGroup) flow.getChildAt(0);
        // Child 1 is only partly in view, so tapping it must leave the bags screen in front.
        host.tap(row.getChildAt(1)); // not centred (its edge shows): nothing
        host.pump();
        assertTrue(host.front() instanceof BagsActivity);
        // Child 2 is the centred bag. Tapping it buys the pack.
        host.tap(row.getChildAt(2));
        host.pump();
        host.front(NewPackActivity.class);
        host.waitFor("the bought pack", () -> host.server.log().stream().anyMatch(r -> r.contains("/app/user/buy-bag?")));
        host.advance(7000);
        host.settle();
        // The bought pack costs 100 silver, taking Alice's 200 down to 100.
        assertEquals(100, account.creditsSilver);
        assertCards(db().getNewBagStickers(), owned);
        // 7 copies before plus 5 new cards make 12.
        assertEquals(12, account.stickers.values().stream().mapToInt(o -> o.count).sum());
    }

    @Test
    public void worldCupShowsTheGroupTableAndTheKnockoutGames() {
        host.clickText("Stats");
        host.front(WorldCupActivity.class);
        // The group table is ready when its four team rows are bound.
        host.waitFor("the table", () -> host.<RecyclerView>view(R.id.rvGroups).getChildCount() == 4);
        RecyclerView groups = host.view(R.id.rvGroups);
        assertEquals("Group A", ((TextView) groups.getChildAt(0).findViewById(R.id.tvGroup)).getText().toString());
        // The expected order is by points, highest first.
        String[][] table = {{"Uruguay", "9"}, {"Russia", "6"}, {"Saudi Arabia", "3"}, {"Egypt", "0"}};
        for (int i = 0; i < 4; i++) {
            assertEquals(table[i][0], ((TextView) groups.getChildAt(i).findViewById(R.id.tvTeamName)).getText().toString());
            assertEquals(table[i][1], ((TextView) groups.getChildAt(i).findViewById(R.id.tvPts)).getText().toString());
        }
        // Tapping Egypt's footer expands its six group matches.
        host.tap(groups.getChildAt(3).findViewById(R.id.llFooter));
        assertEquals(6, ((ViewGroup) groups.getChildAt(3).findViewById(R.id.llMatches)).getChildCount());

        // A leftward swipe moves to the knockout page, where an unplayed game has no score.
        swipe(host.view(R.id.viewpager), -1);
        RecyclerView knockout = host.view(R.id.rvKnockout);
        assertEquals(2, knockout.getChildCount());
        assertEquals("Round of 16", ((TextView) knockout.getChildAt(0).findViewById(R.id.tvGroup)).getText().toString());
        assertEquals("2 - 1", ((TextView) knockout.getChildAt(0).findViewById(R.id.tvScore)).getText().toString());
        assertEquals(View.GONE, knockout.getChildAt(1).findViewById(R.id.tvScore).getVisibility());
    }

    @Test
    public void theStickerWallIsBrokenBySavedTapsOrBoughtForGold() {
        // The gold is set directly, and marking mainVersion changed makes the next sync fetch it.
        account.creditsGold = 5;
        account.changed("mainVersion");
        sync();
        host.clickText("Games");
        host.front(GamesActivity.class);
        GridView games = host.view(R.id.games_grid_view);
        // The fourth tile of the games grid opens the crests list.
        host.tap(games.getChildAt(3));
        host.pump();
        host.front(AllCrestsActivity.class);
        RecyclerView walls = host.view(R.id.stickers_grid_view);
        host.waitFor("the walls", () -> walls.getChildCount() == 3);
        // The label reads as clicks done over clicks left, 0 of 35 on a new wall.
        assertEquals("0/35", ((TextView) walls.getChildAt(0).findViewById(R.id.tvStickerInfo)).getText().toString());
        host.tap(walls.getChildAt(0));
        host.pump();
        host.front(StickerWallActivity.class);
        assertEquals("Egypt crest", host.<TextView>view(R.id.tvCrestName).getText().toString());
        List<View> bricks = bricks();
        for (int i = 0; i < 5; i++) {
            // Five taps break the first brick.
            host.tap(bricks.get(0));
        }
        assertEquals(View.INVISIBLE, bricks.get(0).getVisibility());
        // With the hammer chosen, one tap breaks the second brick.
        host.click(R.id.rlHummer);
        host.tap(bricks.get(1));
        assertEquals(View.INVISIBLE, bricks.get(1).getVisibility());
        // 25 clicks are left: the two bricks accounted for 10 of the 35.
        assertEquals("25", host.<TextView>view(R.id.tvRestClick).getText().toString());

        // 5 gold is not enough to buy the sticker: the credits shop covers the wall, which is saved
        host.click(R.id.buySticker);
        host.front(BuyCreditsActivity.class);
        host.waitFor("the wall saved", () -> clicksLeft(wallOnServer(1)) == 25);
        host.settle();
        host.back();
        host.front(StickerWallActivity.class);
        host.back();
        host.front(AllCrestsActivity.class);
        host.settle();
        // Leaving for the shop saved the wall with exactly one update request.
        assertEquals(1, host.server.log().stream().filter(r -> r.contains("/games/wall/update")).count());
        // 10 clicks done and 25 left, matching the saved wall.
        assertEquals("10/25", ((TextView) walls.getChildAt(0).findViewById(R.id.tvStickerInfo)).getText().toString());

        // with 10 gold the Russian crest is bought: its wall is down
        account.creditsGold = 10;
        account.changed("mainVersion");
        sync();
        // The second wall is Russia's crest, sid 33.
        host.tap(walls.getChildAt(1));
        host.pump();
        host.front(StickerWallActivity.class);
        host.click(R.id.buySticker);
        host.waitFor("the wall down", () -> host.view(R.id.llSuccess).getVisibility() == View.VISIBLE);
        // Buying the crest from its wall took all 10 gold.
        assertEquals(0, account.creditsGold);
        assertEquals(1, account.stickers.get(33L).count);
        assertTrue(wallOnServer(33).isClaimed());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void aStickerCostsWhatItsProbabilityTypeSaysWithinWhatTheUserHasAndWithTheRightKey() {
        account.creditsGold = 20;
        // Five gold is the price, so offering 10 for the Medium coach is refused with 2003, and 5
        // succeeds.
        assertEquals("2003", buy(MAIL, 2, 10, 0, 0)); // the coach is Medium: 5 gold
        assertEquals(null, buy(MAIL, 2, 5, 0, 0));
        assertEquals(null, buy(MAIL, 1, 2, 0, 0)); // the crest is Low: 2 gold
        // 20 - 5 - 2 leaves 13.
        assertEquals(13, account.creditsGold);
        assertTrue(account.stickers.get(2L).placed && account.stickers.get(1L).placed);
        // 2002 is the code for a price the user cannot pay, in silver or in duplicates.
        assertEquals("2002", buy(MAIL, 3, 0, 10000, 0)); // High: 10000 silver, Alice has 200
        assertEquals("2002", buy(MAIL, 3, 0, 0, 500)); // or 500 duplicates
        assertEquals("2004", buy("mallory@mail.example", 3, 10, 0, 0)); // a key made for another user
        assertEquals(null, buy(MAIL, 3, 10, 0, 0));
        // The High sticker took 10 gold, 13 - 10 = 3.
        assertEquals(3, account.creditsGold);
    }

    @Test
    public void aPackHoldsFiveCardsAndTheFreeOneWaitsForItsClock() {
        give(3, 1, true);
        List<Long> owned = new ArrayList<>(account.stickers.keySet());
        GetBagRequest free = new GetBagRequest(account.token, false);
        assertTrue(AppHost.send(free).isSuccessStatus());
        assertEquals(5, free.getStickers().size());
        for (StickerInfo card : free.getStickers()) {
            // new: not Alice's before the pack, nor earlier in it
            assertEquals(!owned.contains(card.getStickerId()), card.isNewPicture());
            owned.add(card.getStickerId());
        }
        // One given copy plus five cards.
        assertEquals(6, account.stickers.values().stream().mapToInt(o -> o.count).sum());
        // The free pack's clock starts at 120.
        assertEquals(120, account.timeLeft());
        assertFalse(AppHost.send(new GetBagRequest(account.token, false)).isSuccessStatus()); // not before its clock

        account.creditsSilver = 99;
        // 99 silver is too little for a bought pack. 150 is enough and leaves 50, so the price is
        // 100.
        assertFalse(AppHost.send(new GetBagRequest(account.token, true)).isSuccessStatus());
        account.creditsSilver = 150;
        assertTrue(AppHost.send(new GetBagRequest(account.token, true)).isSuccessStatus());
        assertEquals(50, account.creditsSilver);

        // the app keeps each card of a pack, two copies of one sticker too, in the pack's order
        db().updateNewBag(new ArrayList<>(java.util.Arrays.asList(info(3), info(1), info(3))));
        List<Long> cards = new ArrayList<>();
        for (Sticker card : db().getNewBagStickers()) {
            cards.add(card.getStickerId());
        }
        assertEquals(java.util.Arrays.asList(3L, 1L, 3L), cards);
    }

    @Test
    public void aWallKeepsCountedProgressAndABrokenWallGivesItsCrest() {
        StickerWall wall = wallOnServer(65);
        // A new wall has 35 clicks left, and count4Cripto holds the negative of that.
        assertEquals(35, clicksLeft(wall));
        assertEquals(-35, wall.getCount4Cripto());
        List<RowCell> cells = new ArrayList<>();
        for (WallRow row : wall.getRows()) {
            cells.addAll(row.getCells());
        }
        // Three clicks on the first brick leave 32, so only -32 agrees with the bricks.
        cells.get(0).setO(3);
        wall.setCount4Cripto(-31); // not what its bricks say
        assertFalse(AppHost.send(new UpdateCrestRequest(wall, account.token)).isSuccessStatus());
        wall.setCount4Cripto(-32);
        assertTrue(AppHost.send(new UpdateCrestRequest(wall, account.token)).isSuccessStatus());
        assertEquals(32, clicksLeft(wallOnServer(65)));

        // an older copy takes no clicks away; the last bricks broken, the crest is Alice's
        cells.get(0).setO(1);
        wall.setCount4Cripto(-34);
        assertTrue(AppHost.send(new UpdateCrestRequest(wall, account.token)).isSuccessStatus());
        assertEquals(32, clicksLeft(wallOnServer(65)));
        for (RowCell cell : cells) {
            // Every brick's clicks done equal its clicks needed, so none are left.
            cell.setO(cell.getP());
        }
        wall.setCount4Cripto(0);
        StickerWall other = wallOnServer(33);
        // Both walls are sent together. Only the finished one, 65, is claimed and gives Alice its
        // sticker.
        assertTrue(AppHost.send(new UpdateAllCrestRequest(java.util.Arrays.asList(wall, other), account.token)).isSuccessStatus());
        assertEquals(0, clicksLeft(wallOnServer(65)));
        assertTrue(wallOnServer(65).isClaimed());
        assertEquals(1, account.stickers.get(65L).count);
        assertFalse(wallOnServer(33).isClaimed());
    }

    // ---- steps ----

    /** The server gives Alice count copies of the sticker (placed or not). */
    private void give(long sid, int count, boolean placed) {
        Account.Owned owned = new Account.Owned();
        owned.count = count;
        owned.placed = placed;
        // Replaces any earlier entry for the sid, so a later give sets the count rather than
        // adding to it.
        account.stickers.put(sid, owned);
        // Marks the stickers as changed so the next sync fetches them.
        account.changed("stickers");
    }

    /** The number of stickers in each line of this page of the album in front, top to bottom. */
    private List<Integer> lines(int page) {
        ViewGroup wrapper = page(page).findViewById(R.id.sticker_page_wrapper);
        List<Integer> lines = new ArrayList<>();
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            lines.add(((ViewGroup) wrapper.getChildAt(i)).getChildCount());
        }
        return lines;
    }

    private View page(int position) {
        return ((android.support.v4.app.FragmentPagerAdapter) host.<ViewPager>view(R.id.viewpager).getAdapter()).getItem(position).getView();
    }

    /** The app's background sync, as its timer or a push runs it. */
    private void sync() {
        host.broadcast("uk.co.zenvovik.premierleague.GENERAL_UPDATE", Collections.<String, String>emptyMap());
        // The sync is over once the local table holds one row per sticker id in the server's map.
        // The check compares only the number of ids.
        host.waitFor("the stickers synced", () -> db().getStickers().size() == account.stickers.size());
        host.settle();
    }

    /** The row of the albums (or owned stickers) list with this name, once it is shown. */
    private View row(String name) {
        // A one-element array, so the lambda below can set the found row.
        View[] row = new View[1];
        host.waitFor("the row " + name, () -> {
            // The albums screen names its list club_list_view, while the owned-stickers screen
            // names it club_list.
            ListView list = (ListView) host.front().findViewById(host.front() instanceof AlbumsActivity ? R.id.club_list_view : R.id.club_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.club_name)).getText().toString())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    private String rowText(String name, int id) {
        return ((TextView) row(name).findViewById(id)).getText().toString();
    }

    private void clickRow(ListView list, String name) {
        View row = row(name);
        int position = list.getPositionForView(row);
        host.tap(row);
        host.pump();
    }

    /** A long press on the sticker in Egypt's owned-stickers list places it; the album opens. */
    private void placeFromEgyptsStickers(long sid) {
        host.click(R.id.stickers_image);
        host.front(StickersActivity.class);
        clickRow(host.view(R.id.club_list), "Egypt");
        host.front(StickerAlbumActivity.class);
        host.longPress(cell(sid));
        host.front(AlbumActivity.class);
    }

    private void openAlbum(String name) {
        host.click(R.id.album_image);
        host.front(AlbumsActivity.class);
        clickRow(host.view(R.id.club_list_view), name);
        host.front(AlbumActivity.class);
        host.settle();
    }

    private void openAllStickers() {
        host.click(R.id.stickers_image);
        host.front(StickersActivity.class);
        clickRow(host.view(R.id.club_list), context.getString(R.string.title_list_item_all_stickers));
        host.front(StickerAlbumActivity.class);
        host.settle();
    }

    /** The text the index-th share chooser (of the app's intents for other apps) shares. */
    private String sharedText(int index) {
        Intent chooser = host.externals().get(index);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String dialogItem(AlertDialog dialog, int index) {
        // The dialog's adapter holds maps, and each item's label is stored under "text".
        return String.valueOf(((Map<?, ?>) dialog.getListView().getAdapter().getItem(index)).get("text"));
    }

    /** The player's sticker list takes a moment to come, as over a phone's network. */
    private void slowStickerFetches() {
        // Passing null returns the current handler, which the slowed handler then wraps.
        GameServer.Handler stickers = host.server.route("GET", "/stickers-wc18/userStickers", null);
        host.server.route("GET", "/stickers-wc18/userStickers", r -> {
            Thread.sleep(300);
            return stickers.handle(r);
        });
    }

    /**
     * The three arrays share index order, top left, top right, centre, bottom left, bottom right,
     * matching the order of the pack's cards.
     */
    private static final int[] CARD_IMAGE = {R.id.top_left_sticker_image, R.id.top_right_sticker_image,
            R.id.center_sticker_image, R.id.bottom_left_sticker_image, R.id.bottom_right_sticker_image};
    private static final int[] CARD_DUPLICATE = {R.id.top_left_sticker_duplicate, R.id.top_right_sticker_duplicate,
            R.id.center_sticker_duplicate, R.id.bottom_left_sticker_duplicate, R.id.bottom_right_sticker_duplicate};
    private static final int[] CARD_NEW = {R.id.top_left_sticker_image_place_indicator, R.id.top_right_sticker_image_place_indicator,
            R.id.center_sticker_image_place_indicator, R.id.bottom_left_sticker_image_place_indicator,
            R.id.bottom_right_sticker_image_place_indicator};

    /** Each card of the pack shown, marked new (to place) or duplicate by what Alice had before. */
    private void assertCards(List<Sticker> cards, List<Long> ownedBefore) {
        for (int i = 0; i < cards.size(); i++) {
            // A card is a duplicate when Alice owned its sticker before the pack, and new
            // otherwise.
            boolean duplicate = ownedBefore.contains(cards.get(i).getStickerId());
            assertEquals("card " + i, duplicate ? View.VISIBLE : View.GONE, host.view(CARD_DUPLICATE[i]).getVisibility());
            assertEquals("card " + i, duplicate ? View.GONE : View.VISIBLE, host.view(CARD_NEW[i]).getVisibility());
        }
    }

    private List<View> bricks() {
        List<View> bricks = new ArrayList<>();
        ViewGroup wall = host.view(R.id.llRootWall);
        // Bricks are collected row by row, left to right, so index 0 is the top-left brick.
        for (int i = 0; i < wall.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) wall.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                bricks.add(row.getChildAt(j));
            }
        }
        return bricks;
    }

    /** Alice buys the sticker through the app's request, made as the user mail would make it; the error code or null. */
    private String buy(String userMail, int sid, int gold, int silver, int duplicates) {
        BuyStickerRequest request = new BuyStickerRequest(userMail, account.token, sid, gold, silver, duplicates);
        // The error message starts with a code, and the part before the first '|' is returned. '|'
        // is escaped because split takes a regex.
        return AppHost.send(request).isSuccessStatus() ? null : request.getHttpError().getMessage().split("\\|")[0];
    }

    /** Sends one of the app's requests to the server as its worker does; its listener, with the status. */
    private static StickerInfo info(long sid) {
        // Only the id is set, which is all that updateNewBag and getNewBagStickers are compared by
        // in the test above.
        StickerInfo info = new StickerInfo();
        info.setStickerId(sid);
        return info;
    }

    /** Alice's wall of this crest as the server has it now. */
    private StickerWall wallOnServer(int sid) {
        GetCrestByIdRequest request = new GetCrestByIdRequest(sid, account.token);
        // Fails the test if the wall cannot be fetched.
        assertTrue(AppHost.send(request).isSuccessStatus());
        return request.getStickerWall();
    }

    private static int clicksLeft(StickerWall wall) {
        int left = 0;
        for (WallRow row : wall.getRows()) {
            for (RowCell cell : row.getCells()) {
                // Clicks left is each brick's needed clicks minus the clicks done, summed over all
                // bricks.
                left += cell.getP() - cell.getO();
            }
        }
        return left;
    }

    private RecyclerView grid() {
        return host.view(R.id.stickers_grid_view);
    }

    /** The cell of the sticker in the owned-stickers grid. */
    private View holder(long sid) {
        RecyclerView grid = grid();
        // Only the grid's laid-out children are searched, so the sticker must be on screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (String.valueOf(sid).equals(((TextView) child.findViewById(R.id.sticker_id)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("No cell " + sid);
    }

    /** The picture of the sticker's cell in the owned-stickers grid. */
    private View cell(long sid) {
        return holder(sid).findViewById(R.id.sticker_image);
    }

    /** A finger drags across the view, leftwards (-1) or rightwards (1). */
    private void swipe(View view, int direction) {
        // Drags 60% of the view's width in the given direction, with 110 passed as the last
        // argument, then advances the clock.
        host.swipe(view, direction * view.getWidth() * 0.6f, 0, 110);
        host.advance(1000);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Depth first, in child order, so the first matching view is returned. Views that are not
        // groups have no children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T only(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        // Fails unless exactly one view of the type is found.
        assertEquals(type.getSimpleName() + " views", 1, found.size());
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private DatabaseManager db() {
        return DatabaseManager.getInstance(context);
    }
}
