package io.obnovex.stubs;

import static io.obnovex.stubs.ChatServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.obnovex.stubs.ChatServer.ApiError;
import io.obnovex.stubs.ChatServer.Req;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the chat server's user routes (/users/...): logins (the sign-in stand-in checks login
 * tokens against the ones the server was given), profile, FCM token and push switch, blocking,
 * deletion, TURN credentials and stored notifications.
 */
final class UserRoutes {
    /** TURN credentials: the server's settings for its STUN and TURN URIs. */
    static final String[] STUN_URIS = {"stun:127.0.0.1:3478"};
    static final String[] TURN_URIS = {"turn:127.0.0.1:3478?transport=udp"};

    private final ChatServer server;
    final Map<String, String> fcmTokens = new HashMap<>();
    final Map<String, Set<String>> blocked = new HashMap<>();

    UserRoutes(ChatServer server) {
        this.server = server;
    }

    JsonObject handle(Req req) {
        if (req.is("POST", "users/login/anonymous")) {
            return login(req);
        }
        if (req.is("POST", "users/login/token")) {
            String userId = req.str("userId");
            String expected = userId == null ? null : server.loginTokens.get(userId);
            if (expected == null || !expected.equals(req.str("loginToken"))) {
                throw new ApiError(401, "login token refused");
            }
            return login(req);
        }
        if (!req.path.startsWith("users/")) {
            return null;
        }
        String me = req.auth();
        JsonObject user = server.user(me);
        if (req.is("POST", "users/register/fcm")) {
            fcmTokens.put(me, req.str("fcmToken"));
            return new JsonObject();
        }
        if (req.is("POST", "users/logout")) {
            server.sessions.remove(req.bearer);
            server.events.disconnect(me);
            return new JsonObject();
        }
        if (req.is("PUT", "users/update") || req.is("POST", "users/update")) {
            update(user, req);
            if (req.has("profileImageUrl")) {
                user.addProperty("profileImageUrl", req.str("profileImageUrl"));
            }
            return obj("user", user);
        }
        if (req.is("POST", "users/settings/push/enable") || req.is("POST", "users/settings/push/disable")) {
            user.addProperty("pushEnabled", req.path.endsWith("enable"));
            return obj("user", user);
        }
        if (req.is("GET", "users/blocked")) {
            JsonObject response = new JsonObject();
            List<String> ids = server.page(new ArrayList<>(blockedBy(me)), id -> id, req.query("lastUserId"), response);
            JsonArray list = new JsonArray();
            ids.forEach(id -> list.add(server.user(id)));
            response.add("users", list);
            return response;
        }
        if (req.is("POST", "users/block")) {
            blockedBy(me).add(server.user(req.str("userId")).get("id").getAsString());
            return new JsonObject();
        }
        if (req.is("POST", "users/unblock")) {
            blockedBy(me).remove(req.str("userId"));
            return new JsonObject();
        }
        if (req.is("DELETE", "users/delete")) {
            server.channelRoutes.removeUser(me);
            server.users.remove(me);
            server.endSessions(me);
            server.events.disconnect(me);
            return new JsonObject();
        }
        if (req.is("GET", "users/webrtc/auth")) {
            String username = (System.currentTimeMillis() / 1000 + 86400) + ":" + me;
            return obj("turnUsername", username,
                    "turnPassword", java.util.Base64.getEncoder().encodeToString(server.hmac("HmacSHA1", username)),
                    "stunServerUris", STUN_URIS, "turnServerUris", TURN_URIS);
        }
        if (req.is("GET", "users/notifications/*")) {
            JsonObject notification = server.events.notification(req.arg(0), me);
            if (notification == null) {
                throw new ApiError(404, "notification not found");
            }
            return obj("notification", notification);
        }
        return null;
    }

    Set<String> blockedBy(String userId) {
        return blocked.computeIfAbsent(userId, id -> new LinkedHashSet<>());
    }

    private JsonObject login(Req req) {
        String userId = req.str("userId");
        if (userId == null || req.str("deviceId") == null) {
            throw new ApiError(400, "userId and deviceId are required");
        }
        JsonObject user = server.users.computeIfAbsent(userId, id -> obj("id", id, "pushEnabled", true));
        update(user, req);
        if (req.has("profileImageUrl")) {
            user.addProperty("profileImageUrl", req.str("profileImageUrl"));
        }
        JsonObject response = server.newSession(userId);
        response.add("user", user);
        return response;
    }

    /** The profile fields that logins and updates share; a file part becomes the profile image. */
    private void update(JsonObject user, Req req) {
        if (req.has("username")) {
            user.addProperty("username", req.str("username"));
        }
        String language = req.has("translationLanguage") ? req.str("translationLanguage")
                : req.str("translationTargetLanguage");
        if (language != null) {
            user.addProperty("translationLanguage", language);
        }
        if (req.object("data") != null) {
            user.add("data", req.object("data"));
        }
        if (req.file != null) {
            user.addProperty("profileImageUrl", server.storeFile(req.fileName, req.file));
        }
    }
}
