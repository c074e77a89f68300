/*
 * Helpers that every test here uses to drive the SDK against the JVM's single ChatServer.
 * Asynchronous SDK calls take a Result or Pair callback: ok, failed and pair create one, pass it
 * into the call, then block in waitFor, which keeps running the Robolectric main looper until the
 * callback sets done. Peer plays another user, using its own session token for the server's REST
 * paths and, after connect, its notification socket. unique appends a shared counter, so ids built
 * from the same name differ across tests in the JVM.
 */
package io.obnovex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleInitializer;
import androidx.startup.InitializationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.obnovex.entity.user.TPUser;
import io.obnovex.params.TPLoginParams;
import io.obnovex.stubs.AndroidKeyStoreStandIn;
import io.obnovex.stubs.ChatServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the one replacement server of the test JVM with the SDK's base URL setting
 * pointed at it, the keystore stand-in installed, waiting on the main looper, and other users
 * acting through the server.
 */
public final class Sdk {
    /**
     * Shared by all tests in the JVM; incrementAndGet keeps suffixes distinct even across threads.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final Gson GSON = new Gson();

    public static ChatServer server() {
        // Installed on every call, before the server is returned, so SDK work after any helper
        // call has the keystore class in place.
        AndroidKeyStoreStandIn.install();
        return ChatServer.get();
    }

    /** The server started, then ObnoVex.init as an app calls it. */
    public static ChatServer init() {
        ChatServer server = server();
        // An init that returns false fails the test here rather than at some later call.
        assertTrue(ObnoVex.init(RuntimeEnvironment.getApplication(), "test-app"));
        return server;
    }

    public static String unique(String name) {
        // For example, unique("fcm") gives "fcm-1" the first time the counter is used and "fcm-2"
        // next, whatever the names.
        return name + "-" + COUNTER.incrementAndGet();
    }

    /** init, then an anonymous login of a new user; returns the user. */
    public static TPUser loggedIn(String name) {
        init();
        Result<TPUser> login = new Result<>();
        // The login id is unique(name) while the display name is the plain name.
        ObnoVex.login(new TPLoginParams.Builder(unique(name), TPLoginParams.LoginType.ANONYMOUS).setUserName(name).build(), login);
        return login.get();
    }

    /** Runs the main looper, its clock moving on, until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline 10 000 ms after the first check.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Each pass moves the main looper's clock 50 ms ahead and runs the tasks due in that
            // span, so SDK timers fire without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep lets HTTP and socket threads make progress between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Interruption becomes an unchecked exception, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts ProcessLifecycleOwner as an app's startup does: InitializationProvider and its meta-data. */
    public static void startProcessLifecycle() {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.packageName = app.getPackageName();
        info.name = InitializationProvider.class.getName();
        info.authority = app.getPackageName() + ".androidx-startup";
        info.metaData = new Bundle();
        // The meta-data names ProcessLifecycleInitializer with the "androidx.startup" value, the
        // form InitializationProvider reads to find the initializers it runs.
        info.metaData.putString(ProcessLifecycleInitializer.class.getName(), "androidx.startup");
        // The provider record is registered with the package manager before the provider is
        // created, so the provider can find its own meta-data when it starts.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(InitializationProvider.class).create(info);
    }

    /** The data of each push recorded for the FCM token, as an app's messaging service gets it. */
    public static Map<String, String> lastPush(String token) {
        // Stays null when no push matches the token.
        Map<String, String> data = null;
        // Every push is scanned, and a later match replaces an earlier one, so the map comes from
        // the last matching push; only its "obnovex" entry is copied.
        for (JsonObject push : server().events().pushes()) {
            if (token.equals(push.get("token").getAsString())) {
                data = new HashMap<>();
                data.put("obnovex", push.getAsJsonObject("data").get("obnovex").getAsString());
            }
        }
        return data;
    }

    public static int pushCount(String token) {
        // Counts only the pushes for this token; tests compare the count before and after an
        // action.
        return (int) server().events().pushes().stream().filter(p -> token.equals(p.get("token").getAsString())).count();
    }

    /** A new file holding the text, as an app would upload it. */
    public static File file(String text) throws IOException {
        File file = File.createTempFile("upload", ".txt");
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** The body served at the URL, such as an uploaded file. */
    public static String fetch(String url) throws IOException {
        // Uses Peer's client with no Authorization header.
        try (Response response = Peer.HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    /** Makes the call with a new Result and waits for its value. */
    @SuppressWarnings("unchecked")
    public static <T> T ok(Consumer<Result> call) {
        // The raw Consumer<Result> lets one lambda pass the Result to any SDK call, whatever its
        // callback's type parameter; the unchecked conversion to T happens on return.
        Result<T> result = new Result<>();
        call.accept(result);
        return result.get();
    }

    /** Makes the call with a new Result and waits for its failure. */
    public static <T> Result<T> failed(Consumer<Result> call) {
        Result<T> result = new Result<>();
        call.accept(result);
        // failure() fails the test if the call succeeded instead.
        return result.failure();
    }

    /** Makes a two-value call with a new Pair and waits for its values. */
    public static <T, S> Pair<T, S> pair(Consumer<Pair> call) {
        Pair<T, S> result = new Pair<>();
        call.accept(result);
        // get() waits and throws if the call failed; the Pair itself is returned so callers can
        // read both value and second.
        result.get();
        return result;
    }

    /** A callback that records its outcome. */
    public static class Result<T> implements ObnoVex.CallbackListener<T> {
        /**
         * value is set on success, code and error on failure, and done in both cases; get and
         * failure wait on done.
         */
        public T value;
        public int code;
        public Exception error;
        public boolean done;

        @Override
        public void onSuccess(T t) {
            value = t;
            done = true;
        }

        @Override
        public void onFailure(int code, Exception e) {
            this.code = code;
            error = e;
            done = true;
        }

        /** Waits for success and returns the value. */
        public T get() {
            waitFor(() -> done);
            // Failure is recognised by a non-null error; the AssertionError carries the code and
            // keeps the exception as its cause.
            if (error != null) {
                throw new AssertionError("failed with " + code, error);
            }
            return value;
        }

        /** Waits for a failure and returns this. */
        public Result<T> failure() {
            waitFor(() -> done);
            if (error == null) {
                fail("expected a failure, got " + value);
            }
            return this;
        }
    }

    /** A callback with two values, such as a page and its hasNext. */
    public static final class Pair<T, S> extends Result<T> implements ObnoVex.TPCallbackListener<T, S> {
        /**
         * The second callback value, such as hasNext for a page.
         */
        public S second;

        @Override
        public void onSuccess(T t, S s) {
            // second is set before the one-argument onSuccess sets done, so a waiter never sees
            // done while second is still unset.
            second = s;
            onSuccess(t);
        }
    }

    /** Another user, acting through the server over HTTP and its own socket. */
    public static final class Peer {
        /**
         * One client serves every peer and fetch.
         */
        private static final OkHttpClient HTTP = new OkHttpClient();
        public final String id;
        /**
         * Socket frames in arrival order; tests poll this queue with a timeout.
         */
        public final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        private final String token;
        private WebSocket socket;

        public Peer(String name) {
            id = unique(name);
            JsonObject body = new JsonObject();
            body.addProperty("userId", id);
            body.addProperty("deviceId", "peer-device");
            body.addProperty("username", name);
            // Login happens in the constructor, so every Peer holds a session token before its
            // first call.
            token = call("POST", "/users/login/anonymous", body).get("sessionToken").getAsString();
        }

        /** One REST call; fails on anything but 2xx. */
        public JsonObject call(String method, String path, JsonObject body) {
            // With no body given, the request is built with a null body, as GET calls need.
            RequestBody requestBody = body == null ? null
                    : RequestBody.create(body.toString(), MediaType.parse("application/json"));
            Request request = new Request.Builder().url(server().baseUrl() + path)
                    .header("Authorization", "Bearer " + token).method(method, requestBody).build();
            try (Response response = HTTP.newCall(request).execute()) {
                String text = response.body().string();
                if (!response.isSuccessful()) {
                    // Any non-2xx reply throws AssertionError with status and body, failing the
                    // test at the call.
                    throw new AssertionError(response.code() + " " + text);
                }
                return GSON.fromJson(text, JsonObject.class);
            } catch (IOException e) {
                // I/O errors become unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }

        public JsonObject post(String path, Object... keysAndValues) {
            // Arguments go in key, value order, for example "text", "hi", "type", "text".
            return call("POST", path, ChatServer.obj(keysAndValues));
        }

        /** Opens this user's notification socket; frames from the server land in frames. */
        public void connect() {
            // Replacing the leading "http" turns http into ws and https into wss.
            String url = server().baseUrl().replaceFirst("^http", "ws") + "/users/ws/notifications";
            JsonObject auth = new JsonObject();
            auth.addProperty("sessionToken", token);
            socket = HTTP.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    frames.add(GSON.fromJson(text, JsonObject.class));
                }
            });
            // The first frame sends the session token on the socket.
            socket.send(auth.toString());
            // Returns only once the server sees this user connected, so frames sent next come from
            // a known connection.
            waitFor(() -> server().events().isConnected(id));
        }

        public void send(JsonObject frame) {
            socket.send(frame.toString());
        }
    }
}
