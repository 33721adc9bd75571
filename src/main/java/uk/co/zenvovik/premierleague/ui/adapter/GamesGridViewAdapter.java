/*
 * Supplies grid cells for a list of games: an icon picked by game type and the game's name broken
 * over two lines. getView reuses or inflates the cell, sets the icon, writes the formatted name
 * and centres the content horizontally.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Game;
import uk.co.zenvovik.premierleague.model.GameType;

public class GamesGridViewAdapter extends BaseAdapter {

    private static final String LOG_TAG = GamesGridViewAdapter.class.getName();

    private Activity activity;
    private List<Game> listItems;

    /**
     * The list is kept by reference, and getCount, getItem and getView read it directly.
     */
    public GamesGridViewAdapter(Activity activity, List<Game> listItems) {
        this.activity = activity;
        this.listItems = listItems;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Game currentGame = listItems.get(position);

        // inflate the layout for each list row
        if (convertView == null) {
            // Inflation happens only when no recycled cell is offered; a reused cell keeps its
            // views and is refilled below.
            convertView = ((LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.game_grid_item, null);
        }

        LinearLayout wrapperLayout = (LinearLayout) convertView.findViewById(R.id.wrapper);
        ImageView gameImage = (ImageView) convertView.findViewById(R.id.game_image);

        // Uses the same type-to-icon mapping as GameListAdapter.
        if (currentGame.getGameType() == GameType.NFC_EXCHANGE) {
            gameImage.setImageResource(R.drawable.ic_nfc_game_36dp);
        } else if (currentGame.getGameType() == GameType.TAP) {
            gameImage.setImageResource(R.drawable.ic_tap_game_36dp);
        } else if (currentGame.getGameType() == GameType.WHEEL) {
            gameImage.setImageResource(R.drawable.ic_lucky_wheel_36dp);
        } else if (currentGame.getGameType() == GameType.WALL) {
            gameImage.setImageResource(R.drawable.ic_crash_totem);
        } else if (currentGame.getGameType() == GameType.BURN) {
            gameImage.setImageResource(R.drawable.ic_burn_game_36dp);
        }

        TextView gameNameView = (TextView) convertView.findViewById(R.id.game_name);
        gameNameView.setText(getFormattedName(currentGame.getName()));

        wrapperLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        return convertView;
    }

    /**
     * Trims the name, then replaces only its first space with the system line separator, giving at
     * most one break: "Lucky Wheel Game" becomes "Lucky", a newline, then "Wheel Game". A null
     * name gives an empty string, and a single word is left unchanged.
     */
    private String getFormattedName(String currentGameName) {
        String nameToSet = "";
        if (currentGameName != null) {
            nameToSet = currentGameName.trim();
            if (nameToSet.contains(" ")) {
                // replaceFirst takes a regex, but a single space matches only a literal space.
                nameToSet = nameToSet.replaceFirst(" ", System.getProperty("line.separator"));
            }
        }
        return nameToSet;
    }
}
