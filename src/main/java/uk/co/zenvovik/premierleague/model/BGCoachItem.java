/*
 * Describes one coach entry in a burn feature: the sticker and album it belongs to, how many
 * stickers it needs, how many are burned and available, and the matching sticker lists. All of
 * these values are set by callers and none is derived here. Equality and hashing use the sticker
 * id alone, while sorting uses the album id alone, so two different coaches in one album compare
 * as 0 without being equal.
 */
package uk.co.zenvovik.premierleague.model;

import java.util.ArrayList;

public class BGCoachItem implements Comparable<BGCoachItem>{
    private int coachId, version;
    private long stickerId, albumId;
    /**
     * The three counts are separate from the two sticker lists below and are not updated when
     * those lists change.
     */
    private int needToBurn, numberOfBurned, numberOfAvailable;
    private boolean readyForBurn;
    /**
     * Both lists start empty rather than null.
     */
    private ArrayList<Sticker> burnedStickers = new ArrayList<Sticker>();
    private ArrayList<Sticker> availableStickers = new ArrayList<Sticker>();
    private String picturePath;
    private String name;
    private StickerInfo stickerInfo;

    public int getCoachId() {
        return coachId;
    }

    public void setCoachId(int coachId) {
        this.coachId = coachId;
    }

    public long getStickerId() {
        return stickerId;
    }

    public void setStickerId(long stickerId) {
        this.stickerId = stickerId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public int getNeedToBurn() {
        return needToBurn;
    }

    public void setNeedToBurn(int needToBurn) {
        this.needToBurn = needToBurn;
    }

    public int getNumberOfBurned() {
        return numberOfBurned;
    }

    public void setNumberOfBurned(int numberOfBurned) {
        this.numberOfBurned = numberOfBurned;
    }

    public int getNumberOfAvailable() {
        return numberOfAvailable;
    }

    public void setNumberOfAvailable(int numberOfAvailable) {
        this.numberOfAvailable = numberOfAvailable;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isReadyForBurn() {
        return readyForBurn;
    }

    public void setReadyForBurn(boolean readyForBurn) {
        this.readyForBurn = readyForBurn;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Sticker> getBurnedStickers() {
        return burnedStickers;
    }

    public void setBurnedStickers(ArrayList<Sticker> burnedStickers) {
        this.burnedStickers = burnedStickers;
    }

    public ArrayList<Sticker> getAvailableStickers() {
        return availableStickers;
    }

    public void setAvailableStickers(ArrayList<Sticker> availableStickers) {
        this.availableStickers = availableStickers;
    }

    public StickerInfo getStickerInfo() {
        return stickerInfo;
    }

    public void setStickerInfo(StickerInfo stickerInfo) {
        this.stickerInfo = stickerInfo;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof BGCoachItem) || other == null)
            return false;

        BGCoachItem item = (BGCoachItem) other;

        // check id:
        if (getStickerId() != item.getStickerId()) {
            return false;
        }


        return true;
    }

    @Override
    public int hashCode() {
        // Hash of the sticker id alone, matching equals.
        return Long.valueOf(stickerId).hashCode();
    }

    @Override
    public int compareTo(BGCoachItem other) {
        long compareAlbumId = this.getAlbumId();
        long otherAlbumId = other.getAlbumId();

        // sort by albumId
        // ascending order
        long numberOfBurned = this.getNumberOfBurned();
        long otherNumberOfBurned = other.getNumberOfBurned();

        long sortResult = compareAlbumId - otherAlbumId;
        if (sortResult == 0) {
            return 0;
        } else if (sortResult > 0){
            return 1;
        } else {
            return -1;
        }
    }
}
