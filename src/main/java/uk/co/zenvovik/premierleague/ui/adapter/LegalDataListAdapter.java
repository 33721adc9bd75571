/*
 * Lists legal entries, each shown as a bold key title above its value text. getView and
 * getDropDownView go through getCustomView, which reuses or inflates the row, points the two
 * TextView fields at that row's children, then writes them. Because those fields are shared by
 * every row, they must be reassigned before each write.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.LegalDataEntry;

public class LegalDataListAdapter extends ArrayAdapter<LegalDataEntry> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<LegalDataEntry> mLegalDataList;
    /**
     * Point at the title and text of the row most recently built; reassigned on every
     * getCustomView call.
     */
    private TextView mLegalDataTitle;
    private TextView mLegalDataText;

    public LegalDataListAdapter(Context context, int layoutResourceId, List<LegalDataEntry> legalDataList) {
        super(context, layoutResourceId, legalDataList);
        mContext = context;
        mLegalDataList = legalDataList;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Read before any view work, so the position must lie within the list.
        LegalDataEntry currentLegalDataItem = mLegalDataList.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.legal_data_list_view_item, parent, false);
        }
        // Runs after the inflate-or-reuse step so both fields target this row rather than one
        // built earlier.
        initializeControls(convertView);

        mLegalDataTitle.setText(currentLegalDataItem.getKey());
        // Bold is reapplied on every bind, so new and recycled rows get the same title style.
        mLegalDataTitle.setTypeface(mLegalDataTitle.getTypeface(), Typeface.BOLD);

        mLegalDataText.setText(currentLegalDataItem.getValue());

        return convertView;
    }

    @Override
    public long getItemId(int pos) {
        LegalDataEntry currentLegalDataEntry = mLegalDataList.get(pos);
        // The id is the entry's hashCode, so it follows how LegalDataEntry defines that method.
        return currentLegalDataEntry.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void initializeControls(View view) {
        mLegalDataTitle = (TextView) view.findViewById(R.id.legal_data_title);
        mLegalDataText = (TextView) view.findViewById(R.id.legal_data_text);
    }

    @Override
    public int getItemViewType(int arg0) {
        return R.layout.legal_data_list_view_item;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

}
