/*
 * Local actions on a friend request; FriendWrapper defaults to UNKNOWN.
 */
package uk.co.zenvovik.premierleague.model;

public enum LocalFriendRequestAction {
    UNKNOWN,
    ADD,
    ACCEPT,
    CANCEL,
    REJECT;
}
