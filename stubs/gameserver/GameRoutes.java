// Stand-in game server (see GameServer): the games and credits routes - the tap game between two
// players (invitation, accept/reject, stakes, hidden stars, guesses in turns, status, quit), the
// lucky wheel (its fields, a game, a spin), the burn game (coaches, burning duplicates), rewarded
// ads (a key, then the report that earns the reward) and the confirmation of an in-app purchase,
// the only thing that adds bought credits. Errors are {"status", "message": "code|text"} with codes
// 3001-3301. Push messages the real server would send (a tap game invitation) are kept in pushes(),
// from where a test delivers them as Pushy would.
package gameserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import gameserver.GameServer.Failure;
import gameserver.GameServer.Request;
import gameserver.GameServer.Response;

public final class GameRoutes {

    /** Seconds a tap game waits for the next step of either player before it expires. */
    static final int TAP_SECONDS = 120;
    /** Stickers a coach needs burned (the burn screen's blur has a step for 0 to 15). */
    static final int COACH_NEED = 15;
    /** What a rewarded ad earns: silver credits, or minutes off the free pack's clock. */
    static final long AD_CREDITS = 50;
    static final long AD_MINUTES = 30;
    /** Credits bought with each product id of the store (BillingConstants), gold or silver. */
    private static final Object[][] PRODUCTS = {
            {"10gold", 10, true}, {"100gold", 100, true}, {"200gold", 200, true}, {"500gold", 500, true},
            {"1000silver", 1000, false}, {"10000silver", 10000, false}};
    /** The coins the wheel takes as a stake (LWGameManager.getCoinNumber). */
    private static final int[] COINS = {1, 2, 5, 10, 20, 50};
    /** The wheel's fields: id, credits, new stickers, sticker multiplier, credit multiplier, probability, kind. */
    private static final Object[][] WHEEL_FIELDS = {
            {1, 0, 0, 0, 0, 40, "LOSE"},
            {2, 0, 0, 2, 2, 20, "DOUBLE"},
            {3, 0, 0, 3, 3, 5, "TRIPLE"},
            {4, 5, 0, 0, 0, 20, "CREDITS"},
            {5, 0, 1, 0, 0, 15, "STICKER"}};
    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";
    private static final String AD_CLIENT_KEY = "YOUR_AD_MOB_CLIENT_SECRET_KEY";

    private static final Map<GameServer, GameRoutes> STATES = Collections.synchronizedMap(new WeakHashMap<GameServer, GameRoutes>());

    private final GameServer s;
    private final Random mRandom = new Random();
    private final List<JSONObject> mPushes = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, TapGame> mTapGames = new HashMap<>();
    private final JSONArray mWheelFields = new JSONArray();
    private final Map<String, Wheel> mWheels = new HashMap<>();
    /** Stickers burned for each coach (by sid), by e-mail, and the coach's version. */
    private final Map<String, Map<Long, List<Long>>> mBurned = new HashMap<>();
    private final Map<String, Integer> mBurnVersions = new HashMap<>();
    /** The key of each ad handed out and not reported yet, by e-mail + " " + ad type. */
    private final Map<String, String> mAdKeys = new HashMap<>();
    private final Set<String> mConfirmedOrders = new HashSet<>();

    /** A tap game: player 0 invited player 1; index 0 of a pair is the top (A) sticker, 1 the bottom (B). */
    private static final class TapGame {
        final String id;
        final Account[] players;
        boolean accepted;
        /** Null while the game runs, else REJECTED, CANCELED, EXPIRED or FINISHED. */
        String end;
        final long[][] stakes = new long[2][];
        final List<List<String>> stars = new ArrayList<>(Collections.<List<String>>nCopies(2, null));
        final JSONArray[] attempts = {new JSONArray(), new JSONArray()};
        final long[][] won = new long[2][2];
        final boolean[] inPlay = {true, true};
        int turn;
        long expireAt;

        TapGame(String id, Account inviter, Account invited) {
            this.id = id;
            players = new Account[] {inviter, invited};
        }
    }

    /** A wheel game: its player's stake and fields; it is spun once. */
    private static final class Wheel {
        Account account;
        int credits;
        long[] stickers;
        List<Integer> fields;
        boolean played;
    }

    private GameRoutes(GameServer s) throws JSONException {
        this.s = s;
        for (Object[] field : WHEEL_FIELDS) {
            mWheelFields.put(GameServer.object("id", field[0], "url", "http://stickers.example/img/wheel-" + field[0] + ".png",
                    "credits", field[1], "newStickers", field[2], "mult4Stck", field[3], "mult4Crdt", field[4],
                    "prob", field[5], "ft", field[6]));
        }
    }

    /** The games state of a running server. */
    public static GameRoutes of(GameServer s) {
        return STATES.get(s);
    }

    /** Push messages sent to the account so far, oldest first: {token, type, body}. */
    public List<JSONObject> pushes(String email) {
        List<JSONObject> pushes = new ArrayList<>();
        synchronized (mPushes) {
            for (JSONObject push : mPushes) {
                if (push.optJSONObject("body") != null && email.equals(push.optJSONObject("body").optString("userId"))) {
                    pushes.add(push);
                }
            }
        }
        return pushes;
    }

    /** The lucky wheel's fields as GetLwAssetsRequest reads them (their "prob" weighs the draw). */
    public JSONArray wheelFields() {
        return mWheelFields;
    }

    static void register(final GameServer s) throws JSONException {
        final GameRoutes g = new GameRoutes(s);
        STATES.put(s, g);

        // ---- tap game (api.example/app/games/tapkanje/), each answer the game as its caller sees it ----

        // GameInvitationRequest: createInfo?token=&commToken=&secondPlayer=e-mail of a friend, who
        // is sent a Tap_request push.
        s.route("GET", "/app/games/tapkanje/createInfo", r -> {
            Account me = s.user(r);
            Account friend = s.accounts.get(r.param("secondPlayer"));
            if (friend == null || friend == me) {
                throw new Failure(404, "3001|No such player");
            }
            if (!isFriend(me, friend)) {
                throw new Failure(403, "3002|You can only play with a friend");
            }
            TapGame game = new TapGame(s.randomHex(8), me, friend);
            game.expireAt = System.currentTimeMillis() + TAP_SECONDS * 1000L;
            g.mTapGames.put(game.id, game);
            g.mPushes.add(GameServer.object("token", friend.deviceTokens.get("Pushy"), "type", "Tap_request",
                    "body", GameServer.object("userId", friend.email, "gameId", game.id, "against", me.email,
                            "againstName", me.username, "gameStatus", "CREATED", "gameExpire", TAP_SECONDS)));
            return Response.json(g.view(game, me));
        });

        // AcceptGameInvitationRequest / RejectGameInvitationRequest: the invited player's answer.
        s.route("GET", "/app/games/tapkanje/accept", r -> {
            TapGame game = g.invitation(r);
            game.accepted = true;
            return Response.json(g.changed(game, s.user(r)));
        });
        s.route("GET", "/app/games/tapkanje/reject", r -> {
            g.invitation(r).end = "REJECTED";
            return Response.json(new JSONObject());
        });

        // SendMyStickersRequest: setStickers?...&sid1=&sid2=, two different duplicates at stake.
        s.route("GET", "/app/games/tapkanje/setStickers", r -> {
            Account me = s.user(r);
            TapGame game = g.running(r);
            int i = index(game, me);
            if (game.stakes[i] != null || (i == 1 && !game.accepted)) {
                throw new Failure(409, "3004|You can't choose stickers now");
            }
            long sid1 = number(r.param("sid1"));
            long sid2 = number(r.param("sid2"));
            if (sid1 == sid2 || !duplicate(me, sid1) || !duplicate(me, sid2)) {
                throw new Failure(422, "3005|Choose two different duplicates");
            }
            game.stakes[i] = new long[] {sid1, sid2};
            return Response.json(g.changed(game, me));
        });

        // SendMyActiveFields: setActiveFields?...&a1=&a2=&b1=&b2= (a field name or NA each): two
        // red (A) and two blue (B) stars, or the big star AB and one side star.
        s.route("GET", "/app/games/tapkanje/setActiveFields", r -> {
            Account me = s.user(r);
            TapGame game = g.running(r);
            int i = index(game, me);
            if (game.stakes[i] == null || game.stars.get(i) != null) {
                throw new Failure(409, "3004|You can't place stars now");
            }
            List<String> stars = new ArrayList<>();
            for (String slot : new String[] {"a1", "a2", "b1", "b2"}) {
                if (!r.param(slot).equals("NA")) {
                    stars.add(r.param(slot));
                }
            }
            if (!validStars(stars)) {
                throw new Failure(422, "3006|Place two red and two blue stars, or the big star and one more");
            }
            game.stars.set(i, stars);
            game.turn = 0;
            return Response.json(g.changed(game, me));
        });

        // SendMyMoveRequest: playGame?...&played=field, a guess on the other player's stars in
        // one's turn. A hit on the top (A) half wins the other's top sticker and ends that half for
        // both, likewise B; AB (the big star) hits only a big star and takes both halves, A4 and B1
        // also hit a big star. The game ends when neither half is left.
        s.route("GET", "/app/games/tapkanje/playGame", r -> {
            Account me = s.user(r);
            TapGame game = g.running(r);
            int i = index(game, me);
            String field = r.param("played");
            if (!"PLAY".equals(status(game)) || game.turn != i) {
                throw new Failure(409, "3007|It is not your turn");
            }
            boolean top = field.startsWith("A");
            boolean bottom = field.startsWith("B") || field.equals("AB");
            if (!field.matches("A[1-4]|B[1-4]|AB") || (top && !game.inPlay[0]) || (bottom && !game.inPlay[1])) {
                throw new Failure(422, "3008|This field is not in play");
            }
            for (int k = 0; k < game.attempts[i].length(); k++) {
                if (game.attempts[i].optJSONObject(k).optString("field").equals(field)) {
                    throw new Failure(409, "3009|You have already tried this field");
                }
            }
            List<String> his = game.stars.get(1 - i);
            boolean hit = his.contains(field) || ((field.equals("A4") || field.equals("B1")) && his.contains("AB"));
            game.attempts[i].put(GameServer.object("count", game.attempts[i].length() + 1, "field", field, "pogodio", hit));
            for (int half = 0; hit && half < 2; half++) {
                if (half == 0 ? top : bottom) {
                    game.inPlay[half] = false;
                    game.won[i][half] = game.stakes[1 - i][half];
                    g.move(game.players[1 - i], me, game.stakes[1 - i][half]);
                }
            }
            if (!game.inPlay[0] && !game.inPlay[1]) {
                game.end = "FINISHED";
            }
            game.turn = 1 - i;
            return Response.json(g.changed(game, me));
        });

        // GameStatusRequest: the game as it stands.
        s.route("GET", "/app/games/tapkanje/statusInfo", r -> Response.json(g.view(g.game(r), s.user(r))));

        // SendQuitGameRequest: leaving a game that has not ended cancels it for the other player.
        s.route("GET", "/app/games/tapkanje/quit", r -> {
            TapGame game = g.game(r);
            if (game.end == null) {
                game.end = "CANCELED";
            }
            return Response.json(new JSONObject());
        });

        // ---- lucky wheel (api.example/app/games/wheelFirst/) ----

        // GetLwAssetsRequest (no token): the fields a wheel is made of.
        s.route("GET", "/app/games/wheelFirst/retriveFields", r -> Response.json(g.mWheelFields));

        // LWCreateGameRequest: {token, credits (a coin) or stkList (1-6 placed duplicates), count}:
        // a wheel of count fields.
        s.route("POST", "/app/games/wheelFirst/create", r -> {
            JSONObject body = r.json();
            Wheel wheel = new Wheel();
            wheel.account = s.user(body.optString("token"));
            wheel.credits = body.optInt("credits");
            wheel.stickers = longs(body.optJSONArray("stkList"));
            g.checkStake(wheel);
            int count = body.optInt("count");
            if (count < 1) {
                throw new Failure(422, "3102|A wheel needs fields");
            }
            wheel.fields = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                wheel.fields.add(g.mWheelFields.optJSONObject(i % g.mWheelFields.length()).optInt("id"));
            }
            String id = s.randomHex(8);
            g.mWheels.put(id, wheel);
            return Response.json(GameServer.object("gameID", id, "fields", new JSONArray(wheel.fields), "turns", 0,
                    "winCredits", 0, "winStickers", 0));
        });

        // PlayLWGameRequest: {token, key = md5(gameID + turns + key), gameID, turns}: the spin. The
        // field it stops on is drawn by its "prob"; the stake is taken and the field's prize given:
        // its credits and new stickers, plus its multiplier times the coins (or stickers) staked.
        s.route("POST", "/app/games/wheelFirst/play", r -> {
            JSONObject body = r.json();
            Account account = s.user(body.optString("token"));
            Wheel wheel = g.mWheels.get(body.optString("gameID"));
            if (wheel == null || wheel.account != account || wheel.played) {
                throw new Failure(404, "3103|No such wheel to spin");
            }
            if (!md5(body.optString("gameID") + body.optInt("turns") + CRYPTO_KEY).equals(body.optString("key"))) {
                throw new Failure(403, "3104|Wrong request key");
            }
            g.checkStake(wheel);
            int total = 0;
            for (int id : wheel.fields) {
                total += g.field(id).optInt("prob");
            }
            int draw = total > 0 ? g.mRandom.nextInt(total) : 0;
            int slice = 0;
            while (total > 0 && (draw -= g.field(wheel.fields.get(slice)).optInt("prob")) >= 0) {
                slice++;
            }
            JSONObject field = g.field(wheel.fields.get(slice));
            wheel.played = true;
            account.creditsSilver -= wheel.credits;
            for (long sid : wheel.stickers) {
                account.stickers.get(sid).count--;
            }
            int winCredits = field.optInt("credits") + field.optInt("mult4Crdt") * wheel.credits;
            int winStickers = field.optInt("newStickers") + field.optInt("mult4Stck") * wheel.stickers.length;
            account.creditsSilver += winCredits;
            JSONArray won = new JSONArray();
            for (int i = 0; i < winStickers; i++) {
                long sid = s.stickers().optJSONObject(g.mRandom.nextInt(s.stickers().length())).optLong("id");
                g.add(account, sid);
                won.put(sid);
            }
            account.changed("stickers");
            account.changed("mainVersion");
            return Response.json(GameServer.object("sid", won, "turns", body.optInt("turns") + (double) slice / wheel.fields.size(),
                    "winCredits", winCredits, "winStickers", winStickers));
        });

        // ---- burn game (backend.example/stickers-wc18/games/burn/) ----

        // GetAllCoachRequest: getAllCoach?token=[&sid=]: every coach of the catalogue (type COUCH),
        // or the one asked for.
        s.route("GET", "/stickers-wc18/games/burn/getAllCoach", r -> {
            Account account = s.user(r);
            JSONArray coaches = new JSONArray();
            for (int i = 0; i < s.stickers().length(); i++) {
                JSONObject sticker = s.stickers().optJSONObject(i);
                if (sticker.optString("type").equals("COUCH")
                        && (!r.query.containsKey("sid") || r.param("sid").equals(sticker.optString("id")))) {
                    coaches.put(g.coach(account, sticker));
                }
            }
            return Response.json(GameServer.object("data", coaches));
        });

        // BurnStickersRequest: {token, data: [{sid, b, v, k, forBurn}]}: one spare copy of each
        // duplicate of the coach's album listed is burned; with COACH_NEED burned the coach sticker
        // is the player's. b and v must be the coach's burned count and next version,
        // k = md5(e-mail + b + key). Answers the coaches burned for.
        s.route("POST", "/stickers-wc18/games/burn/save", r -> {
            JSONObject body = r.json();
            Account account = s.user(body.optString("token"));
            JSONArray data = body.optJSONArray("data");
            JSONArray coaches = new JSONArray();
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                JSONObject coach = s.sticker(item.optLong("sid"));
                if (!coach.optString("type").equals("COUCH") || owns(account, coach.optLong("id"))) {
                    throw new Failure(409, "3105|There is nothing to burn for this sticker");
                }
                List<Long> burned = g.burned(account, coach.optLong("id"));
                String versionKey = account.email + " " + coach.optLong("id");
                int version = g.mBurnVersions.containsKey(versionKey) ? g.mBurnVersions.get(versionKey) : 0;
                if (item.optInt("b") != burned.size() || item.optInt("v") != version + 1) {
                    throw new Failure(409, "3106|The coach has changed, load it again");
                }
                if (!md5(account.email + item.optInt("b") + CRYPTO_KEY).equals(item.optString("k"))) {
                    throw new Failure(403, "3104|Wrong request key");
                }
                long[] forBurn = longs(item.optJSONArray("forBurn"));
                List<Long> spares = g.spares(account, coach);
                for (long sid : forBurn) {
                    if (!spares.remove(sid)) {
                        throw new Failure(422, "3107|Only duplicates of the coach's team burn, each once");
                    }
                }
                if (forBurn.length == 0 || burned.size() + forBurn.length > COACH_NEED) {
                    throw new Failure(422, "3108|Burn 1 to " + (COACH_NEED - burned.size()) + " stickers");
                }
                for (long sid : forBurn) {
                    account.stickers.get(sid).count--;
                    burned.add(sid);
                }
                g.mBurnVersions.put(versionKey, version + 1);
                if (burned.size() == COACH_NEED) {
                    g.add(account, coach.optLong("id"));
                }
                account.changed("stickers");
                coaches.put(g.coach(account, coach));
            }
            return Response.json(GameServer.object("data", coaches));
        });

        // ---- rewarded ads (server.example/api/ads/) ----

        // AdMobCreateRequest: {token, adsType}: a key for one ad of that type (HT saves time, CRD
        // earns credits, DUPL a sticker).
        s.route("POST", "/api/ads/create", r -> {
            JSONObject body = r.json();
            Account account = s.user(body.optString("token"));
            String type = body.optString("adsType");
            if (!type.matches("HT|CRD|DUPL")) {
                throw new Failure(422, "3201|No such ad");
            }
            String key = s.randomHex(16);
            g.mAdKeys.put(account.email + " " + type, key);
            return Response.json(GameServer.object("key", key));
        });

        // AdMobReportRequest: {token, key, custKey = md5(key + the app's ad key), adsType}: the ad
        // was watched; its reward is given once per key.
        s.route("POST", "/api/ads/report", r -> {
            JSONObject body = r.json();
            Account account = s.user(body.optString("token"));
            String type = body.optString("adsType");
            String key = g.mAdKeys.get(account.email + " " + type);
            if (key == null || !key.equals(body.optString("key")) || !md5(key + AD_CLIENT_KEY).equals(body.optString("custKey"))) {
                throw new Failure(403, "3202|This ad was not handed out");
            }
            g.mAdKeys.remove(account.email + " " + type);
            if (type.equals("HT")) {
                account.nextBagAt = Math.max(System.currentTimeMillis(), account.nextBagAt - AD_MINUTES * 60000);
            } else if (type.equals("CRD")) {
                account.creditsSilver += AD_CREDITS;
            } else {
                g.add(account, s.stickers().optJSONObject(g.mRandom.nextInt(s.stickers().length())).optLong("id"));
                account.changed("stickers");
            }
            account.changed("mainVersion");
            return Response.json(new JSONObject());
        });

        // ---- in-app purchases (backend.example/stickers-wc18/kupovina/) ----

        // ConfirmPurchaseRequest: {token, key = md5(e-mail + orderId + key), created, record: the
        // store's purchase}: the product's credits, once per order.
        s.route("POST", "/stickers-wc18/kupovina/addGoldCreditAndroid", r -> {
            JSONObject body = r.json();
            Account account = s.user(body.optString("token"));
            JSONObject record = body.optJSONObject("record");
            String orderId = record == null ? "" : record.optString("orderId");
            if (!md5(account.email + orderId + CRYPTO_KEY).equals(body.optString("key"))) {
                throw new Failure(403, "3104|Wrong request key");
            }
            Object[] product = null;
            for (Object[] candidate : PRODUCTS) {
                product = candidate[0].equals(record.optString("productId")) ? candidate : product;
            }
            if (orderId.isEmpty() || product == null) {
                throw new Failure(422, "3301|No such purchase");
            }
            if (g.mConfirmedOrders.add(orderId)) {
                if ((Boolean) product[2]) {
                    account.creditsGold += (Integer) product[1];
                } else {
                    account.creditsSilver += (Integer) product[1];
                }
                account.changed("mainVersion");
            }
            return Response.json(new JSONObject());
        });
    }

    // ---- tap game ----

    private TapGame game(Request r) {
        TapGame game = mTapGames.get(r.param("gameId"));
        if (game == null) {
            throw new Failure(404, "3003|No such game");
        }
        index(game, s.user(r));
        if (game.end == null && System.currentTimeMillis() > game.expireAt) {
            game.end = "EXPIRED";
        }
        return game;
    }

    /** A game that has not ended. */
    private TapGame running(Request r) {
        TapGame game = game(r);
        if (game.end != null) {
            throw new Failure(409, "3004|This game is over");
        }
        return game;
    }

    /** A game the caller was invited to and has not answered yet. */
    private TapGame invitation(Request r) {
        TapGame game = running(r);
        if (game.accepted || index(game, s.user(r)) != 1) {
            throw new Failure(409, "3004|This invitation is not open");
        }
        return game;
    }

    private static int index(TapGame game, Account account) {
        if (game.players[0] != account && game.players[1] != account) {
            throw new Failure(403, "3003|This is not your game");
        }
        return game.players[0] == account ? 0 : 1;
    }

    /** The game after a step: its clock starts again. */
    private JSONObject changed(TapGame game, Account me) throws JSONException {
        game.expireAt = System.currentTimeMillis() + TAP_SECONDS * 1000L;
        return view(game, me);
    }

    private static String status(TapGame game) {
        return game.end != null ? game.end : game.stars.get(0) != null && game.stars.get(1) != null ? "PLAY"
                : !game.accepted ? "CREATED" : game.stakes[0] != null || game.stakes[1] != null ? "SETUP" : "ACCEPTED";
    }

    /**
     * The caller's part: SETUP_STICKERS, SETUP_FIELDS, then WAITING_ON or PLAY (whose turn); at the
     * end WON, LOST or DRAW, or FINISHED for a player left without two duplicates for another game.
     */
    private String myStatus(TapGame game, int i) {
        if (game.end != null) {
            int mine = (game.won[i][0] > 0 ? 1 : 0) + (game.won[i][1] > 0 ? 1 : 0);
            int his = (game.won[1 - i][0] > 0 ? 1 : 0) + (game.won[1 - i][1] > 0 ? 1 : 0);
            return !game.end.equals("FINISHED") || duplicates(game.players[i]) < 2 ? "FINISHED"
                    : mine > his ? "WON" : mine < his ? "LOST" : "DRAW";
        }
        if (game.stars.get(i) != null) {
            return status(game).equals("PLAY") && game.turn == i ? "PLAY" : "WAITING_ON";
        }
        return game.stakes[i] != null ? "SETUP_FIELDS" : "SETUP_STICKERS";
    }

    /** The game as GameStatusRequest's caller sees it (TapGameActivity.parseTapData). */
    private JSONObject view(TapGame game, Account me) throws JSONException {
        int i = index(game, me);
        return GameServer.object("gameId", game.id, "gameStatus", status(game), "myStatus", myStatus(game, i),
                "gameExpire", Math.max(0, (game.expireAt - System.currentTimeMillis()) / 1000),
                "firstStickerActive", game.inPlay[0], "secondStickerActive", game.inPlay[1],
                "myWin", new JSONArray(game.won[i]), "hisWin", new JSONArray(game.won[1 - i]),
                "myAttempts", game.attempts[i], "hisAttempts", game.attempts[1 - i],
                "against", game.players[1 - i].email, "againstName", game.players[1 - i].username);
    }

    /** Two red (A1-A4) and two blue (B1-B4) stars, or the big star AB and one side star. */
    private static boolean validStars(List<String> stars) {
        int red = 0;
        int blue = 0;
        for (String star : stars) {
            if (!star.matches("A[1-4]|B[1-4]|AB") || stars.indexOf(star) != stars.lastIndexOf(star)) {
                return false;
            }
            red += star.startsWith("A") && !star.equals("AB") ? 1 : 0;
            blue += star.startsWith("B") ? 1 : 0;
        }
        return stars.contains("AB") ? stars.size() == 2 && !stars.contains("A4") && !stars.contains("B1")
                : red == 2 && blue == 2;
    }

    private static boolean isFriend(Account account, Account friend) {
        for (int i = 0; i < account.friends.length(); i++) {
            if (friend.email.equals(account.friends.optJSONObject(i).optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /** A duplicate as the app counts them: placed and held twice or more. */
    private static boolean duplicate(Account account, long sid) {
        Account.Owned owned = account.stickers.get(sid);
        return owned != null && owned.placed && owned.count >= 2;
    }

    private static int duplicates(Account account) {
        int duplicates = 0;
        for (long sid : account.stickers.keySet()) {
            duplicates += duplicate(account, sid) ? 1 : 0;
        }
        return duplicates;
    }

    /** A sticker changes hands. */
    private void move(Account from, Account to, long sid) {
        Account.Owned owned = from.stickers.get(sid);
        if (owned != null && owned.count > 0) {
            owned.count--;
        }
        add(to, sid);
        from.changed("stickers");
        to.changed("stickers");
    }

    // ---- wheel ----

    private JSONObject field(int id) {
        for (int i = 0; i < mWheelFields.length(); i++) {
            if (mWheelFields.optJSONObject(i).optInt("id") == id) {
                return mWheelFields.optJSONObject(i);
            }
        }
        throw new Failure(404, "3102|No such field");
    }

    /** One coin the player can pay, or 1 to 6 different duplicates, not both. */
    private void checkStake(Wheel wheel) {
        boolean coin = false;
        for (int value : COINS) {
            coin |= value == wheel.credits;
        }
        Set<Long> stickers = new HashSet<>();
        for (long sid : wheel.stickers) {
            if (!duplicate(wheel.account, sid) || !stickers.add(sid)) {
                throw new Failure(422, "3101|Stake duplicates only, each once");
            }
        }
        if (coin == (stickers.size() > 0) || stickers.size() > 6) {
            throw new Failure(422, "3101|Stake one coin or up to six stickers");
        }
        if (wheel.account.creditsSilver < wheel.credits) {
            throw new Failure(403, "3101|Not enough credits");
        }
    }

    // ---- burn game ----

    private List<Long> burned(Account account, long coach) {
        Map<Long, List<Long>> burned = mBurned.get(account.email);
        if (burned == null) {
            burned = new LinkedHashMap<>();
            mBurned.put(account.email, burned);
        }
        if (!burned.containsKey(coach)) {
            burned.put(coach, new ArrayList<Long>());
        }
        return burned.get(coach);
    }

    /** The player's duplicates of the coach's album (its team), each sticker once. */
    private List<Long> spares(Account account, JSONObject coach) {
        List<Long> spares = new ArrayList<>();
        for (long sid : account.stickers.keySet()) {
            if (sid != coach.optLong("id") && duplicate(account, sid) && s.sticker(sid).optLong("album") == coach.optLong("album")) {
                spares.add(sid);
            }
        }
        return spares;
    }

    /**
     * A coach as GetAllCoachRequest reads it. A coach whose sticker the player holds (burned for
     * or bought) is done: all its stickers count as burned and it is no longer ready for burning.
     */
    private JSONObject coach(Account account, JSONObject coach) {
        long sid = coach.optLong("id");
        List<Long> burned = burned(account, sid);
        Integer version = mBurnVersions.get(account.email + " " + sid);
        boolean done = owns(account, sid);
        return GameServer.object("sid", sid, "alb", coach.optLong("album"), "n", COACH_NEED,
                "b", done ? COACH_NEED : burned.size(), "v", version == null ? 0 : version,
                "burned", new JSONArray(burned), "ava", new JSONArray(spares(account, coach)), "readyForBurn", !done);
    }

    private static boolean owns(Account account, long sid) {
        return account.stickers.containsKey(sid) && account.stickers.get(sid).count > 0;
    }

    // ---- helpers ----

    /** One more copy of the sticker for the player (in the album once placed). */
    private void add(Account account, long sid) {
        Account.Owned owned = account.stickers.get(sid);
        if (owned == null) {
            owned = new Account.Owned();
            account.stickers.put(sid, owned);
        }
        owned.count++;
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new Failure(422, "3005|Choose two different duplicates");
        }
    }

    private static long[] longs(JSONArray array) {
        long[] longs = new long[array == null ? 0 : array.length()];
        for (int i = 0; i < longs.length; i++) {
            longs[i] = array.optLong(i);
        }
        return longs;
    }

    private static String md5(String text) {
        return AlbumRoutes.md5(text);
    }
}
