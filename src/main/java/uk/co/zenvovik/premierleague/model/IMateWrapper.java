/*
 * Common read view of a contact-like entry: identity, image, type, request side.
 */
package uk.co.zenvovik.premierleague.model;

public interface IMateWrapper {
    String getEmail();
    int getId();
    String getImagePath();
    String getName();
    MateWrapperType getMateType();
    boolean isRemoteContact();
    FriendRequestSide getRequestSide();
}
