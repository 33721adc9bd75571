/*
 * Lists the two states a burn sticker can have, each with a numeric code.
 */
package uk.co.zenvovik.premierleague.model;

public enum BurnStickerType {
    BURNED(0),
    AVAILABLE(1);

    private int mCode;

    BurnStickerType(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
