/*
 * Ranking kinds, each convertible to and from an int code from 0 to 4 and from a fixed label
 * string.
 */
package uk.co.zenvovik.premierleague.model;

public enum RankType {

    NONE (0),
    FRIENDS (1),
    COUNTRY (2),
    WORLD (3),
    MY_OWN (4);

    private final int mValue;

    RankType(int value){
        mValue = value;
    }

    public int getValue(){
        return mValue;
    }

    /**
     * Any code outside 0 to 4 returns null.
     */
    public static RankType fromInteger(int value){
        switch(value){
            case 0:
                return RankType.NONE;
            case 1:
                return RankType.FRIENDS;
            case 2:
                return RankType.COUNTRY;
            case 3:
                return RankType.WORLD;
            case 4:
                return RankType.MY_OWN;
        }

        return null;
    }

    /**
     * Matching is exact and case-sensitive, so "world" or "WORLD" returns null. A null argument
     * throws NullPointerException, because a String switch dereferences its value.
     */
    public static RankType fromString(String value) {
        switch (value) {
            case "None":
                return RankType.NONE;
            case "Friends":
                return RankType.FRIENDS;
            case "Country":
                return RankType.COUNTRY;
            case "World":
                return RankType.WORLD;
            case "MyOwn":
                return RankType.MY_OWN;
        }

        return null;
    }
}
