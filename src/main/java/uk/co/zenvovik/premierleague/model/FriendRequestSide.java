/*
 * Marks which side of a friend request this user is on and maps each side to an integer value.
 */
package uk.co.zenvovik.premierleague.model;

public enum FriendRequestSide {
    UNKNOWN(0),
    MY_REQUEST(1),
    RECEIVED_REQUEST(2);

    private final int mValue;

    FriendRequestSide(int val) {
        mValue = val;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Turns 0, 1 or 2 into a side; any other number returns null.
     */
    public static FriendRequestSide fromInteger(int x) {
        switch (x) {
            case 0: return UNKNOWN;
            case 1: return MY_REQUEST;
            case 2: return RECEIVED_REQUEST;
        }
        return null;
    }
}
