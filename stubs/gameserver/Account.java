// Stand-in game server (see GameServer): the state of one player, made by registration (or a
// Facebook sign-in) and changed by the player's requests.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Account {

    /** A sticker the player owns: how many, and whether one is placed in its album. */
    public static class Owned {
        public int count;
        public boolean placed;
    }

    public final long id;
    public final String email;
    public String username;
    /** The password as the app sends it (its MD5 in hex); null for a Facebook account. */
    public String password;
    /** The live token, null while logged out. */
    public String token;
    public long creditsSilver;
    public long creditsGold;
    /** URL of the player's picture. */
    public String image;
    /** Minutes between two free bags, and when the next one is ready (epoch ms). */
    public long everyNMin;
    public long nextBagAt;
    /** The player's part of every share link. */
    public final String refCode;

    /**
     * Version of each list the app syncs (its keys are those of "versions" in the user JSON) and
     * the overall version; changed() moves both, so the app fetches that list again.
     */
    public final Map<String, Long> versions = new LinkedHashMap<>();
    public long version = 1;

    /** Stickers owned, by sticker id. */
    public final Map<Long, Owned> stickers = new LinkedHashMap<>();
    /** The friend, friend request, offer and notification lists, each in its request's wire shape. */
    public final JSONArray friends = new JSONArray();
    public final JSONArray friendRequests = new JSONArray();
    public final JSONArray offers = new JSONArray();
    public final JSONArray notifications = new JSONArray();
    /** Device tokens for push messages, by token type ("Pushy", "Firebase"). */
    public final Map<String, String> deviceTokens = new LinkedHashMap<>();

    public Account(long id, String email, String username, String password, JSONObject start, String refCode) {
        this.id = id;
        this.email = email;
        this.username = username;
        this.password = password;
        this.refCode = refCode;
        creditsSilver = start.optLong("creditsSilver");
        creditsGold = start.optLong("creditsGold");
        everyNMin = start.optLong("everyNMin");
        image = "http://stickers.example/img/user-" + id + ".jpg";
        nextBagAt = System.currentTimeMillis();
        for (String list : new String[] {"stickers", "offers", "friends", "friendRequests", "notifications", "mainVersion"}) {
            versions.put(list, 1L);
        }
    }

    public void changed(String list) {
        versions.put(list, versions.get(list) + 1);
        version++;
    }

    /** Whole minutes until the next free bag, 0 once it is ready. */
    public long timeLeft() {
        return Math.max(0, (nextBagAt - System.currentTimeMillis() + 59999) / 60000);
    }

    /** The user JSON that login, registration, user info and Facebook sign-in answer with. */
    public JSONObject toJson() {
        return GameServer.object("username", username, "email", email, "token", token,
                "creditsSilver", creditsSilver, "creditsGold", creditsGold, "image", image,
                "timeLeft", timeLeft(), "everyNMin", everyNMin,
                "nextBag", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(nextBagAt)),
                "version", version, "versions", new JSONObject(versions));
    }

    /** The stickers owned, as UserStickersRequest reads them. */
    public JSONArray stickersJson(GameServer server) {
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, Owned> entry : stickers.entrySet()) {
            JSONObject sticker = server.sticker(entry.getKey());
            list.put(GameServer.object("sid", entry.getKey(), "count", entry.getValue().count,
                    "placed", entry.getValue().placed, "left", sticker.optLong("left"), "top", sticker.optLong("top"),
                    "aid", sticker.optLong("album"), "type", sticker.optString("type")));
        }
        return list;
    }
}
