package uk.co.zenvovik.premierleague.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.zenvovik.premierleague.model.LWAsset;
import uk.co.zenvovik.premierleague.model.LWPieItem;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.LuckyWheelActivity;
import uk.co.zenvovik.premierleague.ui.views.LuckyWheelView;

/**
 * Turns the lucky wheel's field list (asset ids, one per slice) into pie slices built from the
 * stored LWAsset rows and their downloaded images.
 */
public class LWGameManager {

    private static LWGameManager instance = null;

    private DatabaseManager mDbManager;
    private Map<Integer, LWAsset> mAssets = new HashMap<>();
    private List<LWPieItem> mPieData = new ArrayList<>();

    private LWGameManager(DatabaseManager dbManager) {
        mDbManager = dbManager;
    }

    /**
     * The context is not kept: asset images are found through FileUtils.
     */
    public static synchronized LWGameManager getInstance(Context context, DatabaseManager dbManager) {
        if (instance == null) {
            instance = new LWGameManager(dbManager);
        }
        return instance;
    }

    /**
     * True while any field has no stored asset or its image is not yet in the image folder.
     */
    public boolean needToDownloadAssets(List<Integer> fields) {
        Map<Integer, LWAsset> assets = mDbManager.getAssetsMap();
        for (Integer field : fields) {
            LWAsset asset = assets.get(field);
            if (asset == null || !FileUtils.fileExistsInImageFolder(asset.getImagePath(), false)) {
                return true;
            }
        }
        return false;
    }

    public void initData(Map<Integer, LWAsset> assets) {
        mAssets = assets;
    }

    /**
     * One slice per field, in field order. A slice that wins nothing gets id 0, which is how a
     * loss finds its slice. An empty field list clears the wheel.
     */
    public void setupWheelAssets(List<Integer> fields, LuckyWheelView wheelView) {
        List<LWPieItem> pieData = new ArrayList<>();
        for (Integer field : fields) {
            LWPieItem item = new LWPieItem();
            LWAsset asset = mAssets.get(field);
            if (asset != null) {
                boolean losing = asset.getCredits() == 0 && asset.getNewStickers() == 0
                        && asset.getMult4Crdt() == 0 && asset.getMult4Stck() == 0;
                item.setId(losing ? 0 : asset.getAssetId());
                item.setCredit(asset.getCredits());
                item.setMultiCredit(asset.getMult4Crdt());
                item.setSticker(asset.getNewStickers());
                item.setMultiSticker(asset.getMult4Stck());
                item.setImagePath(FileUtils.getFullFilePath(asset.getImagePath(), false));
            }
            pieData.add(item);
        }
        mPieData = pieData;
        wheelView.setData(mPieData);
    }

    public List<LWPieItem> getPieData() {
        return mPieData;
    }

    /**
     * The coin's face value; no coin stakes 0.
     */
    public int getCoinNumber(LuckyWheelActivity.Coin coin) {
        if (coin == null) {
            return 0;
        }
        switch (coin) {
            case Coin1:
                return 1;
            case Coin2:
                return 2;
            case Coin5:
                return 5;
            case Coin10:
                return 10;
            case Coin20:
                return 20;
            case Coin50:
                return 50;
            default:
                return 0;
        }
    }
}
