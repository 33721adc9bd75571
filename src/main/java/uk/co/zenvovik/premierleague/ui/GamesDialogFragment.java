/*
 * Shows, as a dialog, only the games that need an opponent, and reports the one picked for a given
 * friend. newInstance stores the friend id in the fragment arguments. onAttach requires the host
 * to implement OnCompleteListener. Each grid tap passes the friend id and the game's type to that
 * listener. The dialog does not dismiss itself, so closing it is up to the listener.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import java.util.Iterator;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Game;
import uk.co.zenvovik.premierleague.model.GameType;
import uk.co.zenvovik.premierleague.ui.adapter.GamesGridViewAdapter;
import uk.co.zenvovik.premierleague.ui.views.CustomGridView;
import uk.co.zenvovik.premierleague.utils.GameFactory;

public class GamesDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity to receive the friend id and the chosen game type.
     */
    public interface OnCompleteListener {
        void onComplete(int id, GameType gameType);
    }

    private static final String ARG_FRIEND_ID = "friendId";
    // game grid
    private CustomGridView mGridView;
    // games adapter
    private GamesGridViewAdapter mAdapter;
    // listener that receives the game type
    private OnCompleteListener mListener;

    /**
     * The id goes into the arguments bundle, which the framework restores when it re-creates the
     * fragment, so the id outlives a re-creation.
     */
    public static GamesDialogFragment newInstance(int friendId) {
        Bundle args = new Bundle();
        args.putInt(ARG_FRIEND_ID, friendId);
        GamesDialogFragment fragment = new GamesDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // ClassCastException naming the context.
        try {
            mListener = (OnCompleteListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnCompleteListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured as final so the click listener below reports the friend id passed to
        // newInstance.
        final int friendId = getArguments().getInt(ARG_FRIEND_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // dialog's custom title
        final View titleView = inflater.inflate(R.layout.game_dialog_title, null);
        // inflate the custom view
        final View customView = inflater.inflate(R.layout.game_dialog, null);
        // initialize games list and grid
        List<Game> games = GameFactory.createGames(getActivity());
        // remove games without opponent
        games = getGamesWithOpponent(games);
        // create adapter with filtered games
        mAdapter = new GamesGridViewAdapter(getActivity(), games);
        // get grid view from custom view
        mGridView =  (CustomGridView) customView.findViewById(R.id.games_grid_view);
        // set games adapter to grid
        mGridView.setAdapter(mAdapter);
        // set grid click listener
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each tap reports straight to the listener; the dialog stays open until the
                // listener closes it.
                Game game = (Game) adapterView.getAdapter().getItem(position);
                sendResult(friendId, game.getGameType());
            }
        });
        builder.setCustomTitle(titleView);
        builder.setView(customView);
        return builder.create();
    }

    /**
     * Removes the games whose hasOpponent is false from the given list itself. It removes through
     * the iterator so the loop does not throw ConcurrentModificationException, and returns that
     * same list.
     */
    private List<Game> getGamesWithOpponent(List<Game> games) {
        Iterator<Game> iterator = games.iterator();
        while (iterator.hasNext()) {
            Game game = iterator.next();
            if (!game.hasOpponent()) {
                iterator.remove();
            }
        }
        return games;
    }

    private void sendResult(int id, GameType gameType) {
        // mListener is set in onAttach, so a result sent before attach is dropped.
        if (mListener != null) {
            mListener.onComplete(id, gameType);
        }
    }

}
