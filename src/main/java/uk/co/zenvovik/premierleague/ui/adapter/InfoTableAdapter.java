/*
 * Shows InfoTableData entries as rows with a type label and a value, using the layout id passed to
 * the constructor. getView and getDropDownView both call getCustomView, which reuses or inflates a
 * row and fills its two text views. Count and items come from the adapter's own list reference,
 * the same one handed to ArrayAdapter.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.InfoTableData;

public class InfoTableAdapter  extends ArrayAdapter<InfoTableData> {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Inflated for every new row, so this layout must contain the info_type and info_value text
     * views.
     */
    private int mResourceViewId;
    private List<InfoTableData> mItems;

    public InfoTableAdapter(Context context, int layoutResourceId, List<InfoTableData> items) {
        super(context, layoutResourceId, items);
        mContext = context;
        mItems = items;
        mResourceViewId = layoutResourceId;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Count and items are read from mItems rather than through ArrayAdapter's own accessors.
        return mItems.size();
    }

    @Override
    public InfoTableData getItem(int pos) {
        return mItems.get(pos);
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mResourceViewId, parent, false);
        }

        // Fetched after the view is ready; both text fields are rewritten on each call, so
        // recycled rows show no stale values.
        InfoTableData item = mItems.get(position);

        TextView infoType = (TextView) convertView.findViewById(R.id.info_type);
        infoType.setText(item.getDataType());

        TextView infoValue = (TextView) convertView.findViewById(R.id.info_value);
        infoValue.setText(item.getDataValue());

        return convertView;
    }

    @Override
    public long getItemId(int pos) {
        InfoTableData item = mItems.get(pos);
        // The id is the entry's hashCode, so it depends on how InfoTableData defines that method.
        return item.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int arg0) {
        return R.layout.info_list_view_item;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
