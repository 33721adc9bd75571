/*
 * Process-wide holder for the state of one sticker exchange: the chosen friend, an offer id, the
 * stickers sent and received, a canceled offer id and a flag for the remote side having accepted.
 * setOfferId goes through resolveOfferId, so once an id is held, a new one replaces it only if its
 * numeric prefix is smaller. getInitiatorMail reads the text after the held id's first underscore.
 * isOfferComplete reports true once the friend, the offer id and both sticker lists are filled,
 * and reset and resetLocalData clear the state between exchanges.
 */
package uk.co.zenvovik.premierleague.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.Sticker;

public class NfcOfferManager {
    private static NfcOfferManager instance;

    private Contact mFriend;
    private String mOfferId;
    private List<Sticker> mSentStickers;
    private List<Sticker> mReceivedStickers;
    private Context mContext;
    private String mCanceledOfferId;
    private boolean mIsRemoteOfferAccepted;


    private NfcOfferManager(Context context) {
        mSentStickers = new ArrayList<>();
        mReceivedStickers = new ArrayList<>();
        mCanceledOfferId = "";
        mContext = context;
    }

    /**
     * Creates the single instance lazily under the class lock. The context passed on the first
     * call is the one stored, and the context argument of every later call is ignored.
     */
    public static synchronized NfcOfferManager getInstance(Context context) {
        if (instance == null) {
            instance = new NfcOfferManager(context);
        }
        return instance;
    }

    public Contact getFriend() {
        return mFriend;
    }

    public void setFriend(Contact friend) {
        mFriend = friend;
    }

    public String getOfferId() {
        return mOfferId;
    }

    public void setOfferId(String offerId) {
        this.resolveOfferId(offerId);
    }

    public String getCanceledOfferId() {
        return mCanceledOfferId;
    }

    public void setCanceledOfferId(String canceledOfferId) {
        mCanceledOfferId = canceledOfferId;
    }

    // Keeps the offer id with the lower numeric prefix (before "_")
    private void resolveOfferId(String localOfferId) {
        // Example: held "1700_abc", incoming "1650_xyz" gives 1650 < 1700, so the incoming id is
        // kept; the reverse order keeps the held one. An id with no "_" or with "_" at index 0 is
        // ignored. A non-numeric prefix or a null argument throws, the exception is swallowed and
        // mOfferId stays unchanged.
        try {
            int localOfferTagPosition = localOfferId.indexOf("_");
            if (localOfferTagPosition > 0) {
                if (mOfferId == null || mOfferId.isEmpty()) {
                    mOfferId = localOfferId;
                } else {
                    int remoteOfferTagPosition = mOfferId.indexOf("_");
                    // If the held id has no usable prefix, the incoming id is dropped rather than
                    // replacing it.
                    if (remoteOfferTagPosition > 0) {
                        long remoteOfferIdInt = Long.parseLong(mOfferId.substring(0, remoteOfferTagPosition));
                        long localOfferIdInt = Long.parseLong(localOfferId.substring(0, localOfferTagPosition));
                        if (localOfferIdInt < remoteOfferIdInt) {
                            mOfferId = localOfferId;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns everything after the first "_" of the held id, so "1650_xyz" gives "xyz". With no
     * "_", indexOf returns -1 and the whole id comes back; a null or empty id gives "".
     */
    public String getInitiatorMail() {
        String initiatorMail = "";
        if (mOfferId != null && !mOfferId.isEmpty()) {
            int offerTagPosition = mOfferId.indexOf("_");
            initiatorMail = mOfferId.substring(offerTagPosition + 1);
        }
        return initiatorMail;
    }

    public List<Sticker> getSentStickers() {
        return mSentStickers;
    }

    /**
     * Appends to the current list instead of replacing it, so calling twice with the same list
     * stores each sticker twice until reset or resetLocalData assigns a new list.
     */
    public void setSentStickers(List<Sticker> sentStickers) {
        mSentStickers.addAll(sentStickers);
    }

    public List<Sticker> getReceivedStickers() {
        return mReceivedStickers;
    }

    public void setReceivedStickers(List<Sticker> receivedStickers) {
        mReceivedStickers.addAll(receivedStickers);
    }

    public boolean isRemoteOfferAccepted() {
        return mIsRemoteOfferAccepted;
    }

    public void setRemoteOfferAccepted(boolean remoteOfferAccepted) {
        mIsRemoteOfferAccepted = remoteOfferAccepted;
    }

    public boolean isOfferComplete() {
        if (mFriend != null
                && mOfferId != null && !mOfferId.isEmpty()
                && !getSentStickers().isEmpty()
                && !getReceivedStickers().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Sets mOfferId to "" rather than null; resolveOfferId treats both the same, so the next
     * setOfferId is accepted outright. New lists are assigned, so a list returned earlier by a
     * getter keeps its old contents. mCanceledOfferId and the accepted flag keep their values.
     */
    public void reset() {
        mContext = null;
        mFriend = null;
        mOfferId = "";
        mSentStickers = new ArrayList<>();
        mReceivedStickers = new ArrayList<>();
    }

    /**
     * Clears only this side's data, the friend and the sent stickers, and keeps the offer id, the
     * received stickers and the flags.
     */
    public void resetLocalData() {
        mFriend = null;
        mSentStickers = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "[" + "Friend email: " + (mFriend == null ? "" : mFriend.getEmail()) +
                "; Offer ID: " + mOfferId +
                "; Sent stickers size: " + mSentStickers.size() +
                "; Received stickers size: " + mReceivedStickers.size()
                + "]";
    }
}
