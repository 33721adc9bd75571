package uk.co.zenvovik.premierleague.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * One knockout round: its name and its games. Unknown JSON keys are skipped; the list stays null
 * when its key is absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KnockWC implements Serializable {

    private String grp;
    private List<MatchWC> game;

    public String getGrp() {
        return grp;
    }

    public void setGrp(String grp) {
        this.grp = grp;
    }

    public List<MatchWC> getGame() {
        return game;
    }

    public void setGame(List<MatchWC> game) {
        this.game = game;
    }
}
