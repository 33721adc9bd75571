/*
 * Holds one invitation entry, flagged as an FB contact or not, with the FB id as its identity.
 * equals, hashCode and compareTo all read only mFbId, so entries with the same id collapse in sets
 * and sort together. Callers set the header and last flags.
 */
package uk.co.zenvovik.premierleague.model;

public class Invitation implements Comparable<Invitation> {
    private int mInvitationId;
    private String mFbId;
    private String mUsername;
    private String mImagePath;
    private String mEmail;
    private boolean mIsHeader;
    private boolean mLastElement;
    private boolean mIsFBContact;
    private String mImageUrl;

    public Invitation() {
        // default constructor
    }

    /**
     * Sets the name, FB id, contact flag and image URL. The invitation id, image path and email
     * stay at 0 or null, and the header and last flags stay false.
     */
    public Invitation(String username, String fbId, boolean isFBContact, String imageUrl) {
        mFbId = fbId;
        mUsername = username;
        mIsFBContact = isFBContact;
        mImageUrl = imageUrl;
    }

    public int getInvitationId() {
        return mInvitationId;
    }

    public void setInvitationId(int invitationId) {
        mInvitationId = invitationId;
    }

    public String getFbId() {
        return mFbId;
    }

    public void setFbId(String fbId) {
        mFbId = fbId;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public boolean isFBContact() {
        return mIsFBContact;
    }

    public void setIsFBContact(boolean isFBContact) {
        mIsFBContact = isFBContact;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setIsHeader(boolean bIsHeader) {
        mIsHeader = bIsHeader;
    }

    public boolean isHeader() {
        return(mIsHeader);
    }
    public void setLast(boolean bIsLast) {
        mLastElement = bIsLast;
    }

    public boolean isLast() {
        return(mLastElement);
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj instanceof Invitation) {
            Invitation i;
            if (obj == null) {
                return false;
            } else {
                i = (Invitation) obj;
                return (this.getFbId().equals(i.getFbId()));
            }
        } else return false;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; otherwise the hash is the id string's own hash, consistent with
        // equals comparing ids.
        return (mFbId == null) ? 0 : mFbId.hashCode();
    }

    @Override
    public int compareTo(Invitation i) {
        // Sorts ascending by the id's String order, character by character: "100" sorts before
        // "99" since '1' is below '9'.
        return(this.getFbId().compareTo(i.getFbId()));
    }
}
