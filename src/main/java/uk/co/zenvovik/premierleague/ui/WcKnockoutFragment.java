/*
 * Shows World Cup knockout matches in a vertical RecyclerView by flattening the response's
 * knockout rounds into one list of matches. Data can arrive before or after the view exists:
 * setTableResponse stores the response and refills, and onCreateView refills again once the
 * adapter is attached, so whichever happens last fills the list. The same knockList instance is
 * handed to the adapter and then cleared and refilled in place, so the adapter sees each update
 * after notifyDataSetChanged.
 */
package uk.co.zenvovik.premierleague.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.KnockWC;
import uk.co.zenvovik.premierleague.model.MatchWC;
import uk.co.zenvovik.premierleague.model.TableWorldCupResponse;
import uk.co.zenvovik.premierleague.ui.adapter.WorldCupKnockAdapter;

public class WcKnockoutFragment extends Fragment {

    private RecyclerView rvKnockout;
    /**
     * Shared with the adapter by reference, so it must be changed in place and never reassigned,
     * or the adapter would keep showing the old list.
     */
    private List<MatchWC> knockList = new ArrayList<>();
    private WorldCupKnockAdapter adapter;
    private TableWorldCupResponse tableResponse;

    public static WcKnockoutFragment newInstance() {
        Bundle args = new Bundle();
        WcKnockoutFragment fragment = new WcKnockoutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_knockout, container, false);
        initializeControls(view);
        adapter = new WorldCupKnockAdapter(getActivity(), knockList);
        rvKnockout.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvKnockout.setAdapter(adapter);
        // Covers the case where setTableResponse ran before the view was created: the stored
        // response is rendered now that the adapter exists.
        fillWorldCupDataTable();
        return view;
    }

    private void initializeControls(View view) {
        rvKnockout = (RecyclerView) view.findViewById(R.id.rvKnockout);
    }

    private void fillWorldCupDataTable() {
        // A null response or null knockout list leaves the current list untouched.
        if (tableResponse != null && tableResponse.getKnock() != null) {
            knockList.clear();
            knockList.addAll(fillTeams(tableResponse.getKnock()));
            // The adapter is still null when data arrives before onCreateView; the list is filled
            // anyway and the adapter picks it up when it is created.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @NonNull
    private List<MatchWC> fillTeams(List<KnockWC> knocks) {
        // Games are appended round by round in order, each tagged with its round's grp, and only a
        // round's first game gets the header flag. Example: rounds of 8 and 4 games give 12 items
        // with headers at positions 0 and 8. The response's own MatchWC objects are changed.
        List<MatchWC> teamsWC = new ArrayList<>();
        for (KnockWC knockWC : knocks) {
            for (int i = 0; i < knockWC.getGame().size(); i++) {
                MatchWC matchWC = knockWC.getGame().get(i);
                matchWC.setGrp(knockWC.getGrp());
                if (i == 0) {
                    matchWC.setShouldShowHeader(true);
                } else {
                    matchWC.setShouldShowHeader(false);
                }
                teamsWC.add(matchWC);
            }
        }
        return teamsWC;
    }

    public void setTableResponse(TableWorldCupResponse tableResponse) {
        this.tableResponse = tableResponse;
        fillWorldCupDataTable();
    }
}
