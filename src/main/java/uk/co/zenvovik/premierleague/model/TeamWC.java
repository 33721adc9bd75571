package uk.co.zenvovik.premierleague.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One team's line of a World Cup group table. Unknown JSON keys are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamWC implements Serializable {

    /**
     * Not in the JSON; the group fragment copies the group's name here.
     */
    @JsonIgnore
    private String grp;
    /**
     * Team name, the key of the flag map.
     */
    private String aid;
    /**
     * The JSON key aid_s (the name shown) maps onto this camel-case field.
     */
    @JsonProperty("aid_s")
    private String aidS;
    private int mp;
    private int w;
    private int d;
    private int l;
    private int gf;
    private int ga;
    private int gd;
    private int p;

    /**
     * Display state that only code sets, false by default.
     */
    @JsonIgnore
    private boolean shouldShowHeader;
    @JsonIgnore
    private boolean shouldShowFooter;
    @JsonIgnore
    private boolean expanded;

    public String getGrp() {
        return grp;
    }

    public void setGrp(String grp) {
        this.grp = grp;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAidS() {
        return aidS;
    }

    public void setAidS(String aidS) {
        this.aidS = aidS;
    }

    public int getMp() {
        return mp;
    }

    public void setMp(int mp) {
        this.mp = mp;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getD() {
        return d;
    }

    public void setD(int d) {
        this.d = d;
    }

    public int getL() {
        return l;
    }

    public void setL(int l) {
        this.l = l;
    }

    public int getGf() {
        return gf;
    }

    public void setGf(int gf) {
        this.gf = gf;
    }

    public int getGa() {
        return ga;
    }

    public void setGa(int ga) {
        this.ga = ga;
    }

    public int getGd() {
        return gd;
    }

    public void setGd(int gd) {
        this.gd = gd;
    }

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    public boolean isShouldShowHeader() {
        return shouldShowHeader;
    }

    public void setShouldShowHeader(boolean shouldShowHeader) {
        this.shouldShowHeader = shouldShowHeader;
    }

    public boolean isShouldShowFooter() {
        return shouldShowFooter;
    }

    public void setShouldShowFooter(boolean shouldShowFooter) {
        this.shouldShowFooter = shouldShowFooter;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
