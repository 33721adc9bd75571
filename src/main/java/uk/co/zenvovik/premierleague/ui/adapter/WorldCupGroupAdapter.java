/*
 * Shows a World Cup group table as a RecyclerView list with one row per team, where a row may
 * carry a group header above it and an expandable footer below it that lists the group's matches.
 * onBindViewHolder fills the standings cells from a TeamWC and reads the team's expanded flag, so
 * the open or closed state lives on the model and survives view recycling. Clicking the footer
 * flips that flag, turns the arrow and either clears the match list or asks fillGroupMatches to
 * rebuild it. fillGroupMatches finds the GroupWC whose name equals the team's group and inflates
 * one match row for each entry of its match list.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.GroupWC;
import uk.co.zenvovik.premierleague.model.MatchWC;
import uk.co.zenvovik.premierleague.model.TeamWC;
import uk.co.zenvovik.premierleague.utils.MapUtils;

public class WorldCupGroupAdapter extends RecyclerView.Adapter<WorldCupGroupAdapter.WorldCupViewHolder> {

    //region Constants
    public static final String TIME_FORMAT = "HH:mm";
    public static final String DATE_FORMAT = "dd MMM yyyy";
    //endregion

    //region Members
    private Context context;
    /**
     * Row source: position N binds teams.get(N), and the list size is the item count.
     */
    private List<TeamWC> teams;
    /**
     * Searched by group name only when a row is expanded; the first entry with a matching name
     * wins.
     */
    private List<GroupWC> groups;
    /**
     * Maps the team codes from getAid, getT1 and getT2 to drawable resource ids for the flag
     * images.
     */
    private Map<String, Integer> flagMap = MapUtils.createFlagMapByName();
    //endregion

    //region Constructor
    public WorldCupGroupAdapter(Context context, List<TeamWC> teams, List<GroupWC> groups) {
        this.context = context;
        this.groups = groups;
        this.teams = teams;
    }
    //endregion

    @Override
    public WorldCupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving attachment to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group, parent, false);
        return new WorldCupViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final WorldCupViewHolder holder, int position) {
        // The same TeamWC is captured by the footer click listener below, so the expanded flag is
        // kept on the model rather than on the reused view.
        final TeamWC team = teams.get(position);

        // The group name is written only when the header shows; a hidden header keeps the recycled
        // text, which is not visible.
        if (team.isShouldShowHeader()) {
            holder.llHeader.setVisibility(View.VISIBLE);
            holder.tvGroup.setText(team.getGrp());
        } else {
            holder.llHeader.setVisibility(View.GONE);
        }

        holder.tvTeamName.setText(team.getAidS());
        holder.ivStickerFlag.setImageResource(flagMap.get(team.getAid()));
        holder.tvMP.setText(String.valueOf(team.getMp()));
        holder.tvW.setText(String.valueOf(team.getW()));
        holder.tvD.setText(String.valueOf(team.getD()));
        holder.tvL.setText(String.valueOf(team.getL()));
        holder.tvGA.setText(String.valueOf(team.getGa()));
        holder.tvGF.setText(String.valueOf(team.getGf()));
        holder.tvDiff.setText(String.valueOf(team.getGd()));
        holder.tvPts.setText(String.valueOf(team.getP()));

        // Divider 01 goes with a visible footer and divider 02 replaces it on rows without one, so
        // each row draws exactly one of the two.
        if (team.isShouldShowFooter()) {

            holder.llFooter.setVisibility(View.VISIBLE);
            holder.ivTeamDivider01.setVisibility(View.VISIBLE);
            holder.ivTeamDivider02.setVisibility(View.GONE);

        } else {
            holder.llFooter.setVisibility(View.GONE);
            holder.ivTeamDivider01.setVisibility(View.GONE);
            holder.ivTeamDivider02.setVisibility(View.VISIBLE);
        }

        // Zero-duration rotations snap the arrow to its resting angle, since a recycled holder may
        // still hold another team's angle: 90 degrees when open, 270 when closed.
        if (team.isExpanded()) {

            holder.ivArrow.animate()
                    .rotation(90)
                    .setDuration(0)
                    .start();

            holder.llMatches.setVisibility(View.VISIBLE);
            fillGroupMatches(holder, team.getGrp());

        } else {

            holder.ivArrow.animate()
                    .rotation(270)
                    .setDuration(0)
                    .start();

            holder.llMatches.setVisibility(View.GONE);

        }

        // A new listener is set on every bind so it refers to the team and holder of the current
        // position.
        holder.llFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The container's visibility, not the model flag, picks the direction; each 180
                // degree turn moves the arrow between the two resting angles, for example 270
                // minus 180 gives the open 90.
                if (holder.llMatches.getVisibility() == View.VISIBLE) {

                    holder.ivArrow
                            .animate()
                            .rotationBy(180)
                            .setDuration(100)
                            .start();

                    holder.llMatches.setVisibility(View.GONE);

                    team.setExpanded(false);
                    // Dropping the inflated match rows keeps collapsed rows light; they are
                    // rebuilt from the groups list on the next expand.
                    holder.llMatches.removeAllViews();

                } else {

                    holder.ivArrow
                            .animate()
                            .rotationBy(-180)
                            .setDuration(100)
                            .start();

                    holder.llMatches.setVisibility(View.VISIBLE);

                    team.setExpanded(true);
                    fillGroupMatches(holder, team.getGrp());

                }

            }
        });

    }

    /**
     * Rebuilds holder.llMatches from scratch for the named group; a name found in no group leaves
     * the container as it was.
     */
    private void fillGroupMatches(WorldCupViewHolder holder, String grpName) {

        GroupWC group = null;

        for (GroupWC grp : groups) {
            if (grp.getGrp().equals(grpName)) {
                group = grp;
                break;
            }
        }

        if (group == null) {
            return;
        }

        // Needed because a recycled holder or a repeated bind would otherwise append a second copy
        // of the matches.
        holder.llMatches.removeAllViews();

        for (int i = 0; i < group.getOdg().size(); i++) {

            MatchWC match = group.getOdg().get(i);

            // The inflated root is only a wrapper; just its llMatch child is kept and added to the
            // list below.
            LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.list_item_match, null, false);

            LinearLayout llMatch = (LinearLayout) view.findViewById(R.id.llMatch);
            ImageView ivTeamFlag1 = (ImageView) view.findViewById(R.id.ivTeamFlag1);
            ImageView ivTeamFlag2 = (ImageView) view.findViewById(R.id.ivTeamFlag2);
            TextView tvTeamName1 = (TextView) view.findViewById(R.id.tvTeamName1);
            TextView tvTeamName2 = (TextView) view.findViewById(R.id.tvTeamName2);
            TextView tvFullTime = (TextView) view.findViewById(R.id.tvFullTime);
            TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
            TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
            TextView tvScore = (TextView) view.findViewById(R.id.tvScore);
            ImageView ivDivider = (ImageView) view.findViewById(R.id.ivDivider);

            ivTeamFlag1.setImageResource(flagMap.get(match.getT1()));
            tvTeamName1.setText(match.getT1S());
            ivTeamFlag2.setImageResource(flagMap.get(match.getT2()));
            tvTeamName2.setText(match.getT2S());
            tvDate.setText(parseDateTime(match.getDate(), DATE_FORMAT));
            tvTime.setText(parseDateTime(match.getDate(), TIME_FORMAT));
            tvScore.setText(match.getScore());

            // For a score of "LT" the kickoff time replaces the score and the full-time label; any
            // other score text shows both and hides the time.
            if (match.getScore().equals("LT")) {
                tvFullTime.setVisibility(View.GONE);
                tvTime.setVisibility(View.VISIBLE);
                tvScore.setVisibility(View.GONE);
            } else {
                tvFullTime.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.GONE);
                tvScore.setVisibility(View.VISIBLE);
            }

            // The last match of the group gets no divider, so a group with three matches shows two
            // dividers.
            if (i == group.getOdg().size() - 1) {
                ivDivider.setVisibility(View.GONE);
            } else {
                ivDivider.setVisibility(View.VISIBLE);
            }

            // A view can have only one parent, so llMatch must leave the inflated wrapper before
            // addView, which would otherwise throw IllegalStateException.
            view.removeView(llMatch);

            holder.llMatches.addView(llMatch);

        }

    }

    @Override
    public int getItemCount() {
        return teams.size();
    }

    /**
     * Looks up the row's views once when the holder is created so each bind can set them without
     * repeating findViewById.
     */
    public class WorldCupViewHolder extends RecyclerView.ViewHolder {

        ImageView ivStickerFlag, ivTeamDivider01, ivTeamDivider02, ivArrow;
        TextView tvGroup, tvTeamName, tvMP, tvW, tvD, tvL, tvGA, tvGF, tvDiff, tvPts,
                tvGroupMatches;

        View llHeader, llFooter, rlGroups;
        LinearLayout llMatches;

        public WorldCupViewHolder(View view) {
            super(view);
            initialViews(view);
        }

        private void initialViews(View view) {

            llHeader = view.findViewById(R.id.llHeader);
            tvGroup = (TextView) view.findViewById(R.id.tvGroup);
            ivStickerFlag = (ImageView) view.findViewById(R.id.ivStickerFlag);
            tvTeamName = (TextView) view.findViewById(R.id.tvTeamName);
            tvMP = (TextView) view.findViewById(R.id.tvMP);
            tvW = (TextView) view.findViewById(R.id.tvW);
            tvD = (TextView) view.findViewById(R.id.tvD);
            tvL = (TextView) view.findViewById(R.id.tvL);
            tvGA = (TextView) view.findViewById(R.id.tvGA);
            tvGF = (TextView) view.findViewById(R.id.tvGF);
            tvDiff = (TextView) view.findViewById(R.id.tvDiff);
            tvPts = (TextView) view.findViewById(R.id.tvPts);
            ivTeamDivider01 = (ImageView) view.findViewById(R.id.ivTeamDivider01);
            ivTeamDivider02 = (ImageView) view.findViewById(R.id.ivTeamDivider02);
            llFooter = view.findViewById(R.id.llFooter);

            rlGroups = view.findViewById(R.id.rlGroups);
            ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
            tvGroupMatches = (TextView) view.findViewById(R.id.tvGroupMatches);
            llMatches = (LinearLayout) view.findViewById(R.id.llMatches);

        }
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the default locale and time zone; "HH:mm"
     * gives a 24-hour time such as 18:05.
     */
    private String parseDateTime(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }
}
