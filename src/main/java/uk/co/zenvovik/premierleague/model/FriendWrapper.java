/*
 * Holds one friends-list row that stands for either a contact, marked as a friend, or a friend
 * request, marked as not a friend. Each kind is built by its own constructor, which copies values
 * from a Contact or a FriendRequest. Identity rests on the username alone: equals, hashCode and
 * compareTo all read it, so two wrappers with the same name count as one in sets and sort
 * together. convertToFriendRequest rebuilds a FriendRequest from the request fields, so a wrapper
 * made from a request can be turned back into one.
 */
package uk.co.zenvovik.premierleague.model;

public class FriendWrapper implements Comparable<FriendWrapper> {
    /**
     * Row id copied by both constructors; convertToFriendRequest writes it back as the request's
     * id.
     */
    private int mDBId;
    /**
     * Only the Contact constructor sets this, so a wrapper built from a friend request keeps 0.
     */
    private long mTimeCreated;

    /**
     * The strings start empty rather than null, so a wrapper from the no-arg constructor can still
     * be compared and hashed by username.
     */
    private String mUsername = "";
    private boolean mIsFriend;
    private boolean mIsReceivedFriendRequest;
    private String mImagePath = "";
    private String mEmail = "";
    /**
     * No constructor sets the header and last-element flags; callers set them through their
     * setters.
     */
    private boolean mIsHeader;
    private boolean mLastElement = false;
    private int mINeed;
    private int mFriendNeed;
    private FriendActivityLevel mActivityLevel = FriendActivityLevel.NONE;
    private int mPoints;
    /**
     * The request-only fields default to UNKNOWN or empty, and the Contact constructor leaves them
     * that way. convertToFriendRequest copies them exactly as they stand.
     */
    private FriendRequestSide mFriendRequestSide = FriendRequestSide.UNKNOWN;
    private boolean mIsRemoteContact = false;
    private boolean mIsFriendOnline = false;
    private Contact mFriendRequestReceiver;
    private Contact mFriendRequestSender;
    private LocalStatus mFriendRequestLocalStatus = LocalStatus.UNKNOWN;
    private LocalFriendRequestAction mFriendRequestLocalRequestAction = LocalFriendRequestAction.UNKNOWN;
    private String mFriendRequestRequestId = "";

    /**
     * Leaves every field at its default, with an empty username and all enums at UNKNOWN or NONE.
     */
    public FriendWrapper() {

    }

    public FriendWrapper(String username) {
        mUsername = username;
    }

    /**
     * Marks the wrapper as a friend and copies profile, score, presence, id and creation time from
     * the contact. The request fields keep their defaults.
     */
    public FriendWrapper(Contact contact) {
        mUsername = contact.getUsername();
        mIsFriend = true;
        mImagePath = contact.getImagePath();
        mEmail = contact.getEmail();
        mINeed = contact.getINeed();
        mFriendNeed = contact.getFriendNeed();
        mActivityLevel = contact.getFriendActivityLevel();
        mPoints = contact.getPoints();
        mIsRemoteContact = contact.isRemoteContact();
        mIsFriendOnline = contact.isOnline();
        mDBId = contact.getId();
        mTimeCreated = contact.getTimeCreated();
    }

    /**
     * Marks the wrapper as not a friend and copies the request's name, profile, sides, status,
     * action and ids; the creation time is not set.
     */
    public FriendWrapper(FriendRequest friendRequest) {
        mUsername = friendRequest.getName();
        mIsFriend = false;
        mImagePath = friendRequest.getImagePath();
        mEmail = friendRequest.getEmail();
        // True only when the side is RECEIVED_REQUEST; any other side, UNKNOWN included, gives
        // false. Afterwards setFriendRequestSide does not update this flag, so the two can drift
        // apart if only one is set.
        mIsReceivedFriendRequest = friendRequest.getRequestSide() == FriendRequestSide.RECEIVED_REQUEST;
        mFriendRequestSide = friendRequest.getRequestSide();
        mFriendRequestReceiver = friendRequest.getReceiver();
        mFriendRequestSender = friendRequest.getSender();
        mFriendRequestLocalStatus = friendRequest.getLocalStatus();
        mFriendRequestLocalRequestAction = friendRequest.getLocalRequestAction();
        mFriendRequestRequestId = friendRequest.getRequestId();
        mDBId = friendRequest.getId();
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public boolean isFriend() {
        return mIsFriend;
    }

    public void setIsFriend(boolean isFriend) {
        mIsFriend = isFriend;
    }

    public boolean isReceivedFriendRequest() {
        return mIsReceivedFriendRequest;
    }

    public void setIsReceivedFriendRequest(boolean isReceivedFriendRequest) {
        mIsReceivedFriendRequest = isReceivedFriendRequest;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String path) {
        mImagePath = path;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public boolean isHeader() {
        return mIsHeader;
    }

    public void setIsHeader(boolean isHeader) {
        mIsHeader = isHeader;
    }

    public boolean isLastElement() {
        return mLastElement;
    }

    public void setLastElement(boolean last) {
        mLastElement = last;
    }

    public int getINeed() {
        return mINeed;
    }

    public void setINeed(int INeed) {
        mINeed = INeed;
    }

    public int getFriendNeed() {
        return mFriendNeed;
    }

    public void setFriendNeed(int friendNeed) {
        mFriendNeed = friendNeed;
    }

    public FriendActivityLevel getActivityLevel() {
        return mActivityLevel;
    }

    public void setActivityLevel(FriendActivityLevel activityLevel) {
        mActivityLevel = activityLevel;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    public FriendRequestSide getFriendRequestSide() {
        return mFriendRequestSide;
    }

    public void setFriendRequestSide(FriendRequestSide friendRequestSide) {
        mFriendRequestSide = friendRequestSide;
    }

    public boolean isRemoteContact() {
        return mIsRemoteContact;
    }

    public void setIsRemoteContact(boolean isRemoteContact) {
        mIsRemoteContact = isRemoteContact;
    }

    public boolean isFriendOnline() {
        return mIsFriendOnline;
    }

    public void setIsFriendOnline(boolean isFriendOnline) {
        mIsFriendOnline = isFriendOnline;
    }

    public int getDBId() {
        return mDBId;
    }

    public void setDBId(int dBId) {
        mDBId = dBId;
    }

    public Contact getFriendRequestReceiver() {
        return mFriendRequestReceiver;
    }

    public void setFriendRequestReceiver(Contact friendRequestReceiver) {
        mFriendRequestReceiver = friendRequestReceiver;
    }

    public Contact getFriendRequestSender() {
        return mFriendRequestSender;
    }

    public void setFriendRequestSender(Contact friendRequestSender) {
        mFriendRequestSender = friendRequestSender;
    }

    public LocalStatus getFriendRequestLocalStatus() {
        return mFriendRequestLocalStatus;
    }

    public void setFriendRequestLocalStatus(LocalStatus friendRequestLocalStatus) {
        mFriendRequestLocalStatus = friendRequestLocalStatus;
    }

    public LocalFriendRequestAction getFriendRequestLocalRequestAction() {
        return mFriendRequestLocalRequestAction;
    }

    public void setFriendRequestLocalRequestAction(LocalFriendRequestAction friendRequestLocalRequestAction) {
        mFriendRequestLocalRequestAction = friendRequestLocalRequestAction;
    }

    public String getFriendRequestRequestId() {
        return mFriendRequestRequestId;
    }

    public void setFriendRequestRequestId(String friendRequestRequestId) {
        mFriendRequestRequestId = friendRequestRequestId;
    }

    public long getTimeCreated() {
        return mTimeCreated;
    }

    public void setTimeCreated(long timeCreated) {
        mTimeCreated = timeCreated;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the username, so a contact-based wrapper and a request-based wrapper
        // with the same name are equal.
        if (obj == this)
            return true;
        if (obj instanceof FriendWrapper) {
            if (obj != null) {
                FriendWrapper friend;
                friend = (FriendWrapper) obj;
                return (this.getUsername().equals(friend.getUsername()));
            }
        }
        return false;
    }

    @Override
    public int compareTo(FriendWrapper another) {
        // Orders by the natural String order of usernames, which is case-sensitive: "Bob" sorts
        // before "alice" because 'B' (66) is below 'a' (97).
        return (this.getUsername().compareTo(another.getUsername()));
    }

    /**
     * Hash of the username only, matching equals.
     */
    @Override
    public int hashCode() {
        return (mUsername.hashCode());
    }

    /**
     * Builds a request carrying the db id and the request-specific fields; username, email and
     * image path are not set on it.
     */
    public FriendRequest convertToFriendRequest() {
        FriendRequest friendRequest = new FriendRequest();

        friendRequest.setId(getDBId());
        friendRequest.setReceiver(getFriendRequestReceiver());
        friendRequest.setLocalStatus(getFriendRequestLocalStatus());
        friendRequest.setLocalRequestAction(getFriendRequestLocalRequestAction());
        friendRequest.setRequestSide(getFriendRequestSide());
        friendRequest.setSender(getFriendRequestSender());
        friendRequest.setRequestId(getFriendRequestRequestId());

        return friendRequest;
    }
}
