package uk.co.zenvovik.premierleague.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of bricks of a sticker wall. Property names are the JSON keys and the StickerWallRow
 * columns. Unknown JSON keys are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WallRow implements Serializable {

    private int rowId;
    private int numOfElements;
    /**
     * Starts empty, so a row without cells can be iterated.
     */
    private List<RowCell> cells = new ArrayList<>();

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getNumOfElements() {
        return numOfElements;
    }

    public void setNumOfElements(int numOfElements) {
        this.numOfElements = numOfElements;
    }

    public List<RowCell> getCells() {
        return cells;
    }

    public void setCells(List<RowCell> cells) {
        this.cells = cells;
    }
}
