/*
 * Lists game kinds, each with a fixed integer code returned by getCode.
 */
package uk.co.zenvovik.premierleague.model;

public enum GameType {
    NFC_EXCHANGE(0),
    TAP(1),
    WHEEL(2),
    WALL(3),
    BURN(4);

    private int mCode;

    private GameType(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
