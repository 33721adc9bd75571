/*
 * Holds one offer's state: the sender's and receiver's sticker lists, participant strings, side,
 * status, local status, a timestamp string, a viewed flag and a new-sticker count. Identity rests
 * on offerId alone. equals and hashCode read only that string, so two objects with different
 * stickers or status but the same offerId count as one entry in sets and maps. Fields start at
 * defaults (-1, empty strings, UNKNOWN constants, empty lists), except timeStamp, which starts
 * null.
 */
package uk.co.zenvovik.premierleague.model;

import java.util.ArrayList;

public class Offer {

    private int id = -1;
    private String offerId = "";
    private ArrayList<Sticker> senderStickers = new ArrayList<>();
    private ArrayList<Sticker> receiverStickers = new ArrayList<>();
    private String sender = "";
    private String receiver = "";
    private OfferSide offerSide = OfferSide.UNKNOWN;
    private OfferStatusType status = OfferStatusType.UNKNOWN;
    /**
     * The only field that starts null; callers reading it before setTimeStamp get null.
     */
    private String timeStamp = null;
    private LocalStatus localStatus = LocalStatus.UNKNOWN;
    private boolean offerViewed;
    /**
     * Stored as given. OfferWrapper computes its own count from the sender stickers and does not
     * read this value.
     */
    private int numberOfNewStickers;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public ArrayList<Sticker> getSenderStickers() {
        return senderStickers;
    }

    /**
     * Stores the given list itself rather than a copy.
     */
    public void setSenderStickers(ArrayList<Sticker> senderStickers) {
        this.senderStickers = senderStickers;
    }

    public ArrayList<Sticker> getReceiverStickers() {
        return receiverStickers;
    }

    public void setReceiverStickers(ArrayList<Sticker> receiverStickers) {
        this.receiverStickers = receiverStickers;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public OfferStatusType getStatus() {
        return status;
    }

    public void setStatus(OfferStatusType status) {
        this.status = status;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public OfferSide getOfferSide() {
        return offerSide;
    }

    public void setOfferSide(OfferSide offerSide) {
        this.offerSide = offerSide;
    }

    public boolean getOfferViewed() {
        return offerViewed;
    }

    public void setOfferViewed(boolean offerViewed) {
        this.offerViewed = offerViewed;
    }

    public LocalStatus getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(LocalStatus localStatus) {
        this.localStatus = localStatus;
    }

    public int getNumberOfNewStickers() {
        return numberOfNewStickers;
    }

    public void setNumberOfNewStickers(int numberOfNewStickers) {
        this.numberOfNewStickers = numberOfNewStickers;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Offer)) {
            return false;
        }

        Offer offer = (Offer)o;
        // Only offerId is compared. For example, two offers with offerId "A", one PENDING and one
        // ACCEPTED, are equal.
        return this.getOfferId().equals(offer.getOfferId());
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal offers land in the same
        // bucket. A null offerId hashes to 0.
        return getOfferId() == null ? 0 : getOfferId().hashCode();
    }
}
