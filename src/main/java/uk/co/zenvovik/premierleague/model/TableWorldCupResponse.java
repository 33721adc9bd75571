/*
 * Holds a table response with a version number, a list of group entries and a list of knockout
 * entries. Jackson skips unknown JSON properties during binding. Both lists start empty, so the
 * getters return empty lists rather than null unless a setter replaces them.
 */
package uk.co.zenvovik.premierleague.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TableWorldCupResponse implements Serializable {
    private int version;
    private List<GroupWC> groups;
    private List<KnockWC> knock;

    public TableWorldCupResponse() {
        groups = new ArrayList<>();
        knock = new ArrayList<>();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<GroupWC> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupWC> groups) {
        this.groups = groups;
    }

    public List<KnockWC> getKnock() {
        return knock;
    }

    public void setKnock(List<KnockWC> knock) {
        this.knock = knock;
    }
}
