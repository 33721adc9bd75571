// Stand-in for the game's server (the app's backend at api.example, backend.example and
// server.example, which cannot be had here and is not rebuilt): a plain HTTP server on 127.0.0.1
// that answers the app's requests from in-memory state made by those requests. The app's URLs stay
// as they are; the JVM setting http.proxyHost=127.0.0.1 / http.proxyPort=port() sends every
// plain-HTTP request here with its absolute URL in the request line.
//
// This file is the core: HTTP plumbing, routing on method + path (the host is not needed: every
// path the app uses is unique across its three hosts), JSON helpers, auth by token, the accounts
// and the catalogue (catalogue.json on the class path). Routes live in their own files
// (AccountRoutes, ...), each with a static register(GameServer) called from start(). A request
// without a route gets 404 with an error body and is logged to stderr.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class GameServer {

    /** Message of every refusal for a missing or unknown token (the app re-logs in on it). */
    public static final String NO_PERMISSION = "1000|You don't have permission for this action";

    /** One route: builds the answer to a request, or throws Failure for an error answer. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer mHttp;
    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom mRandom = new SecureRandom();

    /** The catalogue (catalogue.json): albums, the stickers built from its squads, versions, a new account's values. */
    public final JSONObject catalogue;
    /** Accounts by e-mail, and the account of each live token. Handlers run one at a time. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Account> sessions = new HashMap<>();
    /** Uploaded pictures by URL path; any other image path gets a placeholder. */
    public final Map<String, byte[]> uploads = new HashMap<>();

    private GameServer() throws IOException, JSONException {
        InputStream in = GameServer.class.getResourceAsStream("catalogue.json");
        try {
            catalogue = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        catalogue.put("stickers", buildStickers(catalogue));
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.setExecutor(Executors.newSingleThreadExecutor());
        mHttp.createContext("/", this::exchange);
    }

    /** Starts a server with every route on a free port of 127.0.0.1. */
    public static GameServer start() throws IOException, JSONException {
        GameServer server = new GameServer();
        AccountRoutes.register(server);
        GameRoutes.register(server);
        FriendRoutes.register(server);
        AlbumRoutes.register(server);
        server.mHttp.start();
        return server;
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
        ((java.util.concurrent.ExecutorService) mHttp.getExecutor()).shutdownNow();
    }

    /**
     * Routes method + path (a path ending in '*' takes every path under it) to the handler and
     * returns the handler it replaces, if any.
     */
    public synchronized Handler route(String method, String path, Handler handler) {
        return mRoutes.put(method + " " + path, handler);
    }

    /** Every request so far, as "METHOD host/path?query", oldest first. */
    public List<String> log() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    // ---- requests and answers ----

    /** An error answer: {"status": status, "message": message} with that HTTP status. */
    public static class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            URI uri = exchange.getRequestURI();
            method = exchange.getRequestMethod();
            host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            path = uri.getRawPath();
            this.body = body;
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        /** The query parameter; a missing one is refused with 422. */
        public String param(String name) {
            String value = query.get(name);
            if (value == null) {
                throw new Failure(422, "Missing parameter " + name);
            }
            return value;
        }

        public JSONObject json() {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Failure(422, "Body is not a JSON object");
            }
        }

        /** Parts of a multipart/form-data body by field name. */
        public Map<String, byte[]> parts() {
            Map<String, byte[]> parts = new HashMap<>();
            String type = headers.get("content-type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) {
                throw new Failure(422, "Not a multipart body");
            }
            byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, headersStart);
                int contentStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (next < 0 || contentStart < 0 || contentStart > next) {
                    break;
                }
                String partHeaders = new String(body, headersStart, contentStart - headersStart, StandardCharsets.ISO_8859_1);
                int nameAt = partHeaders.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = partHeaders.substring(nameAt + 6, partHeaders.indexOf('"', nameAt + 6));
                    byte[] content = new byte[Math.max(0, next - 2 - (contentStart + 4))];
                    System.arraycopy(body, contentStart + 4, content, 0, content.length);
                    parts.put(name, content);
                }
                start = next;
            }
            return parts;
        }
    }

    public static class Response {
        final int status;
        final String type;
        final byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Response json(Object json) {
            return new Response(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(String text) {
            return new Response(200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response error(int status, String message) {
            return new Response(status, "application/json", object("status", status, "message", message)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Response response;
        Request request = null;
        try {
            request = new Request(exchange, readAll(exchange.getRequestBody()));
            String query = exchange.getRequestURI().getRawQuery();
            mLog.add(request.method + " " + request.host + request.path + (query != null ? "?" + query : ""));
            Handler handler = handler(request.method, request.path);
            if (handler == null) {
                System.err.println("gameserver: no route for " + request.method + " " + exchange.getRequestURI());
                response = Response.error(404, "No route for " + request.method + " " + request.path);
            } else {
                response = handler.handle(request);
            }
        } catch (Failure failure) {
            response = Response.error(failure.status, failure.getMessage());
        } catch (Exception e) {
            System.err.println("gameserver: " + (request != null ? request.method + " " + request.path : "") + " failed");
            e.printStackTrace();
            response = Response.error(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response.body);
        out.close();
    }

    /** The route of method + path, else the longest '*' route that the path falls under. */
    private synchronized Handler handler(String method, String path) {
        String key = method + " " + path;
        Handler handler = mRoutes.get(key);
        String best = null;
        for (String route : mRoutes.keySet()) {
            if (handler == null && route.endsWith("*") && key.startsWith(route.substring(0, route.length() - 1))
                    && (best == null || route.length() > best.length())) {
                best = route;
            }
        }
        return handler != null ? handler : best != null ? mRoutes.get(best) : null;
    }

    // ---- accounts and tokens ----

    /** The account of the request's token (the "token" parameter), or 401 NO_PERMISSION. */
    public Account user(Request request) {
        return user(request.query.get("token"));
    }

    public Account user(String token) {
        Account account = token == null ? null : sessions.get(token);
        if (account == null) {
            throw new Failure(401, NO_PERMISSION);
        }
        return account;
    }

    /** Gives the account a new token, dropping its previous one (one session per account). */
    public String newSession(Account account) {
        if (account.token != null) {
            sessions.remove(account.token);
        }
        account.token = randomHex(16);
        sessions.put(account.token, account);
        return account.token;
    }

    public void endSession(Account account) {
        sessions.remove(account.token);
        account.token = null;
    }

    public String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- catalogue ----

    /** Each album's stickers, as the catalogue's squads describe them. */
    private static JSONArray buildStickers(JSONObject catalogue) throws JSONException {
        JSONArray stickers = new JSONArray();
        JSONObject squads = catalogue.getJSONObject("squads");
        JSONArray albums = catalogue.getJSONArray("albums");
        for (int a = 0; a < albums.length(); a++) {
            int album = albums.getJSONObject(a).getInt("id");
            String name = albums.getJSONObject(a).getString("name");
            JSONObject facts = squads.getJSONObject("albums").getJSONObject(String.valueOf(album));
            List<JSONObject> list = new ArrayList<>();
            list.add(object("name", name + " crest", "type", "CREST", "probType", "Low", "birth", day(facts.getString("founded"))));
            list.add(object("name", name + " coach", "type", "COUCH", "probType", "Medium", "country", name,
                    "birth", day(facts.getString("coachBorn"))));
            int number = 0;
            for (String line : new String[] {"firstTeam", "substitutes"}) {
                JSONArray places = squads.getJSONArray(line);
                for (int i = 0; i < places.length(); i++) {
                    number++;
                    boolean first = line.equals("firstTeam");
                    list.add(object("name", name + (first ? " player " : " substitute ") + number,
                            "type", first ? "FIRST_TEAM" : "SUBSTITUTE", "probType", first ? "High" : "Medium",
                            "left", places.getJSONArray(i).getInt(0), "top", places.getJSONArray(i).getInt(1), "number", number,
                            "country", name, "birth", day((1985 + number % 10) + "-" + (10 + number % 3) + "-" + (10 + number))));
                }
            }
            for (String type : new String[] {"STADIUM", "FANS", "TEAM"}) {
                for (int place = 1; place <= 3; place++) {
                    JSONObject sticker = object("name", name + " " + type.toLowerCase(), "type", type, "probType", "Low", "number", place);
                    list.add(type.equals("STADIUM") ? sticker.put("location", facts.getString("city"))
                            .put("capacity", facts.getInt("capacity")).put("birth", day(facts.getString("built"))) : sticker);
                }
            }
            for (int k = 0; k < list.size(); k++) {
                long id = 32 * album + 1 + k;
                stickers.put(list.get(k).put("version", 1.0).put("id", id).put("album", album).put("idInAlbum", String.valueOf(k + 1))
                        .put("left", list.get(k).optInt("left")).put("top", list.get(k).optInt("top"))
                        .put("pictureDetail", object("url", "http://stickers.example/img/" + id + ".jpg", "crop",
                                object("xCoordinate", "0", "yCoordinate", "0", "width", "300", "height", "400"))));
            }
        }
        return stickers;
    }

    /** Noon UTC of the day (yyyy-MM-dd), in epoch ms. */
    private static long day(String date) {
        return java.time.LocalDate.parse(date).atTime(12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
    }

    public JSONArray stickers() {
        return catalogue.optJSONArray("stickers");
    }

    public JSONObject sticker(long id) {
        JSONArray stickers = stickers();
        for (int i = 0; i < stickers.length(); i++) {
            if (stickers.optJSONObject(i).optLong("id") == id) {
                return stickers.optJSONObject(i);
            }
        }
        throw new Failure(404, "No sticker " + id);
    }

    // ---- JSON and images ----

    /** A JSON object from key, value pairs. */
    public static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** A 300x400 PNG in one colour taken from the path, the placeholder for any picture. */
    public static byte[] placeholderPng(String path) {
        int width = 300;
        int height = 400;
        int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            byte[] row = new byte[1 + 3 * width];
            for (int x = 0; x < width; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
            deflater.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.write(new byte[] {8, 2, 0, 0, 0});
            pngChunk(png, "IHDR", header.toByteArray());
            pngChunk(png, "IDAT", pixels.toByteArray());
            pngChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---- bytes ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
