/*
 * Enumerates sticker kinds; StickerInfo starts each instance at UNKNOWN.
 */
package uk.co.zenvovik.premierleague.model;

public enum StickerType {
    UNKNOWN,
    FIRST_TEAM,
    SUBSTITUTE,
    CREST,
    TOTEM,
    COUCH,
    STADIUM,
    FANS,
    TEAM
}
