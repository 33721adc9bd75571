/*
 * Presents an Offer and its counterpart Contact as one list row, which is either a real offer or a
 * header. The offer constructor records whether the offer was received. For received offers only,
 * it also counts sender stickers with a count of zero. The header constructor builds a blank Offer
 * and Contact and reuses the offer's id field to carry a dimension number. Equality, ordering and
 * hashing all go through the wrapped offer's offerId.
 */
package uk.co.zenvovik.premierleague.model;

import java.util.ArrayList;

public class OfferWrapper implements Comparable<OfferWrapper> {

    private boolean isHeader;
    private boolean isActiveOffer;
    private Offer offer;
    private boolean lastElement;
    private Contact friend;
    private int numberOfActiveOffer;
    private int numberOfNewStickers;
    private boolean isReceivedOffer;

    /**
     * The offer must be non-null, because its side is read immediately.
     */
    public OfferWrapper(Offer offer, Contact c, boolean isActiveOffer){
        this.offer = offer;
        isHeader = false;
        this.isActiveOffer = isActiveOffer;
        friend = c;
        if (offer.getOfferSide() == OfferSide.RECEIVED_OFFER) {
            isReceivedOffer = true;
        } else {
            isReceivedOffer = false;
        }

        if (offer.getOfferSide() == OfferSide.RECEIVED_OFFER) {
            // Only received offers get a count; for every other side numberOfNewStickers stays 0.
            numberOfNewStickers = calcNumberOfNewStickers(offer.getSenderStickers());
        }

    }

    /**
     * Counts stickers whose count is exactly 0. For example, counts 0, 3 and 0 give 2, and an
     * empty list gives 0.
     */
    private int calcNumberOfNewStickers(ArrayList<Sticker> senderStickers) {
        int value = 0;

        for (Sticker sticker: senderStickers) {
            if (sticker.getCount() == 0) {
                value += 1;
            }
        }

        return value;
    }

    /**
     * The dimension is stored as the blank offer's id, so a header row reads it back through
     * getOffer().getId().
     */
    public OfferWrapper(boolean isActiveOffer, int numberOfActiveOffer, boolean isReceivedOffer, int dimension){
        // A new Offer has offerId "", which is what equals, compareTo and hashCode see for every
        // header row.
        offer = new Offer();
        offer.setId(dimension);
        isHeader = true;
        this.isActiveOffer = isActiveOffer;
        friend = new Contact();
        this.numberOfActiveOffer = numberOfActiveOffer;
        this.isReceivedOffer = isReceivedOffer;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public Offer getOffer() {
        return offer;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    public boolean isActiveOffer() {
        return isActiveOffer;
    }

    public void setActiveOffer(boolean activeOffer) {
        isActiveOffer = activeOffer;
    }

    public boolean isLastElement() {
        return lastElement;
    }

    public void setLastElement(boolean lastElement) {
        this.lastElement = lastElement;
    }

    public Contact getFriend() {
        return friend;
    }

    public void setFriend(Contact friend) {
        this.friend = friend;
    }

    public int getNumberOfActiveOffer() {
        return numberOfActiveOffer;
    }

    public void setNumberOfActiveOffer(int numberOfActiveOffer) {
        this.numberOfActiveOffer = numberOfActiveOffer;
    }

    public int getNumberOfNewStickers() {
        return numberOfNewStickers;
    }

    public void setNumberOfNewStickers(int numberOfNewStickers) {
        this.numberOfNewStickers = numberOfNewStickers;
    }

    public boolean isReceivedOffer() {
        return isReceivedOffer;
    }

    public void setReceivedOffer(boolean receivedOffer) {
        isReceivedOffer = receivedOffer;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof OfferWrapper)) {
            return false;
        }

        OfferWrapper offerWrapper = (OfferWrapper)o;
        // Because all header rows carry the empty offerId, any two headers compare equal here.
        return this.getOffer().getOfferId().equals(offerWrapper.getOffer().getOfferId());
    }

    @Override
    public int compareTo(OfferWrapper o) {
        // Natural String order of offerId. Header rows, whose id is "", sort before every row with
        // a non-empty id.
        return this.getOffer().getOfferId().compareTo(o.getOffer().getOfferId());
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same offerId string.
        return (this.getOffer().getOfferId().hashCode());
    }
}
