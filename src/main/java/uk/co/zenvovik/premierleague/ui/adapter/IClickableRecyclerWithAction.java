/*
 * Listener for the friends list: it takes clicks with an action and long clicks with a wrapper,
 * and gives FriendsListAdapter the activity and its intro state.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.app.Activity;

import uk.co.zenvovik.premierleague.model.FriendWrapper;
import uk.co.zenvovik.premierleague.utils.RecyclerViewAction;

/**
 * Interface used to handle listeners on some collections including RecyclerView.ViewHolder
 */
public interface IClickableRecyclerWithAction {

    void onItemClick(int position, RecyclerViewAction action);

    void onItemLongClick(FriendWrapper friendItem);

    Activity getActivity();

    boolean isActivityWithIntro();

    boolean isIntroRunning();
}
