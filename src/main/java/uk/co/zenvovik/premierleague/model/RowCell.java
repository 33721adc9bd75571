package uk.co.zenvovik.premierleague.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One brick of a sticker wall row. Property names are the JSON keys and the StickerWallRowCell
 * columns. Unknown JSON keys are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RowCell implements Serializable {

    /**
     * Cell id, unique within its wall.
     */
    private int cId;
    /**
     * Width weight out of the row's 100.
     */
    private int w;
    /**
     * Clicks done so far.
     */
    private int o;
    /**
     * Clicks needed to break the brick.
     */
    private int p;
    /**
     * Border (cement) picture index.
     */
    private int b;
    /**
     * Brick picture index.
     */
    private int t;
    private String txt;

    public int getcId() {
        return cId;
    }

    public void setcId(int cId) {
        this.cId = cId;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getO() {
        return o;
    }

    public void setO(int o) {
        this.o = o;
    }

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }
}
