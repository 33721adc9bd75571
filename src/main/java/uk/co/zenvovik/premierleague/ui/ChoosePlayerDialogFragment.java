package uk.co.zenvovik.premierleague.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.IMateWrapper;
import uk.co.zenvovik.premierleague.ui.adapter.DialogContactListAdapter;

/**
 * Displays a modal dialog showing a list of Players
 *
 * {@link #newInstance} constructor
 * Activities containing this fragment MUST extend BaseMatesActivity
 */
public class ChoosePlayerDialogFragment extends DialogFragment {
    /**
     * These are set only by newInstance and are not put in the arguments bundle. A fragment
     * recreated through the empty constructor has them null.
     */
    private List<Integer> mContactListItems;
    private HashMap<Integer, List<IMateWrapper>> mMateListItemMap;
    private ListView mListView;
    private BaseMatesActivity mActivity = null;
    private DialogContactListAdapter mAdapter;

    /**
     * Mandatory empty public constructor
     */
    public ChoosePlayerDialogFragment() {
    }

    /**
     * Instantiates a ChoosePlayerDialogFragment with the following parameters
     * @param _contactListItems The list of items shown in the adapter
     * @param _mateListItemMap The mates belonging to each list item
     * @return A new instance of fragment ChoosePlayerDialogFragment.
     */
    public static ChoosePlayerDialogFragment newInstance(List<Integer> _contactListItems,
                                                         HashMap<Integer, List<IMateWrapper>> _mateListItemMap) {
        // Create through newInstance so the list and the mate map are in place before the dialog
        // is built.
        ChoosePlayerDialogFragment fragment = new ChoosePlayerDialogFragment();
        fragment.mContactListItems = _contactListItems;
        fragment.mMateListItemMap = _mateListItemMap;
        return fragment;
    }

    /**
     * The cast fails as soon as the fragment is attached to a host that does not extend
     * BaseMatesActivity. The dialog can then never open without a host to notify.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity extends BaseMatesActivity
        try {
            // Keep the host so we can notify it when the dialog is dismissed
            mActivity = (BaseMatesActivity) context;
        } catch (ClassCastException e) {
            // The activity doesn't extend BaseMatesActivity, throw exception
            throw new ClassCastException(context.toString() + " must extend BaseMatesActivity");
        }
    }

    /**
     * Recreated through the empty constructor (the screen turned), the fragment has no lists to
     * show, so it closes instead of showing a chooser without them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mContactListItems == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View title = inflater.inflate(R.layout.game_dialog_title, null);
        ((TextView) title.findViewById(R.id.games_dialog_title)).setText(R.string.title_choose_player);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.choose_player_dialog, null);
        mListView = (ListView) view.findViewById(R.id.mates_list_view);
        // This relies on mActivity, which onAttach sets before onCreateDialog runs.
        mAdapter = new DialogContactListAdapter(mActivity, R.layout.mates_list_view_item,
                mContactListItems, mMateListItemMap);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mListView.setAdapter(mAdapter);

        mListView.setFastScrollEnabled(true);
        builder.setCustomTitle(title);
        builder.setView(view);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The host is told on every dismissal. mActivity is null only if the fragment was never
     * attached.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mActivity != null) {
            mActivity.onDialogFragmentDismiss();
        }
    }
}
