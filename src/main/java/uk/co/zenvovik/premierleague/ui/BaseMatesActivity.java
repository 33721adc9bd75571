/*
 * Base for activities that list mates in a contact list. Subclasses handle friend and game
 * requests, give the selected sticker and report their ActivityType. generateListData turns a flat
 * mate list into rows of two, keeping the row keys in contactListItems and each row's mates in
 * mMateListItemMap. It then tells mContactListAdapter on the UI thread to redraw.
 */
package uk.co.zenvovik.premierleague.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.zenvovik.premierleague.model.IMateWrapper;
import uk.co.zenvovik.premierleague.model.LocalFriendRequestAction;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.ui.adapter.ContactListAdapter;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecyclerWithAction;

public abstract class BaseMatesActivity extends BaseActivity implements IClickableRecyclerWithAction
{

    public enum ActivityType
    {
        MATES_ACTIVITY,
        STICKER_INFO_ACTIVITY,
        NFC_ACTIVITY,
        GAMES_ACTIVITY,
        TAP_GAME_ACTIVITY
    }
    protected static final String DIALOG_PLAYERS = "DialogPlayers";
    public abstract void processFriendRequest(IMateWrapper wrapper, LocalFriendRequestAction action);
    public abstract void processGameRequest(IMateWrapper wrapper);
    public abstract StickerInfo getSelectedSticker();

    public abstract ActivityType getActivityType();
    protected IMateWrapper mSelectedItem = null;
    protected ContactListAdapter mContactListAdapter;
    protected HashMap<Integer, List<IMateWrapper>> mMateListItemMap = new HashMap<>();
    protected List<Integer> contactListItems = new ArrayList<>();
    /**
     * Keys run 0, 1, 2 and so on. For example, 5 mates give rows 0:[m0,m1], 1:[m2,m3] and 2:[m4];
     * an empty list leaves both holders empty.
     */
    protected void generateListData(List<IMateWrapper> mates)
    {
        contactListItems.clear();
        mMateListItemMap.clear();
        List<IMateWrapper> sectionList = new ArrayList<>();
        int startIndex = 0;

        // Group the mates into rows of two
        for (int index = 0; index < mates.size(); index++) {

            sectionList.add(mates.get(index));
            if (sectionList.size() == 2) {
                contactListItems.add(startIndex);
                // Stores a copy because sectionList is cleared and reused for the next row.
                mMateListItemMap.put(startIndex, new ArrayList<>(sectionList));
                startIndex++;
                sectionList.clear();
            }
        }

        // A last, odd mate forms a one-item row; sectionList itself is stored here because it is
        // not reused after the loop.
        if (!sectionList.isEmpty()) {
            contactListItems.add(startIndex);
            mMateListItemMap.put(startIndex, sectionList);
        }

        // Runs on the UI thread, so the method may be called from another thread; nothing is
        // notified while the adapter is null.
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                if (mContactListAdapter != null) {
                    mContactListAdapter.notifyDataSetChanged();
                }
            }
        });

    }
    protected void onDialogFragmentDismiss(){}
}
