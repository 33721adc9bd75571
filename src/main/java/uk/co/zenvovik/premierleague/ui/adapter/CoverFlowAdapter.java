/*
 * Supplies item views for a cover-flow of the bags passed in by BagsActivity. Item ids come from
 * each bag's id, and item views are cached through a ViewHolder stored in the view's tag. Every
 * item shows the same bag drawable whatever its position.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Bag;
import uk.co.zenvovik.premierleague.ui.BagsActivity;

public class CoverFlowAdapter extends BaseAdapter {

    private BagsActivity activity;
    private ArrayList<Bag> data;

    public CoverFlowAdapter(BagsActivity context, ArrayList<Bag> d) {
        activity = context;
        data = d;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Bag getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end wrap around once. With 5 bags, position 7 becomes 2 and returns
        // bag 2's id. Position 12 becomes 7, which is still out of range, so it returns -1.
        if (data.size() > position) {
            return data.get(position).getBagId();
        }
        position = position - data.size();
        if (data.size() > position) {
            return data.get(position).getBagId();
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout parameters declared on the layout's root are
            // not applied.
            rowView = inflater.inflate(R.layout.coverflow_item_view, null, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            // recycle ViewHolder
            if (rowView.getTag() == null) return rowView;
            holder = (ViewHolder) rowView.getTag();
        }

        // Only the image is set here. The name view held by the holder is left as the layout
        // defines it.
        holder.mBagImage.setImageResource(R.drawable.bag_image);

        return rowView;
    }

    /**
     * Holds the views found once at inflation, so recycled rows skip repeated findViewById
     * lookups.
     */
    private static class ViewHolder {
        private ImageView mBagImage;
        private TextView mBagName;

        public ViewHolder(View rootView) {
            mBagImage = (ImageView) rootView.findViewById(R.id.bag_image);
            mBagName = (TextView) rootView.findViewById(R.id.bag_name);
        }
    }
}
