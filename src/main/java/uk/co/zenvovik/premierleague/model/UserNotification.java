/*
 * Pairs a numeric id and a type with a notification id string. Equality and hashing use only
 * notificationId.
 */
package uk.co.zenvovik.premierleague.model;

public class UserNotification
{
    private int id;
    private UserNotificationType type;
    private String notificationId;

    /**
     * Starts with id -1, type UNKNOWN and an empty notificationId.
     */
    public UserNotification() {
        id = -1;
        type = UserNotificationType.UNKNOWN;
        notificationId = "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UserNotificationType getType() {return type;}

    public void setType(UserNotificationType type) {this.type = type;}

    public String getNotificationId() { return notificationId;}

    public void setNotificationId(String offerId) { this.notificationId = offerId;}

    /**
     * Notifications with different id or type but the same notificationId are equal; null and
     * objects of other classes never are.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;

        if (!(obj instanceof UserNotification) || obj == null)
            return false;

        UserNotification sr = (UserNotification)obj;

        return (this.getNotificationId().equals(sr.getNotificationId()));
    }

    /**
     * A null notificationId hashes to 0, otherwise the String hash, so equal notifications share a
     * hash.
     */
    @Override
    public int hashCode() {
        return notificationId == null ? 0 : notificationId.hashCode();
    }
}
