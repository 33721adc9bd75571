package uk.co.zenvovik.premierleague.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Game;
import uk.co.zenvovik.premierleague.model.GameType;
import uk.co.zenvovik.premierleague.ui.AllCrestsActivity;
import uk.co.zenvovik.premierleague.ui.BurnGameCoachListActivity;
import uk.co.zenvovik.premierleague.ui.ExchangeNFCActivity;
import uk.co.zenvovik.premierleague.ui.LuckyWheelActivity;
import uk.co.zenvovik.premierleague.ui.TapGameActivity;

/**
 * Builds the list of games, one per GameType in declaration order. NFC exchange and the tap game
 * are played against a friend, so they start only after one is chosen; the others open directly.
 */
public class GameFactory {

    /**
     * Returns a new mutable list on every call, so callers may filter it in place.
     */
    public static List<Game> createGames(Context context) {
        List<Game> games = new ArrayList<Game>();
        games.add(new Game("NFC Exchange", ExchangeNFCActivity.class, GameType.NFC_EXCHANGE, true));
        games.add(new Game(context.getString(R.string.title_activity_tap_game), TapGameActivity.class, GameType.TAP, true));
        games.add(new Game("Lucky Wheel", LuckyWheelActivity.class, GameType.WHEEL, false));
        // The wall game opens the list of all crest walls; a single wall is opened from there.
        games.add(new Game(context.getString(R.string.title_activity_all_crests), AllCrestsActivity.class, GameType.WALL, false));
        games.add(new Game("Burn Game", BurnGameCoachListActivity.class, GameType.BURN, false));
        return games;
    }
}
