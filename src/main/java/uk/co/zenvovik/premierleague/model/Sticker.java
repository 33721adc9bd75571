/*
 * Extends StickerInfo with per-user state: an owned count, a placement flag, a title, a position,
 * a local status and a burn flag. Identity comes only from the inherited sticker id, which both
 * equals and hashCode use, so a hash set keeps at most one Sticker per id.
 */
package uk.co.zenvovik.premierleague.model;

public class Sticker extends StickerInfo {

    /**
     * OfferWrapper treats a sender sticker whose count is 0 as new.
     */
    private long count = 0;
    private boolean placed = false;
    private String title = "";
    private StickerPosition position = StickerPosition.UNKNOWN;
    private LocalStatus localStatus = LocalStatus.UNKNOWN;
    private boolean canBeUsedForBurn = false;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public boolean isPlaced() {
        return placed;
    }

    public void setPlaced(boolean placed) {
        this.placed = placed;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public StickerPosition getPosition() {
        return position;
    }

    public void setPosition(StickerPosition position) {
        this.position = position;
    }

    public LocalStatus getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(LocalStatus localStatus) {
        this.localStatus = localStatus;
    }

    public boolean canBeUsedForBurn() {
        return canBeUsedForBurn;
    }

    public void setCanBeUsedForBurn(boolean canBeUsedForBurn) {
        this.canBeUsedForBurn = canBeUsedForBurn;
    }

    /**
     * A sticker equals any sticker info whose sticker id matches, ignoring count, placement and status.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof StickerInfo)) {
            return false;
        }

        StickerInfo sticker = (StickerInfo)obj;
        if (this.getStickerId() != sticker.getStickerId()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashing the id through Long.hashCode gives the same hash to stickers that equals treats
        // as equal. For example, two stickers with id 12 and different counts share a bucket.
        Long longObj = this.getStickerId();
        return longObj.hashCode();
    }
}
