/*
 * Holds one offer's data: two sticker lists, the friend and initiator emails, an offer id and the
 * side the offer is on. Every field starts at a non-null default (-1, empty strings, UNKNOWN,
 * empty lists). A fresh instance can therefore be printed with toString without any setter having
 * run. toString lists each side's sticker ids, comma separated, inside brackets.
 */
package uk.co.zenvovik.premierleague.model;

import java.util.ArrayList;
import java.util.List;

public class NfcOffer {

    /**
     * Stays -1 until setId is called.
     */
    private int mId = -1;
    private String mOfferId = "";
    private OfferSide mOfferSide = OfferSide.UNKNOWN;
    private List<Sticker> mUserStickers = new ArrayList<>();
    private List<Sticker> mFriendStickers = new ArrayList<>();
    private String mFriendEmail = "";
    private String mInitiatorEmail = "";

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getOfferId() {
        return mOfferId;
    }

    public void setOfferId(String offerId) {
        this.mOfferId = offerId;
    }

    public List<Sticker> getUserStickers() {
        return mUserStickers;
    }

    public void setUserStickers(List<Sticker> userStickers) {
        // Keeps the caller's list reference, so later changes to that list show up here. A null
        // argument makes toString throw when it loops over the list.
        this.mUserStickers = userStickers;
    }

    public List<Sticker> getFriendStickers() {
        return mFriendStickers;
    }

    public void setFriendStickers(List<Sticker> friendStickers) {
        this.mFriendStickers = friendStickers;
    }

    public String getFriendEmail() {
        return mFriendEmail;
    }

    public void setFriendEmail(String friendEmail) {
        this.mFriendEmail = friendEmail;
    }

    public OfferSide getOfferSide() {
        return mOfferSide;
    }

    public void setOfferSide(OfferSide offerSide) {
        this.mOfferSide = offerSide;
    }

    public void setInitiatorEmail(String initiatorEmail) {
        this.mInitiatorEmail = initiatorEmail;
    }

    public String getInitiatorEmail() {
        return mInitiatorEmail;
    }

    @Override
    public String toString() {
        // The counter suppresses the separator after the last id. For example, ids 4, 7 and 9 give
        // "4, 7, 9", and an empty list gives "".
        StringBuffer userStickers = new StringBuffer();
        int counter = 0;
        for(Sticker s: mUserStickers){
            userStickers.append(s.getStickerId());
            if(counter < mUserStickers.size() - 1){
                userStickers.append(", ");
            }
            counter++;
        }

        StringBuffer friendStickers = new StringBuffer();
        // Reset so the second list's last-element test starts from index 0 again.
        counter = 0;
        for(Sticker s: mFriendStickers){
            friendStickers.append(s.getStickerId());
            if(counter < mFriendStickers.size() - 1){
                friendStickers.append(", ");
            }
            counter++;
        }

        // For example: [Friend email: a; Offer ID: x; User stickers: [4, 7]; Friend stickers: [];
        // Offer side: UNKNOWN; Initiator email: b].
        return "[Friend email: " + mFriendEmail + "; Offer ID: " + mOfferId + "; User stickers: ["
                + userStickers.toString() + "]; Friend stickers: [" + friendStickers.toString() +
                "]; Offer side: " + mOfferSide + "; Initiator email: " + mInitiatorEmail + "]";
    }
}
