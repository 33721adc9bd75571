/*
 * Wraps a bag id that is fixed when the bag is created.
 */
package uk.co.zenvovik.premierleague.model;

public class Bag {
    private int mBagId;

    public Bag(int bagId) {
        mBagId = bagId;
    }

    public int getBagId() {
        return mBagId;
    }
}
