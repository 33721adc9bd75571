// Stand-in game server (see GameServer): the account and catalogue routes - registration, login,
// Facebook sign-in, token check / user info, logout, user details and picture, device tokens, the
// share link, the catalogue's versions and lists, and the player's stickers, friends, friend
// requests, offers and notifications lists. Answers have the shape the app's request classes parse.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import gameserver.GameServer.Failure;
import gameserver.GameServer.Request;
import gameserver.GameServer.Response;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(final GameServer s) {
        // RegisterRequest (backend.example/stickers/): {username, email, password}
        s.route("POST", "/stickers/api/users/register", r -> {
            JSONObject body = r.json();
            String email = body.optString("email");
            if (email.isEmpty() || body.optString("username").isEmpty() || body.optString("password").isEmpty()) {
                throw new Failure(422, "1004|User name, e-mail and password are required");
            }
            if (s.accounts.containsKey(email)) {
                throw new Failure(409, "1002|This e-mail is already registered");
            }
            Account account = new Account(s.accounts.size() + 1, email, body.optString("username"),
                    body.optString("password"), s.catalogue.optJSONObject("newAccount"), s.randomHex(6));
            s.accounts.put(email, account);
            s.newSession(account);
            return Response.json(account.toJson());
        });

        // LoginMobRequest (api.example/app/): {email, password}; each login gets a new token.
        s.route("POST", "/app/api/users/loginMob", r -> {
            JSONObject body = r.json();
            Account account = s.accounts.get(body.optString("email"));
            if (account == null || account.password == null || !account.password.equals(body.optString("password"))) {
                throw new Failure(401, "1001|Wrong e-mail or password");
            }
            s.newSession(account);
            return Response.json(account.toJson());
        });

        // FacebookLoginRequest (backend.example/app/): the token stands for a Facebook user, whose
        // account (mail "facebook:" + token, as AccountUtils reads it) is made on first sign-in.
        s.route("POST", "/app/user/fb-auth", r -> {
            String fbToken = r.param("fb-token");
            String email = "facebook:" + fbToken;
            Account account = s.accounts.get(email);
            if (account == null) {
                account = new Account(s.accounts.size() + 1, email, "Facebook user " + (s.accounts.size() + 1), null,
                        s.catalogue.optJSONObject("newAccount"), s.randomHex(6));
                s.accounts.put(email, account);
            }
            s.newSession(account);
            return Response.json(account.toJson());
        });

        // UserBasicInfoRequest: the token check and the user's data.
        s.route("GET", "/app/userBasicInfo", r -> Response.json(s.user(r).toJson()));

        // LogoutRequest: {email, password, token}
        s.route("POST", "/app/api/users/logout", r -> {
            s.endSession(s.user(r.json().optString("token")));
            return Response.json(new JSONObject());
        });

        // ChangeUserDetailsRequest: user?token=&username=[&oldPass=&pass=]; a new password ends the
        // other sessions (new token).
        s.route("POST", "/app/user", r -> {
            Account account = s.user(r);
            String username = r.param("username");
            if (username.length() < 3 || username.length() > 20) {
                throw new Failure(422, "1005|The user name must have 3 to 20 characters");
            }
            if (r.query.containsKey("pass")) {
                if (account.password == null || !account.password.equals(r.param("oldPass"))) {
                    throw new Failure(403, "1003|The old password is wrong");
                }
                account.password = r.param("pass");
                s.newSession(account);
            }
            account.username = username;
            account.changed("mainVersion");
            return Response.json(account.toJson());
        });

        // ChangeUserImageRequest: multipart with "token" and "file"; the picture gets a new URL,
        // which serves the uploaded bytes.
        s.route("POST", "/app/uploadPhoto", r -> {
            Map<String, byte[]> parts = r.parts();
            Account account = s.user(parts.containsKey("token") ? new String(parts.get("token"), "UTF-8") : null);
            if (!parts.containsKey("file") || parts.get("file").length == 0) {
                throw new Failure(422, "1006|No picture");
            }
            String path = "/img/upload-" + account.id + "-" + s.randomHex(4) + ".jpg";
            s.uploads.put(path, parts.get("file"));
            account.image = "http://stickers.example" + path;
            account.changed("mainVersion");
            return Response.json(new JSONObject());
        });

        // AddDeviceTokenRequest {token, deviceToken, tokenType} and AddAndroidTokenRequest {token, andTkn}
        s.route("POST", "/api/api/users/addDeviceToken", r -> {
            JSONObject body = r.json();
            s.user(body.optString("token")).deviceTokens.put(body.optString("tokenType"), body.optString("deviceToken"));
            return Response.json(new JSONObject());
        });
        s.route("POST", "/api/addAndroidToken", r -> {
            JSONObject body = r.json();
            s.user(body.optString("token")).deviceTokens.put("Firebase", body.optString("andTkn"));
            return Response.json(new JSONObject());
        });

        // ShareRefLinkRequest: createRefLink?token=&id=&type=
        s.route("GET", "/app/createRefLink", r -> Response.json(GameServer.object("refLink", s.user(r).refCode)));

        // Catalogue: versions as plain numbers, then the lists (albums carry the player's empty/full).
        s.route("GET", "/app/getAlbumVersion", r -> Response.text(String.valueOf(s.catalogue.optLong("albumsVersion"))));
        s.route("GET", "/app/getStickersVersion", r -> Response.text(String.valueOf(s.catalogue.optLong("stickersVersion"))));
        s.route("GET", "/app/stickers", r -> {
            s.user(r);
            return Response.json(s.stickers());
        });
        s.route("GET", "/api/albums", r -> {
            Account account = s.user(r);
            JSONArray albums = new JSONArray();
            JSONArray catalogueAlbums = s.catalogue.optJSONArray("albums");
            for (int i = 0; i < catalogueAlbums.length(); i++) {
                JSONObject album = new JSONObject(catalogueAlbums.optJSONObject(i).toString());
                long id = album.optLong("id");
                String pictures = "http://stickers.example/img/album-" + id;
                JSONArray ids = new JSONArray();
                int placed = 0;
                for (int j = 0; j < s.stickers().length(); j++) {
                    JSONObject sticker = s.stickers().optJSONObject(j);
                    if (sticker.optLong("album") == id) {
                        ids.put(sticker.optLong("id"));
                        Account.Owned owned = account.stickers.get(sticker.optLong("id"));
                        placed += owned != null && owned.placed ? 1 : 0;
                    }
                }
                album.put("picture", pictures + ".jpg").put("pictureLowRes", pictures + "-low.jpg")
                        .put("pictureFull", pictures + "-full.jpg").put("backPictureUrl", pictures + "-back.jpg")
                        .put("stadiumUrl", pictures + "-stadium.jpg").put("amblemUrl", pictures + "-amblem.jpg")
                        .put("stickers", ids).put("empty", placed == 0).put("full", placed == ids.length());
                albums.put(album);
            }
            return Response.json(albums);
        });

        // The player's lists.
        s.route("GET", "/stickers-wc18/userStickers", r -> {
            Account account = s.user(r);
            return Response.json(GameServer.object("stickers", account.stickersJson(s)));
        });
        s.route("GET", "/app/api/users/v2/getFriends", r -> Response.json(GameServer.object("friends", s.user(r).friends)));
        s.route("GET", "/app/userFriendRequests", r -> Response.json(GameServer.object("friendRequests", s.user(r).friendRequests)));
        s.route("GET", "/app/V2/userOffers", r -> Response.json(GameServer.object("offers", s.user(r).offers)));
        s.route("GET", "/app/userNotifications", r -> Response.json(GameServer.object("notifications", s.user(r).notifications)));

        // Pictures: an uploaded one, else a placeholder PNG for any picture URL.
        s.route("GET", "/img/*", r -> {
            byte[] upload = s.uploads.get(r.path);
            return upload != null ? new Response(200, "image/jpeg", upload)
                    : new Response(200, "image/png", GameServer.placeholderPng(r.path));
        });
    }
}
