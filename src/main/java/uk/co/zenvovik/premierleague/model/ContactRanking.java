/*
 * Maps a contact's placing (none, first, second or third) to and from an integer value and a text
 * name.
 */
package uk.co.zenvovik.premierleague.model;

public enum ContactRanking {
    NONE(0),
    FIRST_PLACE(1),
    SECOND_PLACE(2),
    THIRD_PLACE(3);

    private final int mValue;

    ContactRanking(int val) {
        mValue = val;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Accepts only 0 to 3; any other number returns null, so callers must check the result.
     */
    public static ContactRanking fromInteger(int x) {
        switch (x) {
            case 0:
                return NONE;
            case 1:
                return FIRST_PLACE;
            case 2:
                return SECOND_PLACE;
            case 3:
                return THIRD_PLACE;
        }
        return null;
    }

    /**
     * Matches only the exact, case-sensitive names; for example "firstplace" returns null, and a
     * null argument throws because a switch on a null String does.
     */
    public static ContactRanking fromString(String x) {
        switch (x) {
            case "None":
                return NONE;
            case "FirstPlace":
                return FIRST_PLACE;
            case "SecondPlace":
                return SECOND_PLACE;
            case "ThirdPlace":
                return THIRD_PLACE;
        }
        return null;
    }
}
