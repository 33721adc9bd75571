/*
 * Fills a list, or a spinner's drop-down, with one row per Game, showing an icon and info text
 * chosen by game type plus the game's name. getView and getDropDownView both go through
 * getCustomView, which reuses or inflates the row, points three view fields at its children, then
 * writes them. Those fields hold whichever row was handled last, so initializeControls must run
 * before any of them is written.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Game;
import uk.co.zenvovik.premierleague.model.GameType;
import uk.co.zenvovik.premierleague.ui.BaseActivity;

public class GameListAdapter extends ArrayAdapter<Game> {

    private BaseActivity mActivity;
    /**
     * These three views belong to the row most recently built and are reassigned on every
     * getCustomView call.
     */
    private ImageView mGameIcon;
    private TextView mGameTitleView;
    private TextView mGameInfoView;
    private LayoutInflater mInflater;
    private List<Game> mGameList;

    public GameListAdapter(BaseActivity activity, int layoutResourceId, List<Game> gameList) {
        super(activity, layoutResourceId, gameList);
        mActivity = activity;
        mGameList = gameList;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // Read before any view work, so the position must lie within the list.
        Game currentGame = mGameList.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.game_list_item, parent, false);
        }
        // Must come after the inflate-or-reuse step so the fields point at this row's children,
        // not at those of a row built earlier.
        initializeControls(convertView);

        // Each of the five game types has its own icon and info string; the title is always the
        // game's name.
        if (currentGame.getGameType() == GameType.NFC_EXCHANGE) {
            mGameIcon.setImageResource(R.drawable.ic_nfc_game_36dp);
            mGameInfoView.setText(R.string.nfc_game_info);
            mGameTitleView.setText(currentGame.getName());

        } else if (currentGame.getGameType() == GameType.TAP) {
            mGameIcon.setImageResource(R.drawable.ic_tap_game_36dp);
            mGameInfoView.setText(R.string.tap_game_info);
            mGameTitleView.setText(currentGame.getName());

        } else if (currentGame.getGameType() == GameType.WHEEL) {
            mGameIcon.setImageResource(R.drawable.ic_lucky_wheel_36dp);
            mGameInfoView.setText(R.string.lw_game_info);
            mGameTitleView.setText(currentGame.getName());

        } else if (currentGame.getGameType() == GameType.WALL) {
            mGameIcon.setImageResource(R.drawable.ic_crash_totem);
            mGameInfoView.setText(R.string.wall_game_info);
            mGameTitleView.setText(currentGame.getName());

        } else if (currentGame.getGameType() == GameType.BURN) {
            mGameIcon.setImageResource(R.drawable.ic_burn_game_36dp);
            mGameInfoView.setText(R.string.burn_game_info);
            mGameTitleView.setText(currentGame.getName());
        }

        return convertView;
    }

    @Override
    public long getItemId(int pos) {
        Game currentGame = mGameList.get(pos);
        // The id is the game type's code.
        return currentGame.getGameType().getCode();
    }

    private void initializeControls(View view) {
        mGameInfoView = (TextView) view.findViewById(R.id.game_info);
        mGameTitleView = (TextView) view.findViewById(R.id.game_title);
        mGameIcon = (ImageView) view.findViewById(R.id.game_icon);
    }

    @Override
    public boolean hasStableIds() {
        // Declares that the ids from getItemId, here the game type codes, stay attached to their
        // items across data changes.
        return true;
    }

    @Override
    public int getItemViewType(int arg0) {
        return R.layout.game_list_item;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
