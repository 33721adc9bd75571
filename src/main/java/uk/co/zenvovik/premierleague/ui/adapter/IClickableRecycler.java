/*
 * Callbacks that a list adapter and its holders use to report clicks and read the current
 * selection; InvitationListAdapter calls getSelectedInvitationData while binding.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.view.View;

import java.util.List;

import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.ui.SelectedDataPostAction;

/**
 * Interface used to handle listeners on some collections.
 */
public interface IClickableRecycler {
    void onItemLongClick(View view, int position);

    void onItemClick(View view, int position);

    SelectedDataPostAction addSelectedData(int position);

    List<Sticker> getSelectedStickerData();

    List<Invitation> getSelectedInvitationData();
}
