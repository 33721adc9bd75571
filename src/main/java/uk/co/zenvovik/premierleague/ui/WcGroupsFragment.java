/*
 * Shows World Cup group tables as one flat RecyclerView list. setTableResponse stores the
 * response, and fillWorldCupDataTable flattens its groups into a team list where each team is
 * tagged with its group and flagged as the first or last row of that group. The adapter holds the
 * same list objects the fragment refills in place, so data may arrive before or after the view is
 * built; onCreateView replays any stored response.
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
import uk.co.zenvovik.premierleague.model.GroupWC;
import uk.co.zenvovik.premierleague.model.TableWorldCupResponse;
import uk.co.zenvovik.premierleague.model.TeamWC;
import uk.co.zenvovik.premierleague.ui.adapter.WorldCupGroupAdapter;

public class WcGroupsFragment extends Fragment {

    private RecyclerView rvGroups;
    private WorldCupGroupAdapter adapter;
    private TableWorldCupResponse tableResponse;
    /**
     * Shared with the adapter, so these lists are cleared and refilled, never reassigned.
     */
    private List<TeamWC> teams = new ArrayList<>();
    private List<GroupWC> groups = new ArrayList<>();

    public static WcGroupsFragment newInstance() {
        Bundle bundle = new Bundle();
        WcGroupsFragment fragment = new WcGroupsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_groups, container, false);

        initializeControls(rootView);

        adapter = new WorldCupGroupAdapter(getActivity(), teams, groups);
        rvGroups.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvGroups.setAdapter(adapter);

        fillWorldCupDataTable();

        return rootView;
    }

    private void initializeControls(View rootView) {
        rvGroups = (RecyclerView) rootView.findViewById(R.id.rvGroups);
    }

    /**
     * Changes the team objects in place. For a group of three the flags run header, neither,
     * footer; a one-team group gets only the header, because the first-index check wins.
     */
    @NonNull
    private List<TeamWC> fillTeams(List<GroupWC> groups) {
        List<TeamWC> teams = new ArrayList<>();
        for (GroupWC group : groups) {
            for (int i = 0; i < group.getTms().size(); i++) {
                TeamWC team = (TeamWC) group.getTms().get(i);
                team.setGrp(group.getGrp());
                if (i == 0) {
                    team.setShouldShowHeader(true);
                    team.setShouldShowFooter(false);
                } else if (i == group.getTms().size() - 1) {
                    team.setShouldShowHeader(false);
                    team.setShouldShowFooter(true);
                } else {
                    team.setShouldShowHeader(false);
                    team.setShouldShowFooter(false);
                }
                teams.add(team);
            }
        }
        return teams;
    }

    private void fillWorldCupDataTable() {
        // Nothing happens until a response with groups has been set.
        if (tableResponse == null || tableResponse.getGroups() == null) {
            return;
        }

        groups.clear();
        teams.clear();
        groups.addAll(tableResponse.getGroups());
        teams.addAll(fillTeams(groups));
        // The adapter is null when data arrives before onCreateView; the lists are still filled
        // and the adapter uses them once it is created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setTableResponse(TableWorldCupResponse tableResponse) {
        this.tableResponse = tableResponse;
        fillWorldCupDataTable();
    }
}
