package uk.co.zenvovik.premierleague.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every sticker wall of the user, as the server lists them ({"stickers": [...]}) and as the crests
 * list shows them. Unknown JSON keys are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AllStickerWallData implements Serializable {

    /**
     * Starts empty, so an answer without the key gives an empty list rather than null.
     */
    private List<StickerWall> stickers = new ArrayList<>();

    public List<StickerWall> getStickers() {
        return stickers;
    }

    public void setStickers(List<StickerWall> stickers) {
        this.stickers = stickers;
    }
}
