package uk.co.zenvovik.premierleague.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The brick wall (crest) game of one sticker: its rows of cells and its progress. Property names
 * are the JSON keys and the StickerWall columns. Unknown JSON keys are skipped. Serializable only
 * (not Parcelable), so BroadcastHelper's Serializable overload takes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickerWall implements Serializable {

    /**
     * Id of the sticker the wall hides.
     */
    private int sid;
    private int numOfRows;
    private int ver;
    private boolean claimed;
    private String name;
    private int sort;
    /**
     * The negated number of clicks left, part of the control string sent with an update.
     */
    private int count4Cripto;
    /**
     * Local state, not part of the JSON: a wall as the server sends it is in step with the server,
     * and clicking a brick clears this until the update is accepted.
     */
    @JsonIgnore
    private boolean synced = true;
    /**
     * Starts empty, so a wall without rows can be iterated.
     */
    private List<WallRow> rows = new ArrayList<>();

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getNumOfRows() {
        return numOfRows;
    }

    public void setNumOfRows(int numOfRows) {
        this.numOfRows = numOfRows;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public void setClaimed(boolean claimed) {
        this.claimed = claimed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getCount4Cripto() {
        return count4Cripto;
    }

    public void setCount4Cripto(int count4Cripto) {
        this.count4Cripto = count4Cripto;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public List<WallRow> getRows() {
        return rows;
    }

    public void setRows(List<WallRow> rows) {
        this.rows = rows;
    }
}
