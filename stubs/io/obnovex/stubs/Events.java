package io.obnovex.stubs;

import static io.obnovex.stubs.ChatServer.obj;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.MockResponse;

/**
 * Stand-in for the chat server's real-time side: the notification socket (the first frame
 * authenticates it; each user gets the events that concern them as {uid,type,timestamp,data}, kept
 * and replayed after ?timestamp=), the stored notifications behind push links, the push (FCM)
 * stand-in that records what would be pushed, and the WebRTC relay between users' sockets.
 */
public final class Events {
    private final ChatServer server;
    private final Map<String, List<JsonObject>> logs = new HashMap<>();
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();
    private final Map<String, JsonObject> notifications = new HashMap<>();
    private final Map<String, String> notificationOwners = new HashMap<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private long lastUid;

    Events(ChatServer server) {
        this.server = server;
    }

    /**
     * Each push the server would have sent: {token, sound, data}, where data is what FCM delivers
     * to the app: {"obnovex": "{uid,type,notificationLink}"}.
     */
    public List<JsonObject> pushes() {
        synchronized (server) {
            return new ArrayList<>(pushes);
        }
    }

    public boolean isConnected(String userId) {
        synchronized (server) {
            return !sockets.getOrDefault(userId, List.of()).isEmpty();
        }
    }

    /** Drops the user's connections without a close handshake, as a lost network would. */
    public void dropConnections(String userId) {
        synchronized (server) {
            for (WebSocket socket : new ArrayList<>(sockets.getOrDefault(userId, List.of()))) {
                ((RealWebSocket) socket).failWebSocket(new IOException("connection dropped"), null);
            }
        }
    }

    void disconnect(String userId) {
        sockets.getOrDefault(userId, List.of()).forEach(socket -> socket.close(1000, "session ended"));
        sockets.remove(userId);
    }

    MockResponse upgrade(String timestamp) {
        return new MockResponse().withWebSocketUpgrade(new Listener(timestamp == null ? 0 : Long.parseLong(timestamp)));
    }

    JsonObject notification(String id, String userId) {
        return userId.equals(notificationOwners.get(id)) ? notifications.get(id) : null;
    }

    /**
     * Sends an event to a user and keeps it for replay and for its push link. A push is recorded
     * when the user has an FCM token, push on, and (for a channel) the channel's push on.
     */
    void send(String to, String type, JsonObject data, boolean channelPush, String sound) {
        JsonObject frame = frame(type, data);
        logs.computeIfAbsent(to, id -> new ArrayList<>()).add(frame);
        sockets.getOrDefault(to, List.of()).forEach(socket -> socket.send(frame.toString()));
        store(to, frame, channelPush, sound);
    }

    private JsonObject frame(String type, JsonObject data) {
        return obj("uid", "ev" + (++lastUid), "type", type, "timestamp", server.now(), "data", data);
    }

    private void store(String to, JsonObject frame, boolean channelPush, String sound) {
        String uid = frame.get("uid").getAsString();
        String type = frame.get("type").getAsString();
        notifications.put(uid, obj("id", uid, "type", type, "data", frame.get("data")));
        notificationOwners.put(uid, to);
        JsonObject user = server.users.get(to);
        String token = server.userRoutes.fcmTokens.get(to);
        if (token != null && channelPush && user.get("pushEnabled").getAsBoolean()) {
            String link = server.baseUrl() + "/users/notifications/" + uid;
            JsonObject data = obj("obnovex", obj("uid", uid, "type", type, "notificationLink", link).toString());
            pushes.add(obj("token", token, "sound", sound, "data", data));
        }
    }

    /** Relays a signalling frame to the callee, with the caller filled in; an offer is also kept. */
    private void relay(String from, JsonObject frame) {
        String type = frame.get("type").getAsString();
        JsonObject webRtc = frame.getAsJsonObject("data").getAsJsonObject("webRtc");
        String callee = webRtc.get("calleeId").getAsString();
        webRtc.addProperty("callerId", from);
        JsonObject relayed = frame(type, obj("webRtc", webRtc));
        sockets.getOrDefault(callee, List.of()).forEach(socket -> socket.send(relayed.toString()));
        if (type.equals("offer") && server.users.containsKey(callee)) {
            store(callee, relayed, true, null);
        }
    }

    private final class Listener extends WebSocketListener {
        private final long since;
        private String userId;

        Listener(long since) {
            this.since = since;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            synchronized (server) {
                JsonObject frame = ChatServer.GSON.fromJson(text, JsonObject.class);
                if (userId != null) {
                    relay(userId, frame);
                    return;
                }
                String token = frame.has("sessionToken") && !frame.get("sessionToken").isJsonNull()
                        ? frame.get("sessionToken").getAsString() : null;
                userId = server.userOfToken(token);
                if (userId == null) {
                    socket.close(4001, "auth failed");
                    return;
                }
                sockets.computeIfAbsent(userId, id -> new ArrayList<>()).add(socket);
                if (since > 0) {
                    for (JsonObject event : logs.getOrDefault(userId, List.of())) {
                        if (event.get("timestamp").getAsLong() >= since) {
                            socket.send(event.toString());
                        }
                    }
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, reason);
            closed(socket);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            closed(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            closed(socket);
        }

        private void closed(WebSocket socket) {
            synchronized (server) {
                if (userId != null && sockets.containsKey(userId)) {
                    sockets.get(userId).remove(socket);
                }
            }
        }
    }
}
