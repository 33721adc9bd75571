/*
 * Jackson-bound group holding a grp string, a list of TeamWC and a list of MatchWC. The public
 * no-arg constructor and the setters let Jackson fill it from JSON.
 */
package uk.co.zenvovik.premierleague.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupWC implements Serializable {

    private String grp;
    private List<TeamWC> tms;
    private List<MatchWC> odg;

    public GroupWC() {
    }

    public String getGrp() {
        return grp;
    }

    public void setGrp(String grp) {
        this.grp = grp;
    }

    public List<TeamWC> getTms() {
        return tms;
    }

    public void setTms(List<TeamWC> tms) {
        this.tms = tms;
    }

    public List<MatchWC> getOdg() {
        return odg;
    }

    public void setOdg(List<MatchWC> odg) {
        this.odg = odg;
    }
}
