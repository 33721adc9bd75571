/*
 * Lists World Cup knockout matches in a RecyclerView, one row per MatchWC in the order given. Each
 * row may open with a header, then fills both teams' flags and names, the date, and either the
 * kickoff time or the score. The header flags on the models mark where each section starts, and
 * both header visibility and the divider under a row are decided from them.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.MatchWC;
import uk.co.zenvovik.premierleague.utils.MapUtils;

public class WorldCupKnockAdapter extends RecyclerView.Adapter<WorldCupKnockAdapter.WorldCupViewHolder> {

    //region Constants
    public static final String TIME_FORMAT = "HH:mm";
    public static final String DATE_FORMAT = "dd MMM yyyy";
    //endregion

    //region Members
    private Context context;
    private List<MatchWC> games;
    /**
     * Team codes from getT1 and getT2 map to flag drawables; codes with no entry get a placeholder
     * image in onBindViewHolder.
     */
    private Map<String, Integer> flagMap = MapUtils.createFlagMapByName();
    //endregion

    //region Constructor
    public WorldCupKnockAdapter(Context context, List<MatchWC> games) {
        this.context = context;
        this.games = games;
    }
    //endregion

    //region Superclass
    @Override
    public WorldCupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_knock, parent, false);
        return new WorldCupViewHolder(v);
    }

    @Override
    public void onBindViewHolder(WorldCupViewHolder holder, int position) {

        MatchWC match = games.get(position);

        if (match.isShouldShowHeader()) {
            holder.llHeader.setVisibility(View.VISIBLE);
        } else {
            holder.llHeader.setVisibility(View.GONE);
        }

        // Unlike the group adapter, tvGroup is filled on every bind whether or not the header is
        // visible.
        holder.tvGroup.setText(match.getGrp());

        // A code missing from the map falls back to the empty_team_bg drawable instead of passing
        // a null resource id.
        if(flagMap.get(match.getT1()) != null) {
            holder.ivTeamFlag1.setImageResource(flagMap.get(match.getT1()));
        } else {
            holder.ivTeamFlag1.setImageResource(R.drawable.empty_team_bg);
        }

        holder.tvTeamName1.setText(match.getT1S());

        if(flagMap.get(match.getT2()) != null) {
            holder.ivTeamFlag2.setImageResource(flagMap.get(match.getT2()));
        } else {
            holder.ivTeamFlag2.setImageResource(R.drawable.empty_team_bg);
        }

        holder.tvTeamName2.setText(match.getT2S());
        holder.tvDate.setText(parseDateTime(match.getDate(), DATE_FORMAT));
        holder.tvTime.setText(parseDateTime(match.getDate(), TIME_FORMAT));
        holder.tvScore.setText(match.getScore());

        // A score of "LT" shows the kickoff time in place of the score and full-time label; any
        // other value shows the score and hides the time.
        if(match.getScore().equals("LT")) {
            holder.tvFullTime.setVisibility(View.GONE);
            holder.tvTime.setVisibility(View.VISIBLE);
            holder.tvScore.setVisibility(View.GONE);
        } else {
            holder.tvFullTime.setVisibility(View.VISIBLE);
            holder.tvTime.setVisibility(View.GONE);
            holder.tvScore.setVisibility(View.VISIBLE);
        }

        // A row hides its divider when the next match starts a new header section or when it is
        // the last row, so dividers only separate matches under one header; for example, if the
        // third of five rows shows a header, the second and fifth rows get no divider.
        if(position < (games.size()-1)) {
            if(games.get(position + 1).isShouldShowHeader()) {
                holder.ivDivider.setVisibility(View.GONE);
            } else {
                holder.ivDivider.setVisibility(View.VISIBLE);
            }
        } else {
            if(position == (games.size()-1)) {
                holder.ivDivider.setVisibility(View.GONE);
            } else {
                holder.ivDivider.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        return games.size();
    }
    //endregion

    //region Custom viewholder class
    public class WorldCupViewHolder extends RecyclerView.ViewHolder {

        ImageView ivTeamFlag1, ivTeamFlag2, ivDivider;
        TextView tvGroup, tvTeamName1, tvTeamName2, tvFullTime, tvTime, tvDate, tvScore;
        View llHeader;

        public WorldCupViewHolder(View view) {
            super(view);
            initialViews(view);
        }

        private void initialViews(View view) {

            llHeader = view.findViewById(R.id.llHeader);
            tvGroup = (TextView) view.findViewById(R.id.tvGroup);
            ivTeamFlag1 = (ImageView) view.findViewById(R.id.ivTeamFlag1);
            ivTeamFlag2 = (ImageView) view.findViewById(R.id.ivTeamFlag2);
            tvTeamName1 = (TextView) view.findViewById(R.id.tvTeamName1);
            tvTeamName2 = (TextView) view.findViewById(R.id.tvTeamName2);
            tvFullTime = (TextView) view.findViewById(R.id.tvFullTime);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvScore = (TextView) view.findViewById(R.id.tvScore);
            ivDivider = (ImageView) view.findViewById(R.id.ivDivider);
        }
    }
    //endregion

    //region Private methods
    private String parseDateTime(Date date, String format) {
        // Creates a fresh formatter per call with the default locale and time zone; date and time
        // text both come from the same Date value.
        return new SimpleDateFormat(format).format(date);
    }
    //endregion
}
