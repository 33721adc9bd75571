/*
 * Holds one record parsed from JSON by Jackson, with a plain getter and setter per field. Unknown
 * JSON keys are skipped instead of failing the parse. grp and shouldShowHeader are excluded from
 * JSON in both directions. t1S and t2S read explicit snake_case keys, and every other field maps
 * by its property name.
 */
package uk.co.zenvovik.premierleague.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MatchWC implements Serializable {

    /**
     * Never filled by Jackson, so it stays null after parsing until setGrp is called.
     */
    @JsonIgnore
    private String grp;
    private int game;
    private String std;
    private String ven;
    private String t1;
    private String t2;
    /**
     * Binds the JSON key t1_s. Without this annotation Jackson would expect a key derived from the
     * property name, and the snake_case key would be ignored as unknown.
     */
    @JsonProperty("t1_s")
    private String t1S;
    @JsonProperty("t2_s")
    private String t2S;
    private String score;
    private Date date;

    /**
     * Set only through code, never from JSON, and defaults to false.
     */
    @JsonIgnore
    private boolean shouldShowHeader;

    public String getGrp() {
        return grp;
    }

    public void setGrp(String grp) {
        this.grp = grp;
    }

    public int getGame() {
        return game;
    }

    public void setGame(int game) {
        this.game = game;
    }

    public String getStd() {
        return std;
    }

    public void setStd(String std) {
        this.std = std;
    }

    public String getVen() {
        return ven;
    }

    public void setVen(String ven) {
        this.ven = ven;
    }

    public String getT1() {
        return t1;
    }

    public void setT1(String t1) {
        this.t1 = t1;
    }

    public String getT2() {
        return t2;
    }

    public void setT2(String t2) {
        this.t2 = t2;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getT1S() {
        return t1S;
    }

    public void setT1S(String t1S) {
        this.t1S = t1S;
    }

    public String getT2S() {
        return t2S;
    }

    public void setT2S(String t2S) {
        this.t2S = t2S;
    }

    public boolean isShouldShowHeader() {
        return shouldShowHeader;
    }

    public void setShouldShowHeader(boolean shouldShowHeader) {
        this.shouldShowHeader = shouldShowHeader;
    }
}
