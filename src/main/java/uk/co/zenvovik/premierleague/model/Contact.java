package uk.co.zenvovik.premierleague.model;

/**
 * A friend, or a user found by search (a remote contact), as the server and the UserFriends table
 * describe them. String fields start as empty strings rather than null.
 */
public class Contact implements IMateWrapper, Comparable<Contact> {
    private int mId;
    private String mUsername = "";
    private String mEmail = "";
    private String mImage = "";
    private String mImagePath = "";
    private String mImageFull = "";
    private int mPoints;
    private int mINeed;
    private int mFriendNeed;
    private FriendActivityLevel mFriendActivityLevel = FriendActivityLevel.NONE;
    private boolean mIsOnline;
    private long mTimeCreated;
    private ContactRanking mRanking = ContactRanking.NONE;
    private boolean mIsRemoteContact = false;

    public Contact() {
    }

    @Override
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * A contact is shown by its username.
     */
    @Override
    public String getName() {
        return mUsername;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    @Override
    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public String getImageFull() {
        return mImageFull;
    }

    public void setImageFull(String imageFull) {
        mImageFull = imageFull;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    public int getINeed() {
        return mINeed;
    }

    public void setINeed(int iNeed) {
        mINeed = iNeed;
    }

    public int getFriendNeed() {
        return mFriendNeed;
    }

    public void setFriendNeed(int friendNeed) {
        mFriendNeed = friendNeed;
    }

    public FriendActivityLevel getFriendActivityLevel() {
        return mFriendActivityLevel;
    }

    public void setFriendActivityLevel(FriendActivityLevel friendActivityLevel) {
        mFriendActivityLevel = friendActivityLevel;
    }

    /**
     * true when the friend is online.
     */
    public void setStatus(boolean isOnline) {
        mIsOnline = isOnline;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    public long getTimeCreated() {
        return mTimeCreated;
    }

    public void setTimeCreated(long timeCreated) {
        mTimeCreated = timeCreated;
    }

    public void setRanking(ContactRanking ranking) {
        mRanking = ranking;
    }

    @Override
    public boolean isRemoteContact() {
        return mIsRemoteContact;
    }

    public void setRemoteContact(boolean isRemoteContact) {
        mIsRemoteContact = isRemoteContact;
    }

    @Override
    public MateWrapperType getMateType() {
        return MateWrapperType.CONTACT;
    }

    /**
     * A contact is not a friend request, so it has no side.
     */
    @Override
    public FriendRequestSide getRequestSide() {
        return FriendRequestSide.UNKNOWN;
    }

    /**
     * Orders by username ignoring case, like FriendRequest, so lists sorted by natural order read
     * alphabetically.
     */
    @Override
    public int compareTo(Contact other) {
        return getUsername().toUpperCase().compareTo(other.getUsername().toUpperCase());
    }

    /**
     * Equal when the emails match ignoring case; the email is what identifies a user, so a contact
     * from the server matches its stored row whatever the id.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Contact))
            return false;

        return getEmail().toUpperCase().equals(((Contact) other).getEmail().toUpperCase());
    }

    @Override
    public int hashCode() {
        return getEmail().toUpperCase().hashCode();
    }
}
