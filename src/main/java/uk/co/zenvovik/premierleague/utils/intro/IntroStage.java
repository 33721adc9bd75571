/*
 * Lists the intro steps, each with a fixed integer code from 0 to 12 in declaration order.
 * IntroData uses this code for equality and hashing.
 */
package uk.co.zenvovik.premierleague.utils.intro;

public enum IntroStage {

    FRIENDS_INTRO(0),
    FRIEND_INTRO(1),
    FRIEND_BACK_INTRO(2),
    OFFERS_INTRO(3),
    OFFER_INTRO(4),
    OFFER_NEXT_INTRO(5),
    OFFER_ACCEPT_INTRO(6),
    OFFER_BACK_INTRO(7),
    STICKERS_INTRO(8),
    ALL_STICKERS_INTRO(9),
    STICKER_INTRO(10),
    PLACE_STICKER_INTRO(11),
    FINISHING_INTRO(12);

    private int mCode;

    private IntroStage(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
