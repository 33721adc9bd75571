/*
 * Holds one sticker album's metadata, its sticker ids, the sticker objects split into first-team,
 * substitutes and miscellaneous sections, and counters and flags that callers compute and store
 * through setters. Nothing in the class derives one value from another, so the counts and the
 * empty, full and non-placed flags stay as last set. Identity follows the album id in equals and
 * hashCode, while compareTo orders albums by name, so the two can disagree.
 */
package uk.co.zenvovik.premierleague.model;

import java.util.ArrayList;
import java.util.List;

public class Album implements Comparable<Album> {
    private long id;
    /**
     * Each section list starts empty rather than null, so a caller can iterate or add without a
     * null check until a setter replaces it.
     */
    private List<Sticker> mFirstTeamStickers = new ArrayList<Sticker>();
    private List<Sticker> mSubstitutesStickers = new ArrayList<Sticker>();
    private List<Sticker> mMiscellaneousStickers = new ArrayList<Sticker>();

    /**
     * Version, albumID and sorting start at -1 and the strings start as "", so an album that was
     * never filled in can still be compared, hashed and shown without a null check.
     */
    private double version = -1;
    private long albumID = -1;
    private String name = "";
    private String picture = "";
    private String pictureFull = "";
    private String pictureLowRes = "";
    private String backgroundPictureURL = "";
    private String backgroundPicturePath = "";
    /**
     * Only sticker ids are kept here, apart from the Sticker objects in the section lists; the
     * class does not keep the two in step.
     */
    private ArrayList<Long> stickers = new ArrayList<Long>();
    private String stadiumURL = "";
    private String stadiumURLPath = "";
    /**
     * These counters default to 0 and are plain stored values; nothing here checks that they add
     * up to the size of any list.
     */
    private int numberOfPlacedStickers;
    private int numberOfNonPlacedStickers;
    private int numberOfDuplicateAndNonPlacedStickers;
    private String amblemURL = "";
    private String amblemURLPath = "";
    private int sorting = -1;
    /**
     * A new album reports empty and not full until a caller sets otherwise.
     */
    private boolean empty = true;
    private boolean full = false;
    private boolean haveNonPlacedNonDuplicateStickers;
    private boolean haveNonPlacedStickers;


    public Album () {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public long getAlbumID() {
        return albumID;
    }

    public void setAlbumID(long albumID) {
        this.albumID = albumID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPictureFull() {
        return pictureFull;
    }

    public void setPictureFull(String pictureFull) {
        this.pictureFull = pictureFull;
    }

    public String getPictureLowRes() {
        return pictureLowRes;
    }

    public void setPictureLowRes(String pictureLowRes) {
        this.pictureLowRes = pictureLowRes;
    }

    public void setBackgroundPictureURL(String url) {
        backgroundPictureURL = url;
    }

    public String getBackgroundPictureURL() {
        return backgroundPictureURL;
    }

    public void setBackgroundPicturePath(String path) {
        backgroundPicturePath = path;
    }

    public String getBackgroundPicturePath() {
        return backgroundPicturePath;
    }

    /**
     * Returns the list itself, so changes a caller makes to it show up in this album.
     */
    public ArrayList<Long> getStickers() {
        return stickers;
    }

    public void setStickers(ArrayList<Long> stickers) {
        this.stickers = stickers;
    }

    public String getStadiumURL() {
        return stadiumURL;
    }

    public void setStadiumURL(String stadiumURL) {
        this.stadiumURL = stadiumURL;
    }

    public int getNumberOfPlacedStickers() {
        return numberOfPlacedStickers;
    }

    public void setNumberOfPlacedStickers(int numberOfPlacedStickers) {
        this.numberOfPlacedStickers = numberOfPlacedStickers;
    }

    public int getNumberOfNonPlacedStickers() {
        return numberOfNonPlacedStickers;
    }

    public void setNumberOfDuplicateAndNonPlacedStickers(int numberOfDuplicateAndNonPlacedStickers) {
        this.numberOfDuplicateAndNonPlacedStickers = numberOfDuplicateAndNonPlacedStickers;
    }

    public int getNumberOfDuplicateAndNonPlacedStickers() {
        return numberOfDuplicateAndNonPlacedStickers;
    }


    public void setNumberOfNonPlacedStickers(int numberOfNonPlacedStickers) {
        this.numberOfNonPlacedStickers = numberOfNonPlacedStickers;
    }

    public String getStadiumURLPath() {
        return stadiumURLPath;
    }

    public void setStadiumURLPath(String stadiumURLPath) {
        this.stadiumURLPath = stadiumURLPath;
    }

    public String getAmblemURL() {
        return amblemURL;
    }

    public void setAmblemURL(String path) {
        this.amblemURL = path;
    }

    public String getAmblemURLPath() {
        return amblemURLPath;
    }

    public void setAmblemURLPath(String amblemURLPath) {
        this.amblemURLPath = amblemURLPath;
    }

    public int getSorting() {
        return sorting;
    }

    public void setSorting(int sorting) {
        this.sorting = sorting;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    public boolean haveNonPlacedNonDuplicateStickers() {
        return haveNonPlacedNonDuplicateStickers;
    }

    public void setNonPlacedNonDuplicateStickers(boolean haveNonPlacedNonDuplicateStickers) {
        this.haveNonPlacedNonDuplicateStickers = haveNonPlacedNonDuplicateStickers;
    }

    public boolean haveNonPlacedStickers() {
        return haveNonPlacedStickers;
    }

    public void setNonPlacedStickers(boolean haveNonPlacedStickers) {
        this.haveNonPlacedStickers = haveNonPlacedStickers;
    }

    /**
     * Two albums are equal when their albumID values match, whatever their names, pictures or
     * stickers.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Album) || other == null)
            return false;

        Album album = (Album) other;
        return getAlbumID() == album.getAlbumID();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, which keeps it
        // consistent with equals; for example id 5 hashes to 5, and id 4294967297 (high half 1,
        // low half 1) hashes to 0.
        return (int) (albumID ^ (albumID >>> 32));
    }

    /**
     * Orders by upper-cased name, so "arsenal" sorts before "Burnley" because "ARSENAL" is less
     * than "BURNLEY"; two albums with the same name but different ids compare as 0 yet are not
     * equal, and a name set to null makes this throw.
     */
    @Override
    public int compareTo(Album album) {
        return getName().toUpperCase().compareTo(album.getName().toUpperCase());
    }

    /**
     * Shows just the name, the same text that compareTo orders by.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Replaces the whole list with the caller's own list rather than copying its elements.
     */
    public void setFirstTeamStickers(List<Sticker> mFirstTeamStickers) {
        this.mFirstTeamStickers = mFirstTeamStickers;
    }

    public List<Sticker> getFirstTeamStickers() {
        return mFirstTeamStickers;
    }

    public void setSubstitutesStickers(List<Sticker> mSubstitutesStickers) {
        this.mSubstitutesStickers = mSubstitutesStickers;
    }

    public List<Sticker> getSubstitutesStickers() {
        return mSubstitutesStickers;
    }

    public void setMiscellaneousStickers(List<Sticker> mMiscellaneousStickers) {
        this.mMiscellaneousStickers = mMiscellaneousStickers;
    }

    public List<Sticker> getMiscellaneousStickers() {
        return mMiscellaneousStickers;
    }
}
