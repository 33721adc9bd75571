/*
 * Wraps a list of single crest update requests; the list is null until setList is called.
 */
package uk.co.zenvovik.premierleague.model;

import java.io.Serializable;
import java.util.List;

public class UpdateMultipleCrestsRequestModel implements Serializable
{
    private List<UpdateCrestRequestModel> list;

    public List<UpdateCrestRequestModel> getList() {
        return list;
    }

    public void setList(List<UpdateCrestRequestModel> list) {
        this.list = list;
    }
}
