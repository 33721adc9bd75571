/*
 * Probability levels, each carrying a fixed int code from 0 to 4; getValue and fromInteger
 * round-trip for every constant.
 */
package uk.co.zenvovik.premierleague.model;

public enum ProbabilityType {

    /**
     * Each code equals its constant's ordinal. Inserting a constant mid-list would break that
     * match unless the codes are renumbered.
     */
    Low (0),
    Medium (1),
    High (2),
    NoFree(3),
    NoExchange(4);

    private final int mValue;

    ProbabilityType(int value){
        mValue = value;
    }

    public int getValue(){
        return mValue;
    }

    /**
     * 0 to 4 map to a constant. Every other value gives null.
     */
    public static ProbabilityType fromInteger(int value){
        switch(value){
            case 0:
                return ProbabilityType.Low;
            case 1:
                return ProbabilityType.Medium;
            case 2:
                return ProbabilityType.High;
            case 3:
                return ProbabilityType.NoFree;
            case 4:
                return ProbabilityType.NoExchange;
        }

        return null;
    }
}
