/*
 * List-row actions, each with a fixed integer code from 0 to 6 that getCode returns, matching
 * declaration order.
 */
package uk.co.zenvovik.premierleague.utils;

public enum RecyclerViewAction{

    ACCEPT_FRIEND_REQUEST(0),
    REJECT_FRIEND_REQUEST(1),
    CANCEL_FRIEND_REQUEST(2),
    SEND_FRIEND_REQUEST(3),
    FRIEND_STICKER_EXCHANGE(4),
    INVITE_FRIEND_REQUEST(5),
    OPEN(6);

    private int mCode;

    RecyclerViewAction(int code) {
        this.mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
