/*
 * Click and selection callbacks like IClickableRecycler, except that addSelectedData also receives
 * the view and only a sticker selection is exposed.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.view.View;

import java.util.List;

import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.ui.SelectedDataPostAction;

public interface IClickableRecyclerWithResultView {
    void onItemLongClick(View view, int position);

    void onItemClick(View view, int position);

    SelectedDataPostAction addSelectedData(int position, View view);

    List<Sticker> getSelectedData();
}
