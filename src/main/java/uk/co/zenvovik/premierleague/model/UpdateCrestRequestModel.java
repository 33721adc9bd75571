/*
 * Carries one crest update as three plain mutable fields: a token string, the StickerWall payload
 * and a control string. No constructor sets them, so each stays null until its setter runs.
 */
package uk.co.zenvovik.premierleague.model;

import java.io.Serializable;

public class UpdateCrestRequestModel implements Serializable
{
    private String token;
    private StickerWall stickerData;
    private String controlStr;

    public String getToken() {
        return token;
    }

    public StickerWall getStickerData() {
        return stickerData;
    }

    public String getControlStr() {
        return controlStr;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setStickerData(StickerWall stickerData) {
        this.stickerData = stickerData;
    }

    public void setControlStr(String controlStr) {
        this.controlStr = controlStr;
    }
}
