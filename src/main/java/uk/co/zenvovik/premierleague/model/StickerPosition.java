/*
 * Enumerates four playing positions plus an UNKNOWN value.
 */
package uk.co.zenvovik.premierleague.model;

public enum StickerPosition {
    UNKNOWN,
    GK,
    DEFENCE,
    MIDFIELDER,
    ATTACKER
}
