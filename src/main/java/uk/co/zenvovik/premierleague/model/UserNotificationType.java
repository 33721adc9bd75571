/*
 * Kinds of user notification; UserNotification defaults to UNKNOWN.
 */
package uk.co.zenvovik.premierleague.model;

public enum UserNotificationType {
    UNKNOWN,
    OFFER_REJECTED
}
