/*
 * Represents a friend request between a sender and a receiver, together with its local status, the
 * local action on it and which side of the request this user is on. As an IMateWrapper it shows
 * the other party: the receiver for requests this user sent, and the sender otherwise. Sorting
 * uses the two contacts' usernames without regard to case, while equality and hashing use the two
 * contacts' emails, also without regard to case.
 */
package uk.co.zenvovik.premierleague.model;

public class FriendRequest implements Comparable<FriendRequest>, IMateWrapper {
    private int id = -1;
    private String requestId = "";
    /**
     * Both contacts start as new Contact objects rather than null, which getEmail and getImagePath
     * rely on because they do not check for null.
     */
    private Contact sender = new Contact();
    private Contact receiver = new Contact();
    private LocalStatus localStatus = LocalStatus.UNKNOWN;
    private FriendRequestSide requestSide;
    private LocalFriendRequestAction localRequestAction = LocalFriendRequestAction.UNKNOWN;

    @Override
    public FriendRequestSide getRequestSide() {
        return requestSide;
    }

    public void setRequestSide(FriendRequestSide requestSide) {
        this.requestSide = requestSide;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Contact getSender() {
        return sender;
    }

    public void setSender(Contact sender) {
        this.sender = sender;
    }

    public Contact getReceiver() {
        return receiver;
    }

    public void setReceiver(Contact receiver) {
        this.receiver = receiver;
    }

    public LocalStatus getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(LocalStatus localStatus) {
        this.localStatus = localStatus;
    }

    public LocalFriendRequestAction getLocalRequestAction() {
        return localRequestAction;
    }

    public void setLocalRequestAction(LocalFriendRequestAction localRequestAction) {
        this.localRequestAction = localRequestAction;
    }

    @Override
    public int compareTo(FriendRequest other) {
        if (other == null) {
            return 1;
        }

        String thisSenderName = getSender().getUsername().toUpperCase();
        String thisRecieverName = getReceiver().getUsername().toUpperCase();
        String otherSenderName = other.getSender().getUsername().toUpperCase();
        String otherReceiverName = other.getReceiver().getUsername().toUpperCase();

        int compareResult = thisSenderName.compareTo(otherSenderName);
        if(compareResult == 0 ) {
            compareResult = thisRecieverName.compareTo(otherReceiverName);
        }

        return compareResult;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof FriendRequest) || other == null)
            return false;

        FriendRequest request = (FriendRequest) other;

        String thisSenderEmail = getSender().getEmail().toUpperCase();
        String thisRecieverEmail = getReceiver().getEmail().toUpperCase();
        String otherSenderEmail = request.getSender().getEmail().toUpperCase();
        String otherReceiverEmail = request.getReceiver().getEmail().toUpperCase();

        // check email names:
        if (!thisSenderEmail.equals(otherSenderEmail)
                || !thisRecieverEmail.equals(otherReceiverEmail)) {
            return false;
        }

        return true;
    }

    @Override
    public String getName() {
        return requestSide == FriendRequestSide.MY_REQUEST ? (receiver != null ? receiver.getName() : "")
                : (sender != null ? sender.getName() : "");
    }

    @Override
    public String getEmail() {
        return requestSide == FriendRequestSide.MY_REQUEST ? receiver.getEmail()
                : sender.getEmail();
    }

    @Override
    public String getImagePath() {
        return requestSide == FriendRequestSide.MY_REQUEST ? receiver.getImagePath()
                : sender.getImagePath();
    }

    @Override
    public int hashCode() {
        // Sums the hashes of both contacts' upper-cased emails, as compared in equals; a null
        // among them throws.
        return sender.getEmail().toUpperCase().hashCode()
                + receiver.getEmail().toUpperCase().hashCode();
    }

    @Override
    public MateWrapperType getMateType() {
        return MateWrapperType.FRIEND_REQUEST;
    }

    @Override
    public boolean isRemoteContact() {
        return false;
    }
}
