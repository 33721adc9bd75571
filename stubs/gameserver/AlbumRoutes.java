// Stand-in game server (see GameServer): the album and sticker routes - placing stickers (one, all,
// an album's), buying a missing sticker (gold, silver or duplicates) or a wall sticker for gold,
// sticker packs (free and bought), a sticker's legal data, the sticker walls (crest game) and the
// World Cup table. Answers have the shape the app's request classes parse; errors are
// {"status", "message": "code|text"} with codes 2001-2009.
package gameserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import gameserver.GameServer.Failure;
import gameserver.GameServer.Request;
import gameserver.GameServer.Response;

final class AlbumRoutes {

    /** A bought pack's price in silver (NewPackActivity lets a user with 100 buy one). */
    static final long BAG_PRICE_SILVER = 100;
    static final int BAG_SIZE = 5;
    /** A wall (or coach) sticker's price in gold, as StickerWallActivity and the burn game send it. */
    static final long GOLD_STICKER_PRICE = 10;
    /** Clicks each brick of a wall takes. */
    static final int BRICK_CLICKS = 5;
    /** Widths (out of 100) of the bricks of each wall row. */
    private static final int[][] WALL_ROWS = {{50, 50}, {25, 50, 25}, {50, 50}};
    /** The key the app's request classes mix into their control strings. */
    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

    private final GameServer s;
    private final Random mRandom = new Random();
    /** Each account's sticker walls (by e-mail), by the sid of the crest each hides; made on first use. */
    private final Map<String, Map<Long, JSONObject>> mWalls = new HashMap<>();

    private AlbumRoutes(GameServer s) {
        this.s = s;
    }

    static void register(final GameServer s) {
        final AlbumRoutes a = new AlbumRoutes(s);

        // PlaceStickerRequest (backend.example/stickers/): place-sticker?token=&sid=&top=&left=; the
        // answer is the player's whole sticker list (the app replaces its table with it).
        s.route("GET", "/stickers/user/place-sticker", r -> {
            Account account = s.user(r);
            a.owned(account, Long.parseLong(r.param("sid"))).placed = true;
            account.changed("stickers");
            return Response.json(account.stickersJson(s));
        });

        // PlaceAllStickersRequest and PlaceAllAlbumStickersRequest (&aid=): every sticker owned and
        // not placed yet, of all albums or of one.
        s.route("GET", "/app/user/place-all-stickers", r -> Response.json(a.placeAll(s.user(r), null)));
        s.route("GET", "/app/user/placeStickers", r -> Response.json(a.placeAll(s.user(r), Long.parseLong(r.param("aid")))));

        // BuyStickerRequest (server.example/api/): {token, key, sID, and one of gold, silver, dupl},
        // each the price of the sticker's probability type; the bought sticker goes into its album.
        s.route("POST", "/api/kupovina/buyAnySticker", r -> {
            JSONObject body = r.json();
            Account account = s.user(body.optString("token"));
            long sid = body.optLong("sID");
            JSONObject sticker = s.sticker(sid);
            a.checkKey(body, account, String.valueOf(sid));
            String probType = sticker.optString("probType");
            if (body.has("gold")) {
                a.pay(account, body.optLong("gold"), price(probType, "gold"), true);
            } else if (body.has("silver")) {
                a.pay(account, body.optLong("silver"), price(probType, "silver"), false);
            } else {
                a.burnDuplicates(account, body.optLong("dupl"), price(probType, "dupl"));
            }
            a.add(account, sid).placed = true;
            account.changed("stickers");
            return Response.json(new JSONObject());
        });

        // BuyStickerForGoldCoins (backend.example/stickers-wc18/): {token, key, sID, gold}: a wall
        // (or coach) sticker for 10 gold; a wall hiding it is cleared and claimed.
        s.route("POST", "/stickers-wc18/kupovina/buySticker4Gold", r -> {
            JSONObject body = r.json();
            Account account = s.user(body.optString("token"));
            long sid = Long.parseLong(body.optString("sID"));
            s.sticker(sid);
            a.checkKey(body, account, body.optString("sID"));
            a.pay(account, body.optLong("gold"), GOLD_STICKER_PRICE, true);
            JSONObject wall = a.walls(account).get(sid);
            if (wall != null && !wall.optBoolean("claimed")) {
                for (JSONObject cell : cells(wall)) {
                    cell.put("o", cell.optInt("p"));
                }
                wall.put("count4Cripto", 0).put("claimed", true).put("ver", wall.optInt("ver") + 1);
            }
            a.add(account, sid);
            account.changed("stickers");
            return Response.json(new JSONObject());
        });

        // GetBagRequest (backend.example/app/): user/get-bag (the free pack, once its clock has run
        // out; the clock starts again) and user/buy-bag (100 silver). Five stickers drawn by their
        // probability type, each {"sticker": the catalogue sticker, "newSticker": not owned before}.
        s.route("POST", "/app/user/get-bag", r -> {
            Account account = s.user(r);
            if (account.timeLeft() > 0) {
                throw new Failure(403, "2005|Your free pack is not ready yet");
            }
            account.nextBagAt = System.currentTimeMillis() + account.everyNMin * 60000;
            account.changed("mainVersion");
            return Response.json(a.bag(account, true));
        });
        s.route("POST", "/app/user/buy-bag", r -> {
            Account account = s.user(r);
            a.pay(account, BAG_PRICE_SILVER, BAG_PRICE_SILVER, false);
            return Response.json(a.bag(account, false));
        });

        // TermsAndConditionsRequest: legal?id=sid, the legal data of the sticker's picture.
        s.route("GET", "/app/legal", r -> {
            JSONObject sticker;
            try {
                sticker = s.sticker(Long.parseLong(r.param("id")));
            } catch (NumberFormatException e) {
                throw new Failure(404, "2009|No legal data for " + r.param("id"));
            }
            JSONArray legal = new JSONArray();
            legal.put(GameServer.object("key", "Sticker", "value", sticker.optString("name")));
            legal.put(GameServer.object("key", "Album", "value", albumName(s, sticker.optLong("album"))));
            legal.put(GameServer.object("key", "Picture", "value", sticker.optJSONObject("pictureDetail").optString("url")));
            return Response.json(GameServer.object("legalData", legal));
        });

        // The sticker walls (backend.example/stickers-wc18/games/wall/): all of the player's, one
        // by sid, and the progress of one ({token, stickerData, controlStr}) or several ({list}).
        s.route("GET", "/stickers-wc18/games/wall/getAll", r -> {
            Account account = s.user(r);
            return Response.json(GameServer.object("stickers", new JSONArray(a.walls(account).values())));
        });
        s.route("GET", "/stickers-wc18/games/wall/get", r -> {
            Account account = s.user(r);
            JSONObject wall = a.walls(account).get(Long.parseLong(r.param("sid")));
            if (wall == null) {
                throw new Failure(404, "2006|No wall for sticker " + r.param("sid"));
            }
            return Response.json(wall);
        });
        s.route("POST", "/stickers-wc18/games/wall/update", r -> {
            a.updateWall(r.json());
            return Response.json(new JSONObject());
        });
        s.route("POST", "/stickers-wc18/games/wall/updateAll", r -> {
            JSONArray list = r.json().optJSONArray("list");
            for (int i = 0; list != null && i < list.length(); i++) {
                a.updateWall(list.optJSONObject(i));
            }
            return Response.json(new JSONObject());
        });

        // GetWorldCupDataTableRequest (data.example/tabela.json, no token).
        s.route("GET", "/tabela.json", r -> Response.json(worldCupTable()));
    }

    // ---- stickers ----

    /** The player's copies of the sticker; 404 when the player has none. */
    private Account.Owned owned(Account account, long sid) {
        s.sticker(sid);
        Account.Owned owned = account.stickers.get(sid);
        if (owned == null || owned.count < 1) {
            throw new Failure(404, "2001|You don't have this sticker");
        }
        return owned;
    }

    private JSONArray placeAll(Account account, Long albumId) {
        for (Map.Entry<Long, Account.Owned> entry : account.stickers.entrySet()) {
            if (entry.getValue().count > 0 && (albumId == null || s.sticker(entry.getKey()).optLong("album") == albumId)) {
                entry.getValue().placed = true;
            }
        }
        account.changed("stickers");
        return account.stickersJson(s);
    }

    /** One more copy of the sticker for the player. */
    private Account.Owned add(Account account, long sid) {
        Account.Owned owned = account.stickers.get(sid);
        if (owned == null) {
            owned = new Account.Owned();
            account.stickers.put(sid, owned);
        }
        owned.count++;
        return owned;
    }

    /** What a sticker of this probability type costs in gold, silver or duplicates (as the app shows it). */
    static long price(String probType, String currency) {
        int type = "High".equals(probType) ? 0 : "Medium".equals(probType) ? 1 : "Low".equals(probType) ? 2 : 3;
        long[] prices = currency.equals("gold") ? new long[] {10, 5, 2, 0}
                : currency.equals("silver") ? new long[] {10000, 3000, 1000, 0} : new long[] {500, 150, 50, 0};
        return prices[type];
    }

    /** Takes the price in gold or silver; the amount the app offers must be that price. */
    private void pay(Account account, long offered, long price, boolean gold) {
        if (offered != price) {
            throw new Failure(422, "2003|The price is " + price);
        }
        if ((gold ? account.creditsGold : account.creditsSilver) < price) {
            throw new Failure(403, "2002|Not enough credits");
        }
        if (gold) {
            account.creditsGold -= price;
        } else {
            account.creditsSilver -= price;
        }
        account.changed("mainVersion");
    }

    /**
     * Pays with duplicates as the app counts them (placed stickers held twice or more): one spare
     * copy of that many of them is taken.
     */
    private void burnDuplicates(Account account, long offered, long price) {
        if (offered != price || price == 0) {
            throw new Failure(422, "2003|The price is " + price);
        }
        List<Account.Owned> duplicates = new ArrayList<>();
        for (Account.Owned owned : account.stickers.values()) {
            if (owned.placed && owned.count >= 2) {
                duplicates.add(owned);
            }
        }
        if (duplicates.size() < price) {
            throw new Failure(403, "2002|Not enough duplicates");
        }
        for (int i = 0; i < price; i++) {
            duplicates.get(i).count--;
        }
    }

    /** The request's key must be the md5 of the player's e-mail, the sticker id and the app's key. */
    private void checkKey(JSONObject body, Account account, String sid) {
        if (!md5(account.email + sid + CRYPTO_KEY).equals(body.optString("key"))) {
            throw new Failure(403, "2004|Wrong request key");
        }
    }

    // ---- packs ----

    /**
     * Draws a pack: each card independently, weighted Low 6, Medium 3, High 1 (and the
     * NoFree/NoExchange kinds 1; NoFree never in a free pack). The cards become the player's.
     */
    private JSONArray bag(Account account, boolean free) throws JSONException {
        JSONArray stickers = s.stickers();
        List<JSONObject> pool = new ArrayList<>();
        for (int i = 0; i < stickers.length(); i++) {
            JSONObject sticker = stickers.optJSONObject(i);
            String probType = sticker.optString("probType");
            int weight = probType.equals("Low") ? 6 : probType.equals("Medium") ? 3 : free && probType.equals("NoFree") ? 0 : 1;
            for (int w = 0; w < weight; w++) {
                pool.add(sticker);
            }
        }
        JSONArray bag = new JSONArray();
        for (int i = 0; i < BAG_SIZE; i++) {
            JSONObject sticker = new JSONObject(pool.get(mRandom.nextInt(pool.size())).toString());
            // GetBagRequest reads these two, which the catalogue may leave out.
            sticker.put("birth", sticker.optLong("birth")).put("desc", sticker.optString("desc"));
            boolean isNew = !account.stickers.containsKey(sticker.optLong("id"));
            add(account, sticker.optLong("id"));
            bag.put(GameServer.object("sticker", sticker, "newSticker", isNew));
        }
        account.changed("stickers");
        return bag;
    }

    // ---- sticker walls ----

    /** The player's walls: one for each crest (or totem) of the catalogue, made on first use. */
    private Map<Long, JSONObject> walls(Account account) throws JSONException {
        Map<Long, JSONObject> walls = mWalls.get(account.email);
        if (walls == null) {
            walls = new LinkedHashMap<>();
            JSONArray stickers = s.stickers();
            for (int i = 0; i < stickers.length(); i++) {
                JSONObject sticker = stickers.optJSONObject(i);
                String type = sticker.optString("type");
                if (type.equals("CREST") || type.equals("TOTEM")) {
                    walls.put(sticker.optLong("id"), newWall(sticker));
                }
            }
            mWalls.put(account.email, walls);
        }
        return walls;
    }

    private JSONObject newWall(JSONObject crest) throws JSONException {
        JSONArray rows = new JSONArray();
        int cellId = 0;
        int clicks = 0;
        for (int row = 0; row < WALL_ROWS.length; row++) {
            JSONArray cells = new JSONArray();
            for (int width : WALL_ROWS[row]) {
                cells.put(GameServer.object("cId", cellId, "w", width, "o", 0, "p", BRICK_CLICKS,
                        "b", cellId % 7, "t", cellId % 5, "txt", ""));
                cellId++;
                clicks += BRICK_CLICKS;
            }
            rows.put(GameServer.object("rowId", row, "numOfElements", cells.length(), "cells", cells));
        }
        return GameServer.object("sid", crest.optLong("id"), "numOfRows", rows.length(), "ver", 1, "claimed", false,
                "name", crest.optString("name"), "sort", crest.optInt("album"), "count4Cripto", -clicks, "rows", rows);
    }

    /**
     * One wall's progress: the control string must be the md5 of sid, count4Cripto and the key, and
     * count4Cripto minus the clicks left of the cells sent. Each brick keeps the clicks it has (a
     * stale copy takes none away, none goes past the brick's need). A wall broken down is claimed:
     * its crest becomes the player's.
     */
    private void updateWall(JSONObject body) throws JSONException {
        Account account = s.user(body.optString("token"));
        JSONObject sent = body.optJSONObject("stickerData");
        JSONObject wall = sent == null ? null : walls(account).get(sent.optLong("sid"));
        if (wall == null) {
            throw new Failure(404, "2006|No such wall");
        }
        if (!md5(sent.optLong("sid") + "" + sent.optInt("count4Cripto") + CRYPTO_KEY).equals(body.optString("controlStr"))) {
            throw new Failure(403, "2007|Wrong control string");
        }
        Map<String, JSONObject> sentCells = new HashMap<>();
        JSONArray sentRows = sent.optJSONArray("rows");
        for (int i = 0; sentRows != null && i < sentRows.length(); i++) {
            JSONArray cells = sentRows.optJSONObject(i).optJSONArray("cells");
            for (int j = 0; cells != null && j < cells.length(); j++) {
                sentCells.put(sentRows.optJSONObject(i).optInt("rowId") + "/" + cells.optJSONObject(j).optInt("cId"), cells.optJSONObject(j));
            }
        }
        int left = 0;
        List<Integer> clicks = new ArrayList<>();
        JSONArray rows = wall.optJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray cells = rows.optJSONObject(i).optJSONArray("cells");
            for (int j = 0; j < cells.length(); j++) {
                JSONObject cell = cells.optJSONObject(j);
                JSONObject sentCell = sentCells.get(rows.optJSONObject(i).optInt("rowId") + "/" + cell.optInt("cId"));
                int done = Math.min(cell.optInt("p"), Math.max(cell.optInt("o"), sentCell == null ? 0 : sentCell.optInt("o")));
                clicks.add(done);
                left += cell.optInt("p") - (sentCell == null ? cell.optInt("o") : sentCell.optInt("o"));
            }
        }
        if (sent.optInt("count4Cripto") != -left) {
            throw new Failure(422, "2008|The wall's count does not match its bricks");
        }
        int k = 0;
        int stillLeft = 0;
        for (JSONObject cell : cells(wall)) {
            cell.put("o", clicks.get(k++));
            stillLeft += cell.optInt("p") - cell.optInt("o");
        }
        wall.put("count4Cripto", -stillLeft).put("ver", Math.max(wall.optInt("ver"), sent.optInt("ver")));
        if (stillLeft == 0 && !wall.optBoolean("claimed")) {
            wall.put("claimed", true);
            add(account, wall.optLong("sid"));
            account.changed("stickers");
        }
    }

    /** The wall's bricks, row by row. */
    private static List<JSONObject> cells(JSONObject wall) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray rows = wall.optJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray cells = rows.optJSONObject(i).optJSONArray("cells");
            for (int j = 0; j < cells.length(); j++) {
                list.add(cells.optJSONObject(j));
            }
        }
        return list;
    }

    // ---- World Cup ----

    /** Group A's games (t1, t2, goals, goals, kick-off "2018-06-dd hh" UTC) and a knockout round. */
    private static final Object[][] GROUP_A = {
            {"Russia", "Saudi Arabia", 5, 0, "2018-06-14T15:00:00Z", "Luzhniki Stadium", "Moscow"},
            {"Egypt", "Uruguay", 0, 1, "2018-06-15T12:00:00Z", "Central Stadium", "Yekaterinburg"},
            {"Russia", "Egypt", 3, 1, "2018-06-19T18:00:00Z", "Krestovsky Stadium", "Saint Petersburg"},
            {"Uruguay", "Saudi Arabia", 1, 0, "2018-06-20T15:00:00Z", "Rostov Arena", "Rostov-on-Don"},
            {"Uruguay", "Russia", 3, 0, "2018-06-25T14:00:00Z", "Samara Arena", "Samara"},
            {"Saudi Arabia", "Egypt", 2, 1, "2018-06-25T14:00:00Z", "Volgograd Arena", "Volgograd"},
    };
    /** Round of 16: the first game played, the second still to come (score "LT"). */
    private static final Object[][] ROUND_OF_16 = {
            {"Uruguay", "Portugal", 2, 1, "2018-06-30T18:00:00Z", "Fisht Stadium", "Sochi"},
            {"Spain", "Russia", null, null, "2018-07-01T14:00:00Z", "Luzhniki Stadium", "Moscow"},
    };

    /**
     * The table as tabela.json has it: group A's standings counted from its games (3 points a win,
     * 1 a draw; ordered by points, goal difference, goals for) and the knockout round.
     */
    static JSONObject worldCupTable() throws JSONException {
        Map<String, int[]> standings = new LinkedHashMap<>();
        JSONArray games = new JSONArray();
        for (int i = 0; i < GROUP_A.length; i++) {
            Object[] game = GROUP_A[i];
            games.put(match(i + 1, game));
            int goals1 = (Integer) game[2];
            int goals2 = (Integer) game[3];
            count(standings, (String) game[0], goals1, goals2);
            count(standings, (String) game[1], goals2, goals1);
        }
        List<Map.Entry<String, int[]>> order = new ArrayList<>(standings.entrySet());
        order.sort((x, y) -> {
            int[] a = x.getValue();
            int[] b = y.getValue();
            return a[6] != b[6] ? b[6] - a[6] : a[4] - a[5] != b[4] - b[5] ? (b[4] - b[5]) - (a[4] - a[5]) : b[4] - a[4];
        });
        JSONArray teams = new JSONArray();
        for (Map.Entry<String, int[]> team : order) {
            int[] t = team.getValue();
            teams.put(GameServer.object("aid", team.getKey(), "aid_s", team.getKey(), "mp", t[0], "w", t[1], "d", t[2],
                    "l", t[3], "gf", t[4], "ga", t[5], "gd", t[4] - t[5], "p", t[6]));
        }
        JSONArray knockout = new JSONArray();
        for (int i = 0; i < ROUND_OF_16.length; i++) {
            knockout.put(match(49 + i, ROUND_OF_16[i]));
        }
        return GameServer.object("version", 1,
                "groups", new JSONArray().put(GameServer.object("grp", "Group A", "tms", teams, "odg", games)),
                "knock", new JSONArray().put(GameServer.object("grp", "Round of 16", "game", knockout)));
    }

    private static JSONObject match(int number, Object[] game) {
        boolean played = game[2] != null;
        return GameServer.object("game", number, "t1", game[0], "t2", game[1], "t1_s", game[0], "t2_s", game[1],
                "score", played ? game[2] + " - " + game[3] : "LT", "date", java.time.Instant.parse((String) game[4]).toEpochMilli(),
                "std", game[5], "ven", game[6]);
    }

    /** mp, w, d, l, gf, ga, points of one team after one more game. */
    private static void count(Map<String, int[]> standings, String team, int scored, int conceded) {
        int[] t = standings.computeIfAbsent(team, k -> new int[7]);
        t[0]++;
        t[scored > conceded ? 1 : scored == conceded ? 2 : 3]++;
        t[4] += scored;
        t[5] += conceded;
        t[6] += scored > conceded ? 3 : scored == conceded ? 1 : 0;
    }

    // ---- helpers ----

    private static String albumName(GameServer s, long albumId) {
        JSONArray albums = s.catalogue.optJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            if (albums.optJSONObject(i).optLong("id") == albumId) {
                return albums.optJSONObject(i).optString("name");
            }
        }
        return "";
    }

    static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
