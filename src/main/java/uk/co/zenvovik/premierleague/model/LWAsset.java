/*
 * Holds one asset's settings as plain fields filled through setters. Identity rests on the asset
 * id alone: equals, hashCode and compareTo all read it, so two assets with the same id are
 * interchangeable in sets, maps and sorting.
 */
package uk.co.zenvovik.premierleague.model;

public class LWAsset  implements Comparable<LWAsset>{
    private int mAssetId;
    private String mImageUrl;
    private String mImagePath;
    private int mCredits;
    private int mNewStickers;
    private int mMult4Stck;
    private int mMult4Crdt;
    private int mProb;
    private String mFt;

    public LWAsset() {

    }

    public int getAssetId() {
        return mAssetId;
    }

    public void setAssetId(int assetId) {
        mAssetId = assetId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public int getCredits() {
        return mCredits;
    }

    public void setCredits(int credits) {
        mCredits = credits;
    }

    public int getNewStickers() {
        return mNewStickers;
    }

    public void setNewStickers(int newStickers) {
        mNewStickers = newStickers;
    }

    public int getMult4Stck() {
        return mMult4Stck;
    }

    public void setMult4Stck(int mult4Stck) {
        mMult4Stck = mult4Stck;
    }

    public int getMult4Crdt() {
        return (mMult4Crdt);
    }

    public void setMult4Crdt(int mult4Crdt) {
        mMult4Crdt = mult4Crdt;
    }

    public int getProb() {
        return mProb;
    }

    public void setProb(int prob) {
        mProb = prob;
    }

    public String getFt() {
        return mFt;
    }

    public void setFt(String ft) {
        mFt = ft;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj instanceof LWAsset) {
            LWAsset i;
            if (obj == null) {
                return false;
            } else {
                i = (LWAsset) obj;
                // Only the id is compared; image, credit and the other values play no part.
                return (this.getAssetId() == i.getAssetId());
            }
        } else return false;
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash, so equal ids always give equal hashes, as equals
        // requires.
        return getAssetId();
    }

    @Override
    public int compareTo(LWAsset i) {
        // Sorts ascending by id via subtraction: ids 3 and 7 give -4, so 3 sorts first, and equal
        // ids give 0, in line with equals.
        return(this.getAssetId() - i.getAssetId());
    }
}
