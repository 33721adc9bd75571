/*
 * Offer status values with no attached code, so any conversion relies on the constant's name or
 * ordinal.
 */
package uk.co.zenvovik.premierleague.model;

public enum OfferStatusType {
    UNKNOWN,
    NEW,
    CANCELED,
    REJECTED,
    PENDING,
    ACCEPTED,
    ALTERED
}
