/*
 * Local status values of a friend request, defaulting to UNKNOWN in FriendWrapper.
 */
package uk.co.zenvovik.premierleague.model;

public enum LocalStatus {
    UNKNOWN,
    SERVER_UPDATED,
    LOCAL_UPDATED;
}
