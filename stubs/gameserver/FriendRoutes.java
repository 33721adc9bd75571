// Stand-in game server (see GameServer): the routes of the friends, offers and NFC jobs - user
// search, friend requests (send, accept, reject or cancel), removing a friend, a friend's
// duplicates, offers (send, accept or counter, reject or cancel), the two halves of an NFC
// exchange, the Facebook friends who play plus suggestions, invitations, and the rankings.
//
// Friendships, requests and offers live in each Account's lists in their wire shape: a friendship
// is an entry of Account.friends whose "id" is the friend's e-mail (on both accounts), and a
// request or offer is one JSON object held in the lists of both accounts, so a change shows on
// both sides. A sticker to spare is one held at least twice (the giver keeps one); a player
// needs the stickers he holds none of; points are the stickers placed.
//
// The welcome: each new account gets a friend request from the Demo Crew, a player who holds
// every sticker to spare and, once accepted, offers the new friend some of them for nothing.
package gameserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import gameserver.GameServer.Failure;
import gameserver.GameServer.Handler;
import gameserver.GameServer.Request;
import gameserver.GameServer.Response;

final class FriendRoutes {

    /** Stickers on each side of an offer, as the offer screens allow. */
    static final int MAX_OFFER_STICKERS = 5;
    /** A friend who took part in an offer or exchange within this time counts as highly active. */
    private static final long ACTIVE_TRADER_MS = 7L * 24 * 60 * 60 * 1000;
    private static final int WORLD_RANKING_SIZE = 100;
    /** The Demo Crew's e-mail (FriendsListAdapter starts the intro's friend step on its request). */
    private static final String CREW = "crew@mail.example";
    /** Copies of each sticker the Demo Crew holds, its offers, and the stickers each gives. */
    private static final int CREW_COPIES = 1000;
    private static final int WELCOME_OFFERS = 3;
    private static final int WELCOME_STICKERS = 3;

    private final GameServer s;
    /** Ids of new friend requests and offers. */
    private long mLastId;
    /** When each player (by e-mail) last made or answered an offer or exchanged stickers. */
    private final Map<String, Long> mLastTrade = new HashMap<>();
    /** NFC exchange halves waiting for the other phone's: by exchange id, then "first"/"second". */
    private final Map<String, Map<String, JSONObject>> mExchanges = new HashMap<>();

    private FriendRoutes(GameServer server) {
        s = server;
    }

    static void register(GameServer s) {
        new FriendRoutes(s).routes();
    }

    private void routes() {
        // RegisterRequest and a first Facebook sign-in (AccountRoutes make the account): the welcome
        // request from the Demo Crew.
        for (String path : new String[] {"/stickers/api/users/register", "/app/user/fb-auth"}) {
            final Handler[] make = new Handler[1];
            make[0] = s.route("POST", path, r -> {
                int before = s.accounts.size();
                Response response = make[0].handle(r);
                if (s.accounts.size() > before) {
                    sendFriendRequest(crew(), new ArrayList<>(s.accounts.values()).get(before));
                }
                return response;
            });
        }

        // SearchFriendsRequest: other players (not yet friends) whose name or e-mail holds the query.
        s.route("GET", "/stickers/user/search-users", r -> {
            Account me = s.user(r);
            String query = r.param("query").trim().toLowerCase();
            JSONArray found = new JSONArray();
            for (Account other : s.accounts.values()) {
                if (other != me && !areFriends(me, other) && (other.username.toLowerCase().contains(query)
                        || other.email.toLowerCase().contains(query))) {
                    found.put(contact(other));
                }
            }
            return Response.json(found);
        });

        // SendFriendRequest: answers {"receiver": e-mail}.
        s.route("PUT", "/stickers/user/friends/send-request", r -> {
            Account me = s.user(r);
            Account other = account(r.param("email"));
            sendFriendRequest(me, other);
            return Response.json(GameServer.object("receiver", other.email));
        });

        // AcceptFriendRequest: the request e-mail sent me becomes a friendship on both sides.
        s.route("POST", "/api/user/friends/accept-request", r -> {
            Account me = s.user(r);
            Account sender = account(r.param("email"));
            JSONObject request = friendRequest(sender, me);
            if (request == null) {
                throw new Failure(404, "1012|No friend request from " + sender.email);
            }
            dropFriendRequest(request, sender, me);
            sender.friends.put(GameServer.object("id", me.email));
            me.friends.put(GameServer.object("id", sender.email));
            sender.changed("friends");
            me.changed("friends");
            if (sender.email.equals(CREW)) {
                List<Long> spare = spare(sender);
                for (int i = 0; i < WELCOME_OFFERS; i++) {
                    offer(sender, me, spare.subList(i * WELCOME_STICKERS, (i + 1) * WELCOME_STICKERS), new ArrayList<Long>());
                }
            }
            return Response.json(new JSONObject());
        });

        // RejectFriendRequest and CancelFriendRequest: drops the request between me and e-mail,
        // whichever of us sent it.
        s.route("POST", "/stickers/user/friends/reject-request", r -> {
            Account me = s.user(r);
            Account other = account(r.param("email"));
            JSONObject request = friendRequest(other, me);
            if (request == null) {
                request = friendRequest(me, other);
            }
            if (request == null) {
                throw new Failure(404, "1012|No friend request between you and " + other.email);
            }
            dropFriendRequest(request, me, other);
            return Response.json(new JSONObject());
        });

        // DeleteFriendRequest: ends the friendship on both sides.
        s.route("GET", "/app/api/users/removeFriend", r -> {
            Account me = s.user(r);
            Account friend = account(r.param("friend"));
            if (!areFriends(me, friend)) {
                throw new Failure(404, "1013|" + friend.email + " is not your friend");
            }
            remove(me.friends, "id", friend.email);
            remove(friend.friends, "id", me.email);
            me.changed("friends");
            friend.changed("friends");
            return Response.json(new JSONObject());
        });

        // FriendsRequest2 (AccountRoutes serves the list): each friend's entry is brought up to
        // date first - name, picture, points, needs both ways, activity and whether logged in.
        final Handler[] friendList = new Handler[1];
        friendList[0] = s.route("GET", "/app/api/users/v2/getFriends", r -> {
            Account me = s.user(r);
            for (int i = 0; i < me.friends.length(); i++) {
                Account friend = s.accounts.get(me.friends.getJSONObject(i).getString("id"));
                me.friends.put(i, GameServer.object("id", friend.email, "name", friend.username,
                        "image", friend.image, "point", points(friend),
                        "iNeed", common(spare(friend), missing(me)).size(),
                        "friendNeed", common(spare(me), missing(friend)).size(),
                        "activity", recentTrader(friend) ? "High" : "None", "active", friend.token != null));
            }
            return friendList[0].handle(r);
        });

        // FriendStickersWithNeedRequest: the friend's stickers to spare ("dupl") and the stickers
        // he needs ("need"), as sticker ids.
        s.route("GET", "/app/api/users/v2/getFriendsDuplicates", r -> {
            Account me = s.user(r);
            Account friend = account(r.param("email"));
            if (!areFriends(me, friend)) {
                throw new Failure(403, "1013|" + friend.email + " is not your friend");
            }
            return Response.json(GameServer.object("dupl", new JSONArray(spare(friend)),
                    "need", new JSONArray(missing(friend))));
        });

        // SendOfferRequest: my stickers (senderStickers) for a friend's (receiverStickers).
        s.route("PUT", "/app/user/offers", r -> {
            Account me = s.user(r);
            Account friend = account(r.param("email"));
            if (!areFriends(me, friend)) {
                throw new Failure(403, "1013|" + friend.email + " is not your friend");
            }
            List<Long> mine = offerSide(r.param("senderStickers"));
            List<Long> his = offerSide(r.param("receiverStickers"));
            checkSpare(me, mine);
            checkSpare(friend, his);
            return Response.json(GameServer.object("id", offer(me, friend, mine, his).getString("id")));
        });

        // AcceptOfferRequest: the receiver accepts an open offer - the stickers change hands - or,
        // with both sticker lists, counters it: he becomes the sender of those stickers
        // (senderStickers are his own) against the others (receiverStickers), and the offer is
        // ALTERED until the other side answers.
        s.route("POST", "/api/user/offers", r -> {
            Account me = s.user(r);
            JSONObject offer = openOffer(me, r.param("offer-id"));
            Account sender = s.accounts.get(offer.getString("sender"));
            if (!offer.getString("receiver").equals(me.email)) {
                throw new Failure(403, "1016|Only " + offer.getString("receiver") + " can accept this offer");
            }
            if (r.query.containsKey("senderStickers")) {
                List<Long> mine = offerSide(r.param("senderStickers"));
                List<Long> his = offerSide(r.param("receiverStickers"));
                checkSpare(me, mine);
                checkSpare(sender, his);
                offer.put("sender", me.email).put("receiver", sender.email).put("status", "ALTERED")
                        .put("timeStamp", String.valueOf(System.currentTimeMillis()))
                        .put("senderStickers", stickerList(mine)).put("receiverStickers", stickerList(his));
                traded(me, sender, "offers");
            } else {
                List<Long> given = ids(offer.getJSONArray("senderStickers"));
                List<Long> taken = ids(offer.getJSONArray("receiverStickers"));
                checkSpare(sender, given);
                checkSpare(me, taken);
                move(sender, me, given);
                move(me, sender, taken);
                offer.put("status", "ACCEPTED");
                traded(me, sender, "offers");
                traded(me, sender, "stickers");
            }
            return Response.json(new JSONObject());
        });

        // RejectOfferRequest and CancelOfferRequest: the receiver rejects an open offer, the
        // sender cancels it.
        s.route("DELETE", "/stickers/user/offers", r -> {
            Account me = s.user(r);
            JSONObject offer = openOffer(me, r.param("offer-id"));
            offer.put("status", offer.getString("sender").equals(me.email) ? "CANCELED" : "REJECTED");
            traded(s.accounts.get(offer.getString("sender")), s.accounts.get(offer.getString("receiver")), "offers");
            return Response.json(new JSONObject());
        });

        // SendNfcOfferRequest: each phone sends its half of an exchange (the phone that started it
        // submits first); once both halves are in and agree, the stickers change hands. Halves
        // that disagree end the exchange (404, after which the phones drop it).
        s.route("POST", "/stickers/games/nfcRazmena/submitFirst", r -> exchangeHalf(r, "first"));
        s.route("POST", "/stickers/games/nfcRazmena/submitSecond", r -> exchangeHalf(r, "second"));

        // GetInvitationsRequest: of my Facebook friends' ids, those who play ("list"), and
        // players my friends are friends with ("suggest"); neither holds me, my friends or
        // players a request is pending with.
        s.route("POST", "/app/fbInteration/getKnownFBId", r -> {
            JSONObject body = r.json();
            Account me = s.user(body.optString("token"));
            JSONArray known = new JSONArray();
            Set<Account> listed = new LinkedHashSet<>();
            JSONArray fbIds = body.optJSONArray("list") != null ? body.optJSONArray("list") : new JSONArray();
            for (int i = 0; i < fbIds.length(); i++) {
                Account player = s.accounts.get("facebook:" + fbIds.getString(i));
                if (player != null && invitable(me, player) && listed.add(player)) {
                    known.put(GameServer.object("id", fbIds.getString(i), "url", player.image, "email", player.email));
                }
            }
            JSONArray suggested = new JSONArray();
            for (int i = 0; i < me.friends.length(); i++) {
                Account friend = s.accounts.get(me.friends.getJSONObject(i).getString("id"));
                for (int j = 0; j < friend.friends.length(); j++) {
                    Account player = s.accounts.get(friend.friends.getJSONObject(j).getString("id"));
                    if (invitable(me, player) && listed.add(player)) {
                        suggested.put(GameServer.object("id", String.valueOf(player.id), "url", player.image,
                                "email", player.email, "name", player.username));
                    }
                }
            }
            return Response.json(GameServer.object("list", known, "suggest", suggested));
        });

        // SendInvitationsRequest: a friend request to each listed e-mail that can still get one.
        s.route("POST", "/stickers/fbInteration/makeFriendRequests", r -> {
            JSONObject body = r.json();
            Account me = s.user(body.optString("token"));
            JSONArray emails = body.optJSONArray("list") != null ? body.optJSONArray("list") : new JSONArray();
            for (int i = 0; i < emails.length(); i++) {
                Account player = s.accounts.get(emails.optString(i));
                if (player != null && invitable(me, player)) {
                    sendFriendRequest(me, player);
                }
            }
            return Response.json(new JSONObject());
        });

        // GetPlayerRankingRequest: me with my friends, my country's players and the world's best,
        // each by points; a player's country is his e-mail's domain ending.
        s.route("GET", "/app/ranking/getRanking", r -> {
            Account me = s.user(r);
            List<Account> friends = new ArrayList<>();
            friends.add(me);
            for (int i = 0; i < me.friends.length(); i++) {
                friends.add(s.accounts.get(me.friends.getJSONObject(i).getString("id")));
            }
            List<Account> country = new ArrayList<>();
            for (Account player : s.accounts.values()) {
                if (country(player).equals(country(me))) {
                    country.add(player);
                }
            }
            List<Account> world = new ArrayList<>(s.accounts.values());
            world.sort((a, b) -> points(b) - points(a));
            JSONObject user = rank(me).put("friends", ranks(friends));
            return Response.json(GameServer.object("user", user,
                    "country", GameServer.object("friends", ranks(country)),
                    "world", GameServer.object("friends", ranks(world.subList(0, Math.min(WORLD_RANKING_SIZE, world.size()))))));
        });
    }

    // ---- friends and requests ----

    private Account account(String email) {
        Account account = s.accounts.get(email);
        if (account == null) {
            throw new Failure(404, "1011|No player " + email);
        }
        return account;
    }

    private static boolean areFriends(Account a, Account b) {
        return indexOf(a.friends, "id", b.email) >= 0;
    }

    /** The pending request from sender to receiver, or null. */
    private static JSONObject friendRequest(Account sender, Account receiver) throws JSONException {
        for (int i = 0; i < receiver.friendRequests.length(); i++) {
            JSONObject request = receiver.friendRequests.getJSONObject(i);
            if (request.getJSONObject("sender").getString("email").equals(sender.email)
                    && request.getJSONObject("receiver").getString("email").equals(receiver.email)) {
                return request;
            }
        }
        return null;
    }

    /** The Demo Crew, made on first use. */
    private Account crew() {
        Account crew = s.accounts.get(CREW);
        if (crew == null) {
            crew = new Account(s.accounts.size() + 1, CREW, "Demo Crew", null, s.catalogue.optJSONObject("newAccount"), s.randomHex(6));
            for (long id : catalogueIds()) {
                crew.stickers.put(id, new Account.Owned());
                crew.stickers.get(id).count = CREW_COPIES;
            }
            s.accounts.put(CREW, crew);
        }
        return crew;
    }

    /** Neither me, nor a friend, nor someone a request is pending with. */
    private static boolean invitable(Account me, Account player) throws JSONException {
        return player != me && !areFriends(me, player) && friendRequest(me, player) == null && friendRequest(player, me) == null;
    }

    private void sendFriendRequest(Account me, Account other) throws JSONException {
        if (other == me) {
            throw new Failure(422, "1014|You cannot be your own friend");
        }
        if (areFriends(me, other)) {
            throw new Failure(409, "1014|" + other.email + " is already your friend");
        }
        if (friendRequest(me, other) != null || friendRequest(other, me) != null) {
            throw new Failure(409, "1014|A friend request between you and " + other.email + " is pending");
        }
        JSONObject request = GameServer.object("requestID", String.valueOf(++mLastId), "sender", contact(me),
                "receiver", contact(other));
        me.friendRequests.put(request);
        other.friendRequests.put(request);
        me.changed("friendRequests");
        other.changed("friendRequests");
    }

    private static void dropFriendRequest(JSONObject request, Account a, Account b) {
        for (Account account : new Account[] {a, b}) {
            for (int i = account.friendRequests.length() - 1; i >= 0; i--) {
                if (account.friendRequests.opt(i) == request) {
                    account.friendRequests.remove(i);
                }
            }
            account.changed("friendRequests");
        }
    }

    /** A player as search results and friend requests show him. */
    private static JSONObject contact(Account account) {
        return GameServer.object("username", account.username, "email", account.email, "image", account.image,
                "imageFull", account.image);
    }

    // ---- stickers ----

    /** Sticker ids held at least twice, in catalogue order. */
    private List<Long> spare(Account account) {
        List<Long> ids = new ArrayList<>();
        for (long id : catalogueIds()) {
            Account.Owned owned = account.stickers.get(id);
            if (owned != null && owned.count >= 2) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Sticker ids of the catalogue the player holds none of. */
    private List<Long> missing(Account account) {
        List<Long> ids = new ArrayList<>();
        for (long id : catalogueIds()) {
            Account.Owned owned = account.stickers.get(id);
            if (owned == null || owned.count == 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    private List<Long> catalogueIds() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < s.stickers().length(); i++) {
            ids.add(s.stickers().optJSONObject(i).optLong("id"));
        }
        return ids;
    }

    private static List<Long> common(List<Long> a, List<Long> b) {
        List<Long> both = new ArrayList<>(a);
        both.retainAll(b);
        return both;
    }

    private static int points(Account account) {
        int placed = 0;
        for (Account.Owned owned : account.stickers.values()) {
            placed += owned.placed ? 1 : 0;
        }
        return placed;
    }

    /** Refuses stickers the player does not hold twice. */
    private void checkSpare(Account account, List<Long> ids) {
        if (!spare(account).containsAll(ids)) {
            throw new Failure(409, "1015|" + account.username + " has not all of " + ids + " to spare");
        }
    }

    /** One copy of each sticker goes from one player to the other. */
    private static void move(Account from, Account to, List<Long> ids) {
        for (long id : ids) {
            from.stickers.get(id).count--;
            Account.Owned owned = to.stickers.get(id);
            if (owned == null) {
                owned = new Account.Owned();
                to.stickers.put(id, owned);
            }
            owned.count++;
        }
    }

    // ---- offers ----

    /** One side of an offer from its [{"sid":..,"count":..}] parameter: 1 to 5 known, distinct stickers. */
    private List<Long> offerSide(String json) {
        List<Long> ids;
        try {
            ids = ids(new JSONArray(json));
        } catch (JSONException e) {
            throw new Failure(400, "1015|Sticker list is not a JSON array");
        }
        if (ids.isEmpty() || ids.size() > MAX_OFFER_STICKERS || new LinkedHashSet<>(ids).size() != ids.size()) {
            throw new Failure(400, "1015|An offer takes 1 to " + MAX_OFFER_STICKERS + " different stickers a side");
        }
        for (long id : ids) {
            s.sticker(id);
        }
        return ids;
    }

    private static List<Long> ids(JSONArray stickers) throws JSONException {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < stickers.length(); i++) {
            ids.add(stickers.getJSONObject(i).getLong("sid"));
        }
        return ids;
    }

    private static JSONArray stickerList(List<Long> ids) {
        JSONArray list = new JSONArray();
        for (long id : ids) {
            list.put(GameServer.object("sid", id, "count", 1));
        }
        return list;
    }

    /** A new offer, pending on both sides: my stickers for the friend's. */
    private JSONObject offer(Account me, Account friend, List<Long> mine, List<Long> his) {
        JSONObject offer = GameServer.object("id", String.valueOf(++mLastId), "sender", me.email,
                "receiver", friend.email, "status", "PENDING", "timeStamp", String.valueOf(System.currentTimeMillis()),
                "senderStickers", stickerList(mine), "receiverStickers", stickerList(his));
        me.offers.put(offer);
        friend.offers.put(offer);
        traded(me, friend, "offers");
        return offer;
    }

    /** My offer with this id that still awaits an answer (PENDING or ALTERED). */
    private static JSONObject openOffer(Account me, String id) throws JSONException {
        int at = indexOf(me.offers, "id", id);
        if (at < 0) {
            throw new Failure(404, "1016|No offer " + id);
        }
        JSONObject offer = me.offers.getJSONObject(at);
        if (!offer.getString("status").equals("PENDING") && !offer.getString("status").equals("ALTERED")) {
            throw new Failure(409, "1016|Offer " + id + " is " + offer.getString("status"));
        }
        return offer;
    }

    private void traded(Account a, Account b, String list) {
        mLastTrade.put(a.email, System.currentTimeMillis());
        mLastTrade.put(b.email, System.currentTimeMillis());
        a.changed(list);
        b.changed(list);
    }

    private boolean recentTrader(Account account) {
        Long last = mLastTrade.get(account.email);
        return last != null && System.currentTimeMillis() - last < ACTIVE_TRADER_MS;
    }

    // ---- NFC exchange ----

    private Response exchangeHalf(Request r, String side) throws JSONException {
        JSONObject body = r.json();
        Account me = s.user(body.optString("token"));
        account(body.optString("against"));
        String id = body.optString("razmenaId");
        Map<String, JSONObject> halves = mExchanges.get(id);
        if (halves == null) {
            halves = new HashMap<>();
            mExchanges.put(id, halves);
        }
        halves.put(side, body.put("player", me.email));
        if (halves.size() < 2) {
            return Response.json(new JSONObject());
        }
        mExchanges.remove(id);
        JSONObject first = halves.get("first");
        JSONObject second = halves.get("second");
        Account initiator = s.accounts.get(first.getString("player"));
        Account other = s.accounts.get(second.getString("player"));
        List<Long> given = ids(first.getJSONArray("myOffer"));
        List<Long> taken = ids(second.getJSONArray("myOffer"));
        if (!first.getString("against").equals(other.email) || !second.getString("against").equals(initiator.email)
                || !sameStickers(given, ids(second.getJSONArray("hisOffer")))
                || !sameStickers(taken, ids(first.getJSONArray("hisOffer")))
                || !spare(initiator).containsAll(given) || !spare(other).containsAll(taken)) {
            throw new Failure(404, "1017|Exchange " + id + " cannot be made: its halves do not match or a sticker is gone");
        }
        move(initiator, other, given);
        move(other, initiator, taken);
        traded(initiator, other, "stickers");
        return Response.json(new JSONObject());
    }

    private static boolean sameStickers(List<Long> a, List<Long> b) {
        return new LinkedHashSet<>(a).equals(new LinkedHashSet<>(b));
    }

    // ---- rankings ----

    private static String country(Account account) {
        int dot = account.email.lastIndexOf('.');
        return account.email.contains("@") && dot > account.email.indexOf('@')
                ? account.email.substring(dot + 1).toUpperCase() : "";
    }

    private static JSONObject rank(Account account) {
        return GameServer.object("userId", String.valueOf(account.id), "username", account.username,
                "country", country(account), "cUrl", account.image, "point", points(account));
    }

    private static JSONArray ranks(List<Account> accounts) {
        JSONArray list = new JSONArray();
        for (Account account : accounts) {
            list.put(rank(account));
        }
        return list;
    }

    // ---- JSON lists ----

    private static int indexOf(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.optJSONObject(i).optString(key))) {
                return i;
            }
        }
        return -1;
    }

    private static void remove(JSONArray list, String key, String value) {
        int at = indexOf(list, key, value);
        if (at >= 0) {
            list.remove(at);
        }
    }
}
