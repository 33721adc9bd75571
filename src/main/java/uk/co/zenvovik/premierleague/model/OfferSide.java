/*
 * Which side an offer is on, each constant carrying a fixed int code from 0 to 2 that fromInteger
 * maps back.
 */
package uk.co.zenvovik.premierleague.model;

public enum OfferSide {

    UNKNOWN(0),
    MY_OFFER(1),
    RECEIVED_OFFER(2);

    private final int mValue;

    OfferSide(int value){
        mValue = value;
    }

    public int getValue(){
        return mValue;
    }

    /**
     * Codes other than 0, 1 and 2 return null, not UNKNOWN.
     */
    public static OfferSide fromInteger(int value){
        switch(value){
            case 0:
                return UNKNOWN;
            case 1:
                return MY_OFFER;
            case 2:
                return RECEIVED_OFFER;

        }

        return null;
    }
}
