/*
 * Binds each sticker wall from a caller-supplied list to a row showing the wall's name, a
 * two-number summary of its cells and a picture. For the picture, onBindViewHolder looks up a
 * Sticker by the wall's sid through DatabaseManager and gives its file path to Picasso. Taps go
 * through the view holder. It turns its current adapter position back into a StickerWall and
 * passes that to the OnItemClickListener given at construction.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.RowCell;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.model.WallRow;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.utils.FileUtils;

public class RecyclerStickerWallAdapter extends RecyclerView.Adapter<RecyclerStickerWallAdapter.StickerWallItemViewHolder> {

    private Context mContext;
    private List<StickerWall>mStickerElements;
    private int mImageWidth;
    private int mImageHeight;
    private DatabaseManager mDbManager;
    private OnItemClickListener mListener;


    /**
     * The callback gets the StickerWall element of the tapped row, not its position.
     */
    public interface OnItemClickListener {
        void onItemClick(StickerWall sticker);
    }

    public RecyclerStickerWallAdapter(Context context, List<StickerWall> elements, OnItemClickListener listener) {
        mStickerElements = elements;
        mContext = context;
        mListener = listener;

        final float scale = context.getResources().getDisplayMetrics().density;
        mImageWidth = Math.round(60 * scale);
        mImageHeight = Math.round(90 * scale);
        // The manager is fetched once here, so every bind reuses it for its sticker lookup.
        mDbManager = DatabaseManager.getInstance(mContext);
    }


    public class StickerWallItemViewHolder extends RecyclerView.ViewHolder {

        View item;
        TextView tvStickerName, tvStickerInfo;
        ImageView ivStickerBg;

        public StickerWallItemViewHolder(View view) {
            super(view);
            ivStickerBg = (ImageView) view.findViewById(R.id.ivStickerBg);
            tvStickerName = (TextView) view.findViewById(R.id.tvStickerName);
            tvStickerInfo = (TextView) view.findViewById(R.id.tvStickerInfo);
            item = view;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION (-1) while a row is being removed or
                    // has not been laid out yet. Without this check, get(-1) would throw an
                    // IndexOutOfBoundsException.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mListener.onItemClick(mStickerElements.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    @Override
    public StickerWallItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_wall_rv_item, parent, false);
        return new StickerWallItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(StickerWallItemViewHolder holder, int position) {
        if ((position < mStickerElements.size())) {
            StickerWall stickerWall = mStickerElements.get(position);
            Sticker sticker = mDbManager.getStickerByStickerId(stickerWall.getSid());
            if (sticker != null) {
                String picturePath = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
                Uri stickerUri =  Uri.fromFile(new File(picturePath));
                Picasso.with(mContext).load(stickerUri).into(holder.ivStickerBg);
            } else {
                // When no sticker matches the sid, any pending Picasso load into this recycled
                // ImageView is cancelled and the image is cleared. This stops both the previous
                // row's picture and a late-finishing load from showing here.
                Picasso.with(mContext).cancelRequest(holder.ivStickerBg);
                holder.ivStickerBg.setImageDrawable(null);
            }
            holder.tvStickerName.setText(stickerWall.getName());
            String stickerInfo = getStickerWallInfo(stickerWall);
            holder.tvStickerInfo.setText(stickerInfo);
        }
    }

    @Override
    public int getItemCount() {
        return (null != mStickerElements ? mStickerElements.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // Unlike onBindViewHolder, this has no bounds check, so a position outside the list throws
        // from List.get.
        return mStickerElements.get(position).getSid();
    }


    /**
     * Sums getO and getP over every cell of every row, then writes the first sum, a slash, and the
     * second sum minus the first. For two cells with O=1,P=1 and O=0,P=1, haveCount is 1 and
     * totalCount is 2, giving "1/1". A wall with no rows gives "0/0".
     */
    private String getStickerWallInfo(StickerWall stickerWall) {
        int totalCount = 0;
        int haveCount  = 0;
        for (WallRow wallRow : stickerWall.getRows()) {
            for (RowCell cell : wallRow.getCells()) {
                haveCount = haveCount + cell.getO();
                totalCount = totalCount + cell.getP();
            }
        }

        String info = haveCount + "/" + (totalCount - haveCount);

        return info;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder ignores viewType and always inflates sticker_wall_rv_item, so this
        // constant only makes all rows share one view type.
        return R.layout.sticker_listview_item;
    }

}
