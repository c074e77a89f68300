package io.obnovex.internal.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.obnovex.ObnoVex;
import io.obnovex.util.Logger;
import io.obnovex.util.SecureSharedPreference;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.Buffer;

import org.json.JSONObject;

/**
 * Thin OkHttp singleton wrapper for ObnoVex HTTP calls.
 * <p>
 * Provides:
 * - JSON GET/POST/PUT/DELETE helpers
 * - Multipart POST (JSON + file)
 * - WebSocket connection helper
 * - Authorization via Bearer session token
 * - Simple logging interceptor
 * <p>
 * All external callbacks are delivered on the main (UI) thread
 * via an internal Handler.
 */
public class OkHttpUtil {

    // Reusable JSON media type constant.
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final Gson mGson = new Gson();
    /**
     * Paths are appended by plain concatenation with no separator added, so they start with "/",
     * as in "/users".
     */
    private static String mBaseUrl = System.getProperty("obnovex.baseUrl", "https://api.obnovex.io/v1.4");
    private static String mWssBaseUrl = System.getProperty("obnovex.wssBaseUrl", "wss://ws.api.obnovex.io/v1.4");

    // Session token used for authenticated requests.
    private static String mSessionToken;

    // Session id, separate from the sessionToken.
    private static String mSessionId;

    // App id sent in the "app-id" header.
    private static String mAppId;

    // Handler for delivering responses/exceptions back to the main thread.
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    // Shared OkHttpClient with reasonable timeouts.
    private static final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .pingInterval(5, TimeUnit.SECONDS) // WS keepalive ping interval
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(new LoggingInterceptor())
            .build();


    /**
     * Initializes the util with the ObnoVex application ID.
     * Also clears any previous session token.
     */
    public static void init(String appId) {
        mAppId = appId;
        // Clearing the token makes the next request reload it from encrypted preferences;
        // mSessionId is left unchanged.
        mSessionToken = null;
    }

    /**
     * Sets the session token used for authorized requests.
     */
    public static void setSessionToken(String sessionToken) {
        mSessionToken = sessionToken;
    }

    /**
     * Returns the current session token.
     */
    public static String getSessionToken() {
        return mSessionToken;
    }

    /**
     * Sets the session id.
     */
    public static void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    /**
     * Returns the current session id.
     */
    public static String getSessionId() {
        return mSessionId;
    }

    /**
     * Returns the app id configured by {@link #init(String)}.
     */
    public static String getAppId() {
        return mAppId;
    }

    /**
     * HTTP GET that expects string response body (caller decides how to parse).
     * Callback is delivered on the main thread.
     */
    public static void get(String path, OkHttpCallback<String> listener) {
        Request.Builder request = new Request.Builder().get().url(mBaseUrl + path);
        // Adds the Authorization header. When no token is in memory, this reads preferences on the
        // calling thread.
        setSessionToken(request);
        if (!TextUtils.isEmpty(mAppId)) {
            request.addHeader("app-id", mAppId);
        }

        mClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Code 0 marks a transport failure with no HTTP status, such as a timeout or a
                // refused connection.
                mHandler.post(() -> listener.onException(0, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's background thread. string() does network I/O
                // and closes the body, so it cannot move into the main-thread runnable.
                final String responseString = response.body().string();

                mHandler.post(() -> {
                    // An exception thrown by listener.onResponse is also caught below, so a
                    // listener can see onResponse followed by onException with the HTTP status.
                    try {
                        // Success path: pass raw response string to listener.
                        if (response.isSuccessful()) {
                            listener.onResponse(responseString);
                        } else {
                            // Error path: expect server to send {code, message} JSON.
                            JsonObject jsonObject = mGson.fromJson(responseString, JsonObject.class);
                            // An error body that is not JSON, or lacks code or message, throws
                            // here and is reported with the HTTP status instead.
                            int code = jsonObject.get("code").getAsInt();
                            String message = jsonObject.get("message").getAsString();
                            listener.onException(code, new Exception(message));
                        }
                    } catch (Exception e) {
                        // Anything thrown above is treated as a processing error.
                        listener.onException(response.code(), e);
                    }
                });
            }
        });
    }

    /**
     * HTTP GET on a full URL that expects string response body (caller decides how to parse).
     * Callback is delivered on the main thread.
     */
    public static void getNotification(String path, OkHttpCallback<String> listener) {
        // The path is used as a complete URL without mBaseUrl, yet it still carries the Bearer
        // token and app-id headers.
        Request.Builder request = new Request.Builder().get().url(path);
        setSessionToken(request);
        if (!TextUtils.isEmpty(mAppId)) {
            request.addHeader("app-id", mAppId);
        }

        mClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(() -> listener.onException(0, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseString = response.body().string();

                mHandler.post(() -> {
                    try {
                        // Success path: pass raw response string to listener.
                        if (response.isSuccessful()) {
                            listener.onResponse(responseString);
                        } else {
                            // Error path: expect server to send {code, message} JSON.
                            JsonObject jsonObject = mGson.fromJson(responseString, JsonObject.class);
                            int code = jsonObject.get("code").getAsInt();
                            String message = jsonObject.get("message").getAsString();
                            listener.onException(code, new Exception(message));
                        }
                    } catch (Exception e) {
                        // Anything thrown above is treated as a processing error.
                        listener.onException(response.code(), e);
                    }
                });
            }
        });
    }

    /**
     * HTTP PUT with JSON body; expects string response body.
     * Callback is delivered on the main thread.
     */
    public static void put(String path, String postContent, OkHttpCallback<String> listener) {
        // Same response handling as get: code 0 for transport failures, the server's code for JSON
        // errors, the HTTP status otherwise.
        Request.Builder request = new Request.Builder()
                .put(RequestBody.create(JSON, postContent))
                .url(mBaseUrl + path);
        setSessionToken(request);
        if (!TextUtils.isEmpty(mAppId)) {
            request.addHeader("app-id", mAppId);
        }

        mClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(() -> listener.onException(0, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseString = response.body().string();

                mHandler.post(() -> {
                    try {
                        if (response.isSuccessful()) {
                            listener.onResponse(responseString);
                        } else {
                            JsonObject jsonObject = mGson.fromJson(responseString, JsonObject.class);
                            int code = jsonObject.get("code").getAsInt();
                            String message = jsonObject.get("message").getAsString();
                            listener.onException(code, new Exception(message));
                        }
                    } catch (Exception e) {
                        listener.onException(response.code(), e);
                    }
                });
            }
        });
    }

    /**
     * HTTP DELETE; expects string response body.
     * Callback is delivered on the main thread.
     */
    public static void delete(String path, OkHttpCallback<String> listener) {
        // Same response handling and error codes as get.
        Request.Builder request = new Request.Builder()
                .delete()
                .url(mBaseUrl + path);
        setSessionToken(request);
        if (!TextUtils.isEmpty(mAppId)) {
            request.addHeader("app-id", mAppId);
        }

        mClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(() -> listener.onException(0, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseString = response.body().string();

                mHandler.post(() -> {
                    try {
                        if (response.isSuccessful()) {
                            listener.onResponse(responseString);
                        } else {
                            JsonObject jsonObject = mGson.fromJson(responseString, JsonObject.class);
                            int code = jsonObject.get("code").getAsInt();
                            String message = jsonObject.get("message").getAsString();
                            listener.onException(code, new Exception(message));
                        }
                    } catch (Exception e) {
                        listener.onException(response.code(), e);
                    }
                });
            }
        });
    }

    /**
     * HTTP POST with JSON body; expects string response body.
     * Callback is delivered on the main thread.
     */
    public static void postJson(String path, String postContent, OkHttpCallback<String> listener) {
        // Same response handling and error codes as get.
        Request.Builder request = new Request.Builder()
                .post(RequestBody.create(JSON, postContent))
                .url(mBaseUrl + path);
        setSessionToken(request);
        if (!TextUtils.isEmpty(mAppId)) {
            request.addHeader("app-id", mAppId);
        }

        mClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(() -> listener.onException(0, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseString = response.body().string();

                mHandler.post(() -> {
                    try {
                        if (response.isSuccessful()) {
                            listener.onResponse(responseString);
                        } else {
                            JsonObject jsonObject = mGson.fromJson(responseString, JsonObject.class);
                            int code = jsonObject.get("code").getAsInt();
                            String message = jsonObject.get("message").getAsString();
                            listener.onException(code, new Exception(message));
                        }
                    } catch (Exception e) {
                        listener.onException(response.code(), e);
                    }
                });
            }
        });
    }

    /**
     * Multipart POST that:
     * - Builds a form-data body from a JSON string (all keys/values are added as parts),
     * - Adds a file part with name="file".
     */
    public static void postJsonMultipart(String path, String jsonString, File file, OkHttpCallback<String> listener) {
        // This early failure, like the catch below, calls the listener on the calling thread
        // rather than through mHandler.
        if (file == null || !file.exists()) {
            listener.onException(0, new Exception("File is null or does not exist."));
            return;
        }

        try {
            // Build multipart body. We add text fields from the JSON string first,
            // then attach binary under part name "file".
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            // Convert JSON string to key/value parts.
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                // Every value is sent as text: numbers become their digits and nested objects or
                // arrays their JSON text, so {"n":1} gives part "n" with value "1".
                String value = jsonObject.get(key).toString();
                bodyBuilder.addFormDataPart(key, value);
            }

            // Attach the file under the part name "file".
            bodyBuilder.addFormDataPart("file",
                    file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            // The file is read only when OkHttp writes the request on its background thread, and
            // its part is typed application/octet-stream.
            RequestBody body = bodyBuilder.build();

            Request.Builder request = new Request.Builder().post(body).url(mBaseUrl + path);
            setSessionToken(request);
            if (!TextUtils.isEmpty(mAppId)) {
                request.addHeader("app-id", mAppId);
            }

            mClient.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mHandler.post(() -> listener.onException(0, e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String responseString = response.body().string();

                    mHandler.post(() -> {
                        try {
                            if (response.isSuccessful()) {
                                listener.onResponse(responseString);
                            } else {
                                JsonObject jsonObjectError = mGson.fromJson(responseString, JsonObject.class);
                                int code = jsonObjectError.get("code").getAsInt();
                                String message = jsonObjectError.get("message").getAsString();
                                listener.onException(code, new Exception(message));
                            }
                        } catch (Exception e) {
                            listener.onException(response.code(), e);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Invalid JSON input lands here as a JSONException, reported with code 0 on the
            // calling thread.
            listener.onException(0, e);
        }
    }

    /**
     * Opens a WebSocket connection to the given path with the configured base WS URL.
     * Caller is responsible for handling messages, lifecycle, and reconnection logic if needed.
     */
    public static WebSocket ws(String path, WebSocketListener listener) {
        // No Authorization or app-id header is added here. The path is appended to mWssBaseUrl,
        // and the client's 5-second ping keeps the socket alive.
        Request.Builder requestBuilder = new Request.Builder().url(mWssBaseUrl + path);
        return mClient.newWebSocket(requestBuilder.build(), listener);
    }

    /**
     * Adds the Bearer Authorization header, loading the session token from
     * encrypted preferences when none is held in memory.
     */
    private static void setSessionToken(Request.Builder request) {
        // Runs on the thread that issues the request; ObnoVex.getContext() must be non-null
        // whenever no token is held in memory.
        if (!TextUtils.isEmpty(mSessionToken)) {
            // Sets a bearer token for authentication.
            request.addHeader("Authorization", "Bearer " + mSessionToken);
        } else {
            // No token in memory: use the one stored in encrypted preferences.
            mSessionToken = SecureSharedPreference.wrap(ObnoVex.getContext().getSharedPreferences("encryptToken", Context.MODE_PRIVATE)
            ).get("sessionToken", "");

            // A loaded token is cached in mSessionToken, so later requests skip the read. With
            // nothing stored, the header is "Bearer " with an empty token, and the next request
            // reads preferences again.
            request.addHeader("Authorization", "Bearer " + mSessionToken);
        }
    }

    /**
     * Logs request/response details using {@link Logger} for debugging.
     */
    public static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // t1 is taken before the request logging, so the reported time includes copying the
            // body into the buffer.
            long t1 = System.nanoTime();
            // Keep the bearer token out of the log.
            Headers requestHeaders = request.headers();
            if (requestHeaders.get("Authorization") != null) {
                requestHeaders = requestHeaders.newBuilder().set("Authorization", "<redacted>").build();
            }
            // chain.connection() is null when this is registered as an application interceptor;
            // only network interceptors see a connection.
            Logger.log(String.format("--> Sending request %s on %s%n%s",
                    request.url(), chain.connection(), requestHeaders));

            // Log request body by writing to a Buffer.
            Buffer buffer = new Buffer();
            if (request.body() != null) {
                // Writing the body copies all of it into memory, including the whole file part of
                // a multipart upload.
                request.body().writeTo(buffer);
            }
            Logger.log(buffer.readUtf8());

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            // Converts nanoseconds to milliseconds: a gap of 12,500,000 ns logs as 12.5ms.
            Logger.log(String.format("<-- Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));

            // Log response body by reading and then re-creating the body.
            MediaType mediaType = response.body().contentType();
            // string() consumes and closes the body, so the content is wrapped in a new body;
            // returning the original would hand callers an already-read stream.
            String content = response.body().string();
            Logger.log(content);
            ResponseBody wrappedBody = ResponseBody.create(mediaType, content);
            return response.newBuilder().body(wrappedBody).build();
        }
    }
}
