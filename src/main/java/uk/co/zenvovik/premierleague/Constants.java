package uk.co.zenvovik.premierleague;

/**
 * App-wide constants: the "no sticker selected" id, the notification ids and the addresses of the
 * games' rules pages.
 */
public class Constants {

    /**
     * Sent as "selected_sticker_id" when no sticker is selected. -1 lies in the range that
     * Long.valueOf caches, so an autoboxed -1 read back from an Intent is this same instance and
     * the != comparisons in TabbedMakeOfferActivity hold.
     */
    public static final Long INVALID_STICKER_ID = -1L;

    /**
     * Notification ids, also used as PendingIntent request codes. They must stay distinct and
     * non-zero, because NotificationReceiver and TapGameRequestReceiver read a missing
     * REQUEST_CODE as 0.
     */
    public static final int GENERAL_NOTIFICATION_ID = 1;
    public static final int MATES_NOTIFICATION_ID = 2;
    public static final int OFFERS_NOTIFICATION_ID = 3;
    public static final int NEW_PACK_NOTIFICATION_ID = 4;
    public static final int TAP_NOTIFICATION_ID = 5;

    /**
     * Rules pages of the games, on the game server's web host (the one RegisterRequest uses).
     */
    private static final String RULES_BASE_URL = "http://backend.example:8080/stickers/rules/";
    public static final String ST_EXCHANGE_URL = RULES_BASE_URL + "exchange.html";
    public static final String TAP_URL = RULES_BASE_URL + "tap.html";
    public static final String LW_URL = RULES_BASE_URL + "lucky-wheel.html";
    public static final String WALL_URL = RULES_BASE_URL + "wall.html";
    public static final String BURN_URL = RULES_BASE_URL + "burn.html";
}
