package io.obnovex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the ObnoVex chat server: an in-process okhttp3 MockWebServer on 127.0.0.1 that keeps
 * users, sessions, channels, members, messages, files and notifications in memory. This file holds
 * the transport: routing, Bearer JWT sessions, request parsing, errors and uploaded files. The routes
 * live in UserRoutes, ChannelRoutes and MessageRoutes; the socket, events and pushes in Events.
 */
public final class ChatServer {
    private static ChatServer instance;

    static final Gson GSON = new Gson();
    final MockWebServer web = new MockWebServer();
    final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> loginTokens = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Events events = new Events(this);
    final UserRoutes userRoutes = new UserRoutes(this);
    final ChannelRoutes channelRoutes = new ChannelRoutes(this);
    final MessageRoutes messageRoutes = new MessageRoutes(this);
    /** Largest page a list route returns. */
    int pageSize = 20;
    private long lastTime;

    /**
     * The one server of this JVM, started on first use. The SDK's base URL settings point at it.
     */
    public static synchronized ChatServer get() {
        if (instance == null) {
            instance = new ChatServer();
            try {
                instance.web.start(InetAddress.getByName("127.0.0.1"), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("obnovex.baseUrl", instance.baseUrl());
            System.setProperty("obnovex.wssBaseUrl", instance.baseUrl().replaceFirst("^http", "ws"));
        }
        return instance;
    }

    private ChatServer() {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
    }

    public String baseUrl() {
        return web.url("/v1.4").toString();
    }

    /** The sign-in stand-in accepts this login token for this user, and no other. */
    public synchronized void acceptLoginToken(String userId, String loginToken) {
        loginTokens.put(userId, loginToken);
    }

    public synchronized void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Events events() {
        return events;
    }

    /** Milliseconds, strictly increasing, so events and messages keep their order. */
    synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        try {
            Req req = new Req(this, request);
            if (req.is("GET", "users/ws/notifications")) {
                return events.upgrade(req.query("timestamp"));
            }
            if (req.is("GET", "files/*")) {
                byte[] bytes = files.get(req.arg(0));
                if (bytes == null) {
                    throw new ApiError(404, "file not found");
                }
                return new MockResponse().setBody(new Buffer().write(bytes));
            }
            JsonObject result = userRoutes.handle(req);
            if (result == null) {
                result = channelRoutes.handle(req);
            }
            if (result == null) {
                result = messageRoutes.handle(req);
            }
            if (result == null) {
                throw new ApiError(404, "no route for " + request.getMethod() + " " + req.path);
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(result.toString());
        } catch (ApiError e) {
            JsonObject body = new JsonObject();
            body.addProperty("code", e.status * 100);
            body.addProperty("message", e.getMessage());
            return new MockResponse().setResponseCode(e.status).setBody(body.toString());
        } catch (RuntimeException | IOException e) {
            JsonObject body = new JsonObject();
            body.addProperty("code", 40000);
            body.addProperty("message", "bad request: " + e);
            return new MockResponse().setResponseCode(400).setBody(body.toString());
        }
    }

    // ---- sessions ----

    /** Starts a session for the user and returns {sessionId, sessionToken}. */
    JsonObject newSession(String userId) {
        String sessionId = UUID.randomUUID().toString();
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", userId);
        claims.addProperty("sid", sessionId);
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + 3600);
        String unsigned = b64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        String token = unsigned + "." + b64(hmac("HmacSHA256", unsigned));
        sessions.put(token, userId);
        JsonObject session = new JsonObject();
        session.addProperty("sessionId", sessionId);
        session.addProperty("sessionToken", token);
        return session;
    }

    /** The user of a valid, unexpired session token, or null. */
    String userOfToken(String token) {
        String userId = token == null ? null : sessions.get(token);
        if (userId == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (!b64(hmac("HmacSHA256", parts[0] + "." + parts[1])).equals(parts[2])) {
            return null;
        }
        JsonObject claims = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8), JsonObject.class);
        return claims.get("exp").getAsLong() * 1000 > System.currentTimeMillis() ? userId : null;
    }

    void endSessions(String userId) {
        sessions.values().removeIf(userId::equals);
    }

    byte[] hmac(String algorithm, String text) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secret, algorithm));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- shared helpers ----

    /** Stores an uploaded file and returns the URL that serves it back. */
    String storeFile(String name, byte[] bytes) {
        String id = UUID.randomUUID() + "-" + name;
        files.put(id, bytes);
        return web.url("/v1.4/files/" + id).toString();
    }

    JsonObject user(String userId) {
        JsonObject user = users.get(userId);
        if (user == null) {
            throw new ApiError(404, "user not found: " + userId);
        }
        return user;
    }

    /** One page of items in their order, after the item whose id is lastId; puts hasNext. */
    <T> List<T> page(List<T> items, Function<T, String> id, String lastId, JsonObject response) {
        int start = 0;
        if (lastId != null) {
            for (int i = 0; i < items.size(); i++) {
                if (lastId.equals(id.apply(items.get(i)))) {
                    start = i + 1;
                }
            }
        }
        int end = Math.min(items.size(), start + pageSize);
        response.addProperty("hasNext", end < items.size());
        return new ArrayList<>(items.subList(Math.min(start, end), end));
    }

    /** An object of the given keys and values; values that are not JSON go through Gson. */
    public static JsonObject obj(Object... keysAndValues) {
        JsonObject result = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            result.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value
                    : GSON.toJsonTree(value));
        }
        return result;
    }

    /** A refusal: the client gets the HTTP status and {"code": status * 100, "message"}. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One request: method, path below /v1.4, query, and its fields from a JSON or multipart body.
     * The caller is known once auth() has passed.
     */
    static final class Req {
        final String method;
        final String path;
        final List<String> segments = new ArrayList<>();
        final HttpUrl url;
        final JsonObject body;
        final List<String> args = new ArrayList<>();
        final String bearer;
        String fileName;
        byte[] file;
        private final ChatServer server;

        Req(ChatServer server, RecordedRequest request) throws IOException {
            this.server = server;
            method = request.getMethod();
            url = request.getRequestUrl();
            List<String> all = url.pathSegments();
            segments.addAll(all.subList(1, all.size()));
            path = String.join("/", segments);
            String authorization = request.getHeader("Authorization");
            bearer = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7).trim() : null;
            String contentType = request.getHeader("Content-Type");
            Buffer buffer = request.getBody();
            if (contentType != null && contentType.startsWith("multipart/")) {
                body = new JsonObject();
                String boundary = contentType.replaceFirst(".*boundary=", "");
                try (MultipartReader reader = new MultipartReader(buffer, boundary)) {
                    MultipartReader.Part part;
                    while ((part = reader.nextPart()) != null) {
                        String disposition = part.headers().get("Content-Disposition");
                        String name = disposition.replaceFirst(".*name=\"([^\"]*)\".*", "$1");
                        if (disposition.contains("filename=")) {
                            fileName = disposition.replaceFirst(".*filename=\"([^\"]*)\".*", "$1");
                            file = part.body().readByteArray();
                        } else {
                            body.addProperty(name, part.body().readUtf8());
                        }
                    }
                }
            } else {
                String text = buffer.readUtf8();
                body = text.isEmpty() ? new JsonObject() : GSON.fromJson(text, JsonObject.class);
            }
        }

        /** True when the method matches and the path matches the pattern, '*' taking one segment. */
        boolean is(String method, String pattern) {
            String[] parts = pattern.split("/");
            if (!this.method.equals(method) || parts.length != segments.size()) {
                return false;
            }
            List<String> found = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) {
                    found.add(segments.get(i));
                } else if (!parts[i].equals(segments.get(i))) {
                    return false;
                }
            }
            args.clear();
            args.addAll(found);
            return true;
        }

        String arg(int index) {
            return args.get(index);
        }

        /** The query value, or null when absent, empty or the literal "null". */
        String query(String key) {
            String value = url.queryParameter(key);
            return value == null || value.isEmpty() || value.equals("null") ? null : value;
        }

        /** The caller of a valid session; 401 otherwise. */
        String auth() {
            String userId = server.userOfToken(bearer);
            if (userId == null || !server.users.containsKey(userId)) {
                throw new ApiError(401, "invalid session");
            }
            return userId;
        }

        boolean has(String key) {
            return str(key) != null;
        }

        /** A field as text, null when absent, JSON null, empty, or "null" from a multipart part. */
        String str(String key) {
            JsonElement element = body.get(key);
            if (element == null || element.isJsonNull()) {
                return null;
            }
            String value = element.getAsString();
            return value.isEmpty() || value.equals("null") ? null : value;
        }

        boolean bool(String key) {
            return has(key) && body.get(key).getAsBoolean();
        }

        int integer(String key, int fallback) {
            return has(key) ? body.get(key).getAsInt() : fallback;
        }

        /** An object field, given as JSON or as the JSON text of a multipart part. */
        JsonObject object(String key) {
            JsonElement element = body.get(key);
            if (element == null || element.isJsonNull()) {
                return null;
            }
            return element.isJsonObject() ? element.getAsJsonObject()
                    : GSON.fromJson(element.getAsString(), JsonObject.class);
        }

        /** A list field, given as a JSON array or comma-joined in a multipart part. */
        List<String> list(String key) {
            List<String> result = new ArrayList<>();
            JsonElement element = body.get(key);
            if (element != null && element.isJsonArray()) {
                element.getAsJsonArray().forEach(e -> result.add(e.isJsonNull() ? null : e.getAsString()));
            } else if (has(key)) {
                for (String item : str(key).split(",")) {
                    if (!item.isEmpty()) {
                        result.add(item);
                    }
                }
            }
            return result;
        }
    }
}
