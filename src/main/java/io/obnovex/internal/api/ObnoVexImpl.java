/*
 * Wraps a channel-and-messaging service's REST and WebSocket endpoints behind static methods. Each
 * method builds a JSON body or query string, hands it to OkHttpUtil, parses the raw response
 * string into a Gson JsonObject and forwards it, or the error, to the caller's OkHttpCallback. The
 * login methods pass the returned session id and token to setSessionProperties, which stores them
 * and updates OkHttpUtil so later requests carry them; logout and deleteUser clear that in-memory
 * pair again. getWssNotifications keeps one shared WebSocket in a static field. It relays
 * call-signalling frames through the sendType LiveData and all other frames to its listener, and
 * grows a static back-off value on each failure.
 */
package io.obnovex.internal.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import io.obnovex.ObnoVex;
import io.obnovex.entity.channel.TPChannel;
import io.obnovex.entity.channel.TPMember;
import io.obnovex.entity.channel.TPMessage;
import io.obnovex.entity.user.TPUser;
import io.obnovex.internal.http.OkHttpCallback;
import io.obnovex.internal.http.OkHttpUtil;
import io.obnovex.util.CommonUtil;
import io.obnovex.util.JWTDecoder;
import io.obnovex.util.Logger;
import io.obnovex.util.SecureSharedPreference;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ObnoVexImpl {
    private final static String TAG = "ObnoVexImpl!!";
    /**
     * One Gson instance serves every parse in the class. Gson is thread-safe, so callbacks
     * arriving on OkHttp's worker threads can share it without locking.
     */
    private static final Gson mGson = new Gson();
    /**
     * Read once during class initialization, so ObnoVex must already hold a context the first time
     * any member of this class is touched. It is used for the preference file below and for every
     * CommonUtil.setProperty call.
     */
    private static final Context mContext = ObnoVex.getContext();

    /**
     * Private preference file that setSessionProperties wraps with SecureSharedPreference to hold
     * the session token. It is opened during class initialization together with mContext, so both
     * depend on the same context being ready.
     */
    private static SharedPreferences preferences = mContext.getSharedPreferences("encryptToken", Context.MODE_PRIVATE);

    /**
     * Back-off value for the notification socket. It is zero after a successful open, 1000 after
     * the first failure, then doubles on each further failure up to 64000, giving the sequence
     * 1000, 2000, 4000, 8000, 16000, 32000, 64000, 64000. It is static, so it carries across
     * separate getWssNotifications calls until a connection opens.
     */
    private static int mBackOffTime = 0;
    /**
     * The single shared notification socket; while it is non-null, getWssNotifications returns
     * early. onClosed and onFailure reset it to null, and setWebSocket can replace it from
     * outside.
     */
    private static WebSocket mWebSocket = null;
    /**
     * Call-signalling events (offer, answer, candidate, endCall) decoded by the socket listener,
     * each as a map keyed by "type" plus per-type fields. Values are posted from the socket thread
     * with postValue, so observers receive them on the main thread. If several posts land before
     * the main thread runs, observers see only the latest map.
     */
    public static final MutableLiveData<Map<String, Object>> sendType = new MutableLiveData<>();

    /**
     * Forwards the app id to OkHttpUtil; the WebSocket handshake in getWssNotifications reads it
     * back later through OkHttpUtil.getAppId.
     */
    public static void init(String appId) {
        OkHttpUtil.init(appId);
    }

    /**
     * Logs in without a login token by posting a JSON body to /users/login/anonymous. On success
     * it stores the response's session id and token and makes them current, saves the token's exp
     * claim under "expiresTime", then hands the parsed response to the listener. A blank username,
     * profileImageUrl or translation language, and a null data object, are left out of the body.
     */
    public static void loginWithAnonymous(String userId,
                                          String deviceId,
                                          String username,
                                          String profileImageUrl,
                                          JsonObject data,
                                          String translationTargetLanguage,
                                          @NonNull final OkHttpCallback<JsonObject> listener) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userId", userId);
        jsonObject.addProperty("deviceId", deviceId);
        // deviceType and sdkVersion are fixed strings written by each of the four login methods,
        // so changing either value means editing all four bodies.
        jsonObject.addProperty("deviceType", "aos");
        jsonObject.addProperty("sdkVersion", "0.6.2");
        // TextUtils.isEmpty treats null and "" alike, so passing either value drops the field from
        // the body instead of sending an empty string.
        if (!TextUtils.isEmpty(username)) {
            jsonObject.addProperty("username", username);
        }
        if (!TextUtils.isEmpty(profileImageUrl)) {
            jsonObject.addProperty("profileImageUrl", profileImageUrl);
        }
        if (!TextUtils.isEmpty(translationTargetLanguage)) {
            jsonObject.addProperty("translationTargetLanguage", translationTargetLanguage);
        }
        // data is nested as a JSON object under "data"; it is added as given, so its inner fields
        // reach the server unchanged.
        if (data != null) {
            jsonObject.add("data", data);
        }
        OkHttpUtil.postJson("/users/login/anonymous",
            jsonObject.toString(),
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    // The response must carry string fields sessionId and sessionToken. Gson's get
                    // returns null for a missing key, and getAsString on that null ends the
                    // callback with a NullPointerException before the listener hears anything.
                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                    String sessionId = serverPayload.get("sessionId").getAsString();
                    String sessionToken = serverPayload.get("sessionToken").getAsString();

                    // The session is stored and made current before the token is decoded, so even
                    // when decoding fails below, later requests already carry the new session.
                    setSessionProperties(sessionToken, sessionId);
                    try {
                        // Only this overload decodes the token. The JWT payload is parsed as JSON,
                        // and its exp claim is read as an int and saved as a string; for example,
                        // exp 123456 is stored as "123456".
                        JWTDecoder decoder = new JWTDecoder(sessionToken);
                        JsonObject decodedBody = mGson.fromJson(decoder.getDecodePayload(), JsonObject.class);
                        int tokenExpireTime = decodedBody.get("exp").getAsInt();
                        CommonUtil.setProperty(mContext, "expiresTime", String.valueOf(tokenExpireTime));
                    } catch (Exception e) {
                        // Decoding failures are rethrown from inside the response callback,
                        // keeping only the message. IllegalArgumentException and
                        // JsonSyntaxException both become IllegalArgumentException; any other
                        // exception becomes NullPointerException. The throw comes before the
                        // listener check, so in that case the listener receives neither onResponse
                        // nor onException.
                        String msg = e.getMessage();
                        if (e instanceof IllegalArgumentException) {
                            throw new IllegalArgumentException(msg);
                        } else if (e instanceof JsonSyntaxException) {
                            throw new IllegalArgumentException(msg);
                        } else {
                            throw new NullPointerException(msg);
                        }
                    }
                    // Reached only after the session is stored and the expiry saved. The listener
                    // gets the whole parsed response, not just the session fields.
                    if (listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }

                @Override
                public void onException(int errorCode, Exception errException) {
                    if (listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
        });
    }

    /**
     * Same login as the URL overload, but the profile image travels as a file in a multipart
     * request, so the body never contains profileImageUrl. Unlike that overload, this one neither
     * decodes the token nor saves "expiresTime"; it only stores the session and forwards the
     * response.
     */
    public static void loginWithAnonymous(String userId,
                                          String deviceId,
                                          String username,
                                          File profileImageFile,
                                          JsonObject data,
                                          String translationTargetLanguage,
                                          @NonNull final OkHttpCallback<JsonObject> listener) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userId", userId);
        jsonObject.addProperty("deviceId", deviceId);
        jsonObject.addProperty("deviceType", "aos");
        jsonObject.addProperty("sdkVersion", "0.6.2");
        if (!TextUtils.isEmpty(username)) {
            jsonObject.addProperty("username", username);
        }
        if (!TextUtils.isEmpty(translationTargetLanguage)) {
            jsonObject.addProperty("translationTargetLanguage", translationTargetLanguage);
        }
        if (data != null) {
            jsonObject.add("data", data);
        }
        // The JSON body is sent as a string alongside the file; how the two are packed into parts
        // is decided inside OkHttpUtil.postJsonMultipart.
        OkHttpUtil.postJsonMultipart("/users/login/anonymous",
            jsonObject.toString(),
            profileImageFile,
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                    String sessionId = serverPayload.get("sessionId").getAsString();
                    String sessionToken = serverPayload.get("sessionToken").getAsString();

                    // Same storing step as the other logins. No exp claim is read here, so any
                    // "expiresTime" saved by an earlier anonymous URL login stays as it was.
                    setSessionProperties(sessionToken, sessionId);
                    if (listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }

                @Override
                public void onException(int errorCode, Exception errException) {
                    if (listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
            });
    }

    /**
     * Logs in with a caller-supplied login token by posting to /users/login/token. The
     * translationLanguage argument is sent under the key translationTargetLanguage, the same key
     * the anonymous logins use. It stores the session but does not decode the token's expiry.
     */
    public static void loginWithToken(String userId,
                                      String loginToken,
                                      String deviceId,
                                      String username,
                                      String profileImageUrl,
                                      JsonObject data,
                                      String translationLanguage,
                                      @NonNull final OkHttpCallback<JsonObject> listener) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userId", userId);
        // The login token is always added, unlike the optional fields below, which are skipped
        // when blank.
        jsonObject.addProperty("loginToken", loginToken);
        jsonObject.addProperty("deviceId", deviceId);
        jsonObject.addProperty("deviceType", "aos");
        jsonObject.addProperty("sdkVersion", "0.6.2");
        if (!TextUtils.isEmpty(username)) {
            jsonObject.addProperty("username", username);
        }
        if (!TextUtils.isEmpty(profileImageUrl)) {
            jsonObject.addProperty("profileImageUrl", profileImageUrl);
        }
        if (!TextUtils.isEmpty(translationLanguage)) {
            jsonObject.addProperty("translationTargetLanguage", translationLanguage);
        }
        if (data != null) {
            jsonObject.add("data", data);
        }
        OkHttpUtil.postJson("/users/login/token",
            jsonObject.toString(),
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    // Parsed as a JsonObject, so a response body that is not a JSON object makes
                    // Gson throw inside this callback.
                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                    String sessionId = serverPayload.get("sessionId").getAsString();
                    String sessionToken = serverPayload.get("sessionToken").getAsString();

                    // The session id and token reach OkHttpUtil before the listener runs, so a
                    // request made from inside the caller's onResponse already carries the new
                    // session.
                    setSessionProperties(sessionToken, sessionId);
                    if (listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }

                @Override
                public void onException(int errorCode, Exception errException) {
                    if (listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
            });
    }

    /**
     * File variant of the token login. profileImageFile takes the place of profileImageUrl and
     * goes through postJsonMultipart to the same /users/login/token path.
     */
    public static void loginWithToken(String userId,
                                      String loginToken,
                                      String deviceId,
                                      String username,
                                      File profileImageFile,
                                      JsonObject data,
                                      String translationLanguage,
                                      @NonNull final OkHttpCallback<JsonObject> listener) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userId", userId);
        jsonObject.addProperty("loginToken", loginToken);
        jsonObject.addProperty("deviceId", deviceId);
        jsonObject.addProperty("deviceType", "aos");
        jsonObject.addProperty("sdkVersion", "0.6.2");
        if (!TextUtils.isEmpty(username)) {
            jsonObject.addProperty("username", username);
        }
        if (!TextUtils.isEmpty(translationLanguage)) {
            jsonObject.addProperty("translationTargetLanguage", translationLanguage);
        }
        if (data != null) {
            jsonObject.add("data", data);
        }
        OkHttpUtil.postJsonMultipart("/users/login/token",
                                     jsonObject.toString(),
                                     profileImageFile,
                                     new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                    String sessionId = serverPayload.get("sessionId").getAsString();
                    String sessionToken = serverPayload.get("sessionToken").getAsString();

                    // As in the other logins, the session is made current before the listener is
                    // called.
                    setSessionProperties(sessionToken, sessionId);
                    if (listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }
                @Override
                public void onException(int errorCode, Exception errException) {
                    if (listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
            });
    }

    /**
     * Registers the push token with the server. The token is added without a blank check, so an
     * empty or null value still produces a request.
     */
    public static void registerFCMToken(String fcmToken, @NonNull final OkHttpCallback<JsonObject> listener) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("fcmToken", fcmToken);
        OkHttpUtil.postJson("/users/register/fcm",
                jsonObject.toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        // No field of the response is read here; the listener receives the parsed
                        // object as-is.
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if(listener != null){
                            listener.onException(errorCode,errException);
                        }
                    }
                });
    }


    /**
     * Posts an empty JSON object to /users/logout. On success only the in-memory session id and
     * token in OkHttpUtil are set to null; this method does not touch the preference values
     * written by setSessionProperties. On failure the current session stays in place.
     */
    public static void logout(@NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/users/logout",
            new JsonObject().toString(),
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                    // Cleared only after a successful response, so the logout request itself went
                    // out with the old session.
                    OkHttpUtil.setSessionId(null);
                    OkHttpUtil.setSessionToken(null);
                    if (listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }

                @Override
                public void onException(int errorCode, Exception errException) {
                    if (listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
        });
    }

    /**
     * Updates the current user with PUT /users/update, sending only the fields that are non-blank
     * or non-null, so a blank argument leaves that field out entirely. The language goes under the
     * key translationLanguage, not the translationTargetLanguage key used in the login bodies.
     */
    public static void updateUserProfile(String username,
                                         String profileImageUrl,
                                         String translationLanguage,
                                         JsonObject data,
                                         @NonNull final OkHttpCallback<JsonObject> listener) {
        JsonObject payload = new JsonObject();
        if (!TextUtils.isEmpty(username)) {
            payload.addProperty("username", username);
        }
        if (!TextUtils.isEmpty(profileImageUrl)) {
            payload.addProperty("profileImageUrl", profileImageUrl);
        }
        if (!TextUtils.isEmpty(translationLanguage)) {
            payload.addProperty("translationLanguage", translationLanguage);
        }
        // With every argument blank or null, the body is just {} and the request is still sent.
        if (data != null) {
            payload.add("data", data);
        }
        OkHttpUtil.put("/users/update",
                       payload.toString(),
                       new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }

    /**
     * File variant of the profile update. It sends a multipart POST rather than a PUT to the same
     * /users/update path, with the image file in place of profileImageUrl.
     */
    public static void updateUserProfile(String username,
                                         File profileImageFile,
                                         String translationLanguage,
                                         JsonObject data,
                                         @NonNull final OkHttpCallback<JsonObject> listener) {
        JsonObject payload = new JsonObject();
        if (!TextUtils.isEmpty(username)) {
            payload.addProperty("username", username);
        }
        if (!TextUtils.isEmpty(translationLanguage)) {
            payload.addProperty("translationLanguage", translationLanguage);
        }
        if (data != null) {
            payload.add("data", data);
        }
        OkHttpUtil.postJsonMultipart("/users/update",
                                     payload.toString(),
                                     profileImageFile,
                                     new OkHttpCallback<String>() {
                                         @Override
                                         public void onResponse(String response) {
                                             JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                             if (listener != null) {
                                                 listener.onResponse(serverPayload);
                                             }
                                         }

                                         @Override
                                         public void onException(int errorCode, Exception errException) {
                                             if (listener != null) {
                                                 listener.onException(errorCode, errException);
                                             }
                                         }
                                     });
    }

    /**
     * Turns account-wide push notifications on by posting an empty JSON body; the parsed response
     * is forwarded unchanged.
     */
    public static void enablePushNotification(@NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/users/settings/push/enable",
                            new JsonObject().toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }

    /**
     * Counterpart of enablePushNotification: the same empty body, posted to the disable path.
     */
    public static void disablePushNotification(@NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/users/settings/push/disable",
                            new JsonObject().toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                                });
    }


    /**
     * Per-channel push switch. channelId is concatenated into the path without encoding, so a null
     * id becomes "/channels/null/push/enable".
     */
    public static void enableChannelPushNotification(String channelId, @NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/channels/" + channelId + "/push/enable",
                new JsonObject().toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Mirror of enableChannelPushNotification for the disable path; the same path-building rule
     * applies.
     */
    public static void disableChannelPushNotification(String channelId, @NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/channels/" + channelId + "/push/disable",
                new JsonObject().toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }


    /**
     * Sets the channel's notification sound. The value goes under pushNotificationSoundAos and is
     * sent even when null or empty, since there is no blank check.
     */
    public static void setChannelPushSound(String channelId, String sound, @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId+ "/push/settings";
        JsonObject data = new JsonObject();
        data.addProperty("pushNotificationSoundAos",sound);

        OkHttpUtil.postJson(url,
                data.toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });

    }


    /**
     * Fetches one page of blocked users. A non-blank lastId is sent as lastUserId to continue from
     * that user; null or "" requests the list without it. The id is appended without URL encoding.
     */
    public static void getBlockedUserList(String lastId,
                              @NonNull final OkHttpCallback<JsonObject> listener) {

        // Choosing between two literal URLs keeps the "?" only when a parameter follows, so the
        // first page has no empty query string.
        String url = TextUtils.isEmpty(lastId)
                ? "/users/blocked"
                : "/users/blocked?lastUserId=" + lastId;

        OkHttpUtil.get(url,
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Deletes the current account with DELETE /users/delete. On success it clears the in-memory
     * session exactly as logout does, and on failure it leaves the session untouched.
     */
    public static void deleteUser(@NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.delete("/users/delete",
                          new OkHttpCallback<String>() {
                              @Override
                              public void onResponse(String response) {
                                  JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                  OkHttpUtil.setSessionId(null);
                                  OkHttpUtil.setSessionToken(null);
                                  if (listener != null) {
                                      listener.onResponse(serverPayload);
                                  }
                              }

                              @Override
                              public void onException(int errorCode, Exception errException) {
                                  if (listener != null) {
                                      listener.onException(errorCode, errException);
                                  }
                              }
                          });
    }

    /**
     * Blocks the given user; the id is sent under the key userId, without a blank check.
     */
    public static void blockUser(String blockUserId,
                                 @NonNull final OkHttpCallback<JsonObject> listener) {
        JsonObject payload = new JsonObject();
        payload.addProperty("userId", blockUserId);
        OkHttpUtil.postJson("/users/block",
                            payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }

    /**
     * Uses the same {"userId": ...} body shape as blockUser, posted to the unblock path.
     */
    public static void unblockUser(String blockUserId,
                                   @NonNull final OkHttpCallback<JsonObject> listener) {
        JsonObject payload = new JsonObject();
        payload.addProperty("userId", blockUserId);
        OkHttpUtil.postJson("/users/unblock",
                payload.toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Issues a GET for the total unread count across channels and forwards the response without
     * reading any field.
     */
    public static void getTotalUnreadCount(@NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.get("/channels/unread/count",
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }



    /**
     * Loads one channel by id. The id is concatenated into the path, so a null id yields the path
     * "/channels/null".
     */
    public static void getChannel(String channelId,
                                  @NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.get("/channels/" + channelId,
                       new OkHttpCallback<String>() {
                           @Override
                           public void onResponse(String response) {
                               JsonObject serverPayload = mGson.fromJson(response,
                                                                         JsonObject.class);
                               if (listener != null) {
                                   listener.onResponse(serverPayload);
                               }
                           }

                           @Override
                           public void onException(int errorCode, Exception errException) {
                               if (listener != null) {
                                   listener.onException(errorCode, errException);
                               }
                           }
                       });
    }

    /**
     * Lists channels with type=default, optionally continuing after lastChannelId. Because the
     * base already carries a query string, the cursor joins with "&".
     */
    public static void getChannels(String lastChannelId,
                                   @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = TextUtils.isEmpty(lastChannelId)
                ? "/channels?type=default"
                : "/channels?type=default&lastChannelId=" + lastChannelId;
        OkHttpUtil.get(url,
                       new OkHttpCallback<String>() {
                           @Override
                           public void onResponse(String response) {
                               JsonObject serverPayload = mGson.fromJson(response,
                                                                         JsonObject.class);
                               if (listener != null) {
                                   listener.onResponse(serverPayload);
                               }
                           }

                           @Override
                           public void onException(int errorCode, Exception errException) {
                               if (listener != null) {
                                   listener.onException(errorCode, errException);
                               }
                           }
                       });
    }

    /**
     * Fetches one member record; both ids go into the path unencoded, so a null userId becomes the
     * segment "null".
     */
    public static void getChannelMember(String channelId,
                                        String userId,
                                        @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/members/" + userId;
        OkHttpUtil.get(url,
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Lists a channel's members, paged by lastUserId. The base path has no query, so the cursor
     * opens the query string with "?".
     */
    public static void getChannelMembers(String channelId,
                                         String lastUserId,
                                         @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/members";
        if (!TextUtils.isEmpty(lastUserId)) {
            url += "?lastUserId=" + lastUserId;
        }
        OkHttpUtil.get(url,
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Searches default-type channels. Each filter is appended only when non-blank, always with
     * "&", because the base URL already contains "?type=default". Example: with no cursor, query
     * "a b", members ["u1","u2"] and category "c" give
     * "/channels?type=default&query=a%20b&members=u1,u2&category=c".
     */
    public static void searchChannels(String lastChannelId,
                                      String query,
                                      List<String> members,
                                      String category,
                                      String subcategory,
                                      String privateTag,
                                      @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = TextUtils.isEmpty(lastChannelId)
                ? "/channels?type=default"
                : "/channels?type=default&lastChannelId=" + lastChannelId;

        if (!TextUtils.isEmpty(query)) {
            // The query text is percent-encoded, so characters such as "&", "#" or spaces stay in
            // the value.
            url += "&query=" + Uri.encode(query);
        }
        // An empty member list counts as absent. Ids are joined with commas and not encoded, so
        // ["u1","u2"] becomes members=u1,u2 exactly.
        if (members != null && members.size() > 0) {
            String membersInString = TextUtils.join(",", members);
            url += "&members=" + membersInString;
        }
        // category, subcategory and privateTag are appended raw, unlike query, which passes
        // through Uri.encode.
        if (!TextUtils.isEmpty(category)) {
            url += "&category=" + category;
        }
        if (!TextUtils.isEmpty(subcategory)) {
            url += "&subcategory=" + subcategory;
        }
        if (!TextUtils.isEmpty(privateTag)) {
            url += "&privateTag=" + privateTag;
        }
        OkHttpUtil.get(url,
                       new OkHttpCallback<String>() {
                           @Override
                           public void onResponse(String response) {
                               JsonObject serverPayload = mGson.fromJson(response,
                                                                         JsonObject.class);
                               if (listener != null) {
                                   listener.onResponse(serverPayload);
                               }
                           }

                           @Override
                           public void onException(int errorCode,
                                                   Exception errException) {
                               if (listener != null) {
                                   listener.onException(errorCode, errException);
                               }
                           }
                       });
    }

    /**
     * Same filter building as searchChannels but against type=public. The two methods differ only
     * in that base value, so any change to the filter rules has to be made in both.
     */
    public static void searchPublicChannels(String lastChannelId,
                                            String query,
                                            List<String> members,
                                            String category,
                                            String subcategory,
                                            String privateTag,
                                            @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = TextUtils.isEmpty(lastChannelId)
                ? "/channels?type=public"
                : "/channels?type=public&lastChannelId=" + lastChannelId;

        if (!TextUtils.isEmpty(query)) {
            // Encoded the same way as in searchChannels, so a space becomes %20 and "&" inside the
            // text stays part of the value.
            url += "&query=" + Uri.encode(query);
        }
        if (members != null && members.size() > 0) {
            String membersInString = TextUtils.join(",", members);
            url += "&members=" + membersInString;
        }
        if (!TextUtils.isEmpty(category)) {
            url += "&category=" + category;
        }
        if (!TextUtils.isEmpty(subcategory)) {
            url += "&subcategory=" + subcategory;
        }
        if (!TextUtils.isEmpty(privateTag)) {
            url += "&privateTag=" + privateTag;
        }
        OkHttpUtil.get(url,
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response,
                                JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode,
                                            Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Lists public channels without filters, using the same cursor rule as getChannels.
     */
    public static void getPublicChannels(String lastChannelId,
                                         @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = TextUtils.isEmpty(lastChannelId)
                ? "/channels?type=public"
                : "/channels?type=public&lastChannelId=" + lastChannelId;
        OkHttpUtil.get(url,
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Lists channels of type=hidden, using the same cursor rule as getChannels.
     */
    public static void getHiddenChannels(String lastChannelId,
                                         @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = TextUtils.isEmpty(lastChannelId)
                ? "/channels?type=hidden"
                : "/channels?type=hidden&lastChannelId=" + lastChannelId;
        OkHttpUtil.get(url,
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Creates a channel from the given members and settings. members must be non-null because the
     * loop below iterates it before anything is sent; an empty list sends "members": [].
     */
    public static void createChannel(List<String> members,
                                     String channelId,
                                     boolean reuseChannel,
                                     int maxMembers,
                                     boolean hideMessagesBeforeJoin,
                                     String type,
                                     String name,
                                     String invitationCode,
                                     String category,
                                     String subcategory,
                                     String imageUrl,
                                     JsonObject data,
                                     @NonNull final OkHttpCallback<JsonObject> listener) {
        JsonArray membersInJson = new JsonArray();
        for (String member : members) {
            membersInJson.add(member);
        }

        JsonObject payload = new JsonObject();
        payload.add("members", membersInJson);
        // The channel type and hideMessagesBeforeJoin always go out. Every other optional field is
        // sent only when present.
        payload.addProperty("type", type);
        payload.addProperty("hideMessagesBeforeJoin", hideMessagesBeforeJoin);
        // reuseChannel is sent only together with a non-blank channelId. With a blank id the flag
        // is dropped even when true.
        if (!TextUtils.isEmpty(channelId)) {
            payload.addProperty("channelId", channelId);
            payload.addProperty("reuseChannel", reuseChannel);
        }
        // Zero or a negative count leaves maxMemberCount out: 0 sends nothing, while 50 sends
        // "maxMemberCount":50.
        if (maxMembers > 0) {
            payload.addProperty("maxMemberCount", maxMembers);
        }
        if (!TextUtils.isEmpty(name)) {
            payload.addProperty("name", name);
        }
        if (!TextUtils.isEmpty(invitationCode)) {
            payload.addProperty("invitationCode", invitationCode);
        }
        if (!TextUtils.isEmpty(category)) {
            payload.addProperty("category", category);
        }
        if (!TextUtils.isEmpty(subcategory)) {
            payload.addProperty("subcategory", subcategory);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            payload.addProperty("imageUrl", imageUrl);
        }
        // data is nested under "data" when present; a null object omits the key.
        if (data != null) {
            payload.add("data", data);
        }
        OkHttpUtil.postJson("/channels/create",
                            payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }

    /**
     * Updates channel settings with PUT /channels/{id}. The other fields follow the same
     * skip-when-blank and skip-when-not-positive rules as createChannel.
     */
    public static void updateChannel(String channelId,
                                     int maxMembers,
                                     boolean hideMessagesBeforeJoin,
                                     String name,
                                     String invitationCode,
                                     String category,
                                     String subcategory,
                                     String imageUrl,
                                     JsonObject data,
                                     @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId;
        JsonObject payload = new JsonObject();
        // Included in every update body, so a caller cannot leave this field out the way the
        // optional fields are left out.
        payload.addProperty("hideMessagesBeforeJoin", hideMessagesBeforeJoin);
        if (!TextUtils.isEmpty(name)) {
            payload.addProperty("name", name);
        }
        if (maxMembers > 0) {
            payload.addProperty("maxMemberCount", maxMembers);
        }
        if (!TextUtils.isEmpty(invitationCode)) {
            payload.addProperty("invitationCode", invitationCode);
        }
        if (!TextUtils.isEmpty(category)) {
            payload.addProperty("category", category);
        }
        if (!TextUtils.isEmpty(subcategory)) {
            payload.addProperty("subcategory", subcategory);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            payload.addProperty("imageUrl", imageUrl);
        }
        if (data != null) {
            payload.add("data", data);
        }
        OkHttpUtil.put(url, payload.toString(),
                       new OkHttpCallback<String>() {
                           @Override
                           public void onResponse(String response) {
                               JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                               if (listener != null) {
                                   listener.onResponse(serverPayload);
                               }
                           }
                           @Override
                           public void onException(int errorCode, Exception errException) {
                               if (listener != null) {
                                   listener.onException(errorCode,errException);
                               }
                           }
                       });
    }

    /**
     * Posts the channel's private tag. A blank tag leaves the key out and the body is sent as {}.
     */
    public static void updateChannelPrivateTag(String channelId,
                                               String privateTag,
                                               @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/privateTag";
        JsonObject payload = new JsonObject();
        if (!TextUtils.isEmpty(privateTag)) {
            payload.addProperty("privateTag", privateTag);
        }
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode,errException);
                                    }
                                }
                            });
    }

    /**
     * Posts memberInfo under the key memberInfo to the channel's memberInfo path; a null object
     * posts {}.
     */
    public static void updateChannelMemberInfo(String channelId,
                                               JsonObject memberInfo,
                                               @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/memberInfo";
        JsonObject payload = new JsonObject();
        if (memberInfo != null) {
            payload.add("memberInfo", memberInfo);
        }
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode,errException);
                                    }
                                }
                            });
    }

    /**
     * Same shape as updateChannelMemberInfo, using the privateData key and path; a null object
     * posts {}.
     */
    public static void updateChannelPrivateData(String channelId,
                                                JsonObject privateData,
                                                @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/privateData";
        JsonObject payload = new JsonObject();
        if (privateData != null) {
            payload.add("privateData", privateData);
        }
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode,errException);
                                    }
                                }
                            });
    }

    /**
     * Transfers channel ownership. The new owner's id is sent under the key userId, as in
     * blockUser.
     */
    public static void transferChannelOwnership(String channelId,
                                                String newOwnerId,
                                                @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/transfer/ownership";
        JsonObject payload = new JsonObject();
        payload.addProperty("userId", newOwnerId);
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode,errException);
                                    }
                                }
        });
    }


    /**
     * Convenience form that passes null for fileUrl and targetLanguages to the full overload, so
     * neither field appears in the body.
     */
    public static void sendMessage(String channelId,
                                   String message,
                                   String messageType,
                                   List<String> mentionedUsers,
                                   String parentId,
                                   JsonObject data,
                                   @NonNull OkHttpCallback<JsonObject> listener) {
        sendMessage(channelId, message, messageType, mentionedUsers, parentId, data, null, null, listener);
    }

    /**
     * Builds the message body. text and type are always written; mentions, parent id, data,
     * fileUrl and translation target languages are added only when present, and empty lists count
     * as absent.
     */
    public static void sendMessage(String channelId,
                                   String message,
                                   String messageType,
                                   List<String> mentionedUsers,
                                   String parentId,
                                   JsonObject data,
                                   String fileUrl,
                                   List<String> targetLanguages,
                                   @NonNull OkHttpCallback<JsonObject> listener) {
        // String.format writes a null channelId as "null", giving "/channels/null/messages/send".
        String url = String.format("/channels/%s/messages/send", channelId);
        JsonObject requestPayload = new JsonObject();
        requestPayload.addProperty("text", message);
        requestPayload.addProperty("type", messageType);
        // Mentions go out as a JSON array here, whereas sendFileMessage sends the same field as a
        // single comma-joined string.
        if (mentionedUsers != null && !mentionedUsers.isEmpty()) {
            JsonArray jsonArrayUserIds = new JsonArray();
            for (String mentionId : mentionedUsers) {
                jsonArrayUserIds.add(mentionId);
            }
            requestPayload.add("mentions", jsonArrayUserIds);
        }
        if (!TextUtils.isEmpty(parentId)) {
            requestPayload.addProperty("parentMessageId", parentId);
        }
        if (data != null) {
            requestPayload.add("data", data);
        }
        if (!TextUtils.isEmpty(fileUrl)) {
            requestPayload.addProperty("fileUrl", fileUrl);
        }
        // Example: ["en","ko"] becomes "translationTargetLanguages":["en","ko"].
        if (targetLanguages != null && !targetLanguages.isEmpty()) {
            JsonArray languages = new JsonArray();
            for (String targetLanguage : targetLanguages) {
                languages.add(targetLanguage);
            }
            requestPayload.add("translationTargetLanguages", languages);
        }
        OkHttpUtil.postJson(url, requestPayload.toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Sends a message with an attached file as a multipart request to the same send path as
     * sendMessage. It has no fileUrl field, since the file itself travels with the request.
     */
    public static void sendFileMessage(String channelId,
                                       String message,
                                       String messageType,
                                       List<String> mentionedUsers,
                                       String parentId,
                                       JsonObject data,
                                       File file,
                                       List<String> targetLanguages,
                                       @NonNull OkHttpCallback<JsonObject> listener) {
        String url = String.format("/channels/%s/messages/send", channelId);
        JsonObject requestPayload = new JsonObject();
        requestPayload.addProperty("text", message);
        requestPayload.addProperty("type", messageType);
        // Mentions become a single comma-separated string rather than an array, so ["u1","u2"]
        // gives "u1,u2". A comma is added only when the text built so far is non-empty, so an
        // empty first id is absorbed: ["", "u2"] gives "u2".
        if (mentionedUsers != null && !mentionedUsers.isEmpty()) {
            String mentionsString = "";
            for (String mentionId : mentionedUsers) {
                if (!TextUtils.isEmpty(mentionsString)) {
                    mentionsString += ",";
                }
                mentionsString += mentionId;
            }
            requestPayload.addProperty("mentions", mentionsString);
        }
        if (!TextUtils.isEmpty(parentId)) {
            requestPayload.addProperty("parentMessageId", parentId);
        }
        if (data != null) {
            requestPayload.add("data", data);
        }
        // Languages are joined by the same rule as mentions, so ["en","ko"] gives "en,ko".
        if (targetLanguages != null && !targetLanguages.isEmpty()) {
            String languages = "";
            for (String targetLanguage : targetLanguages) {
                if (!TextUtils.isEmpty(languages)) {
                    languages += ",";
                }
                languages += targetLanguage;
            }
            requestPayload.addProperty("translationTargetLanguages", languages);
        }
        OkHttpUtil.postJsonMultipart(url, requestPayload.toString(),
                file,
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Adds a reaction to a message. The reaction value travels in the body here, whereas
     * removeMessageReaction puts it in the path.
     */
    public static void addMessageReaction(String channelId,
                                          String messageId,
                                          String reaction,
                                          @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = String.format("/channels/%s/messages/%s/reactions", channelId, messageId);
        JsonObject payload = new JsonObject();
        payload.addProperty("reaction", reaction);
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode,errException);
                                    }
                                }
                            });
    }

    /**
     * Removes a reaction. String.format places channel, message and reaction into the path, none
     * of them encoded, so a reaction containing "/" changes the path.
     */
    public static void removeMessageReaction(String channelId,
                                             String messageId,
                                             String reaction,
                                             @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = String.format("/channels/%s/messages/%s/reactions/%s", channelId, messageId, reaction);
        OkHttpUtil.delete(url, new OkHttpCallback<String>() {
            @Override
            public void onResponse(String response) {
                JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                if(listener != null) {
                    listener.onResponse(serverPayload);
                }
            }


            @Override
            public void onException(int errorCode, Exception errException) {
                if (listener != null) {
                    listener.onException(errorCode,errException);
                }            }
        });
    }

    /**
     * Fetches a single message. When translationTargetLanguage is non-blank, it is appended as the
     * only query parameter.
     */
    public static void getMessage(String channelId,
                                  String messageId,
                                  String translationTargetLanguage,
                                  @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/messages/" + messageId;
        if(!TextUtils.isEmpty(translationTargetLanguage)) {
            url += "?translationTargetLanguage=" + translationTargetLanguage;
        }
        OkHttpUtil.get(url,
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    JsonObject serverPayload = mGson.fromJson(response,
                                                              JsonObject.class);
                    if (listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }

                @Override
                public void onException(int errorCode, Exception errException) {
                    if (listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
            });
    }


    /**
     * Pages through a channel's messages. convertMapToQueryString builds the query from a HashMap,
     * so the parameter order follows the map's iteration order and is not fixed.
     */
    public static void getMessages(String channelId, String lastMessageId, String translationTargetLanguage, String order, @NonNull OkHttpCallback<JsonObject> listener) {
        Map<String, String> requestHashMap = new HashMap<>();
        // Only null skips lastMessageId. An empty string is still put in the map, and
        // convertMapToQueryString then drops its key but keeps its separator.
        if (lastMessageId != null) {
            requestHashMap.put("lastMessageId", lastMessageId);
        }
        // Both values are put even when null. Example: with lastMessageId null, language null and
        // order "desc", the map has two entries and the query is "?order=desc&" or "?&order=desc",
        // depending on map order.
        requestHashMap.put("translationTargetLanguage", translationTargetLanguage);
        requestHashMap.put("order", order);

        String url = "/channels/" + channelId + "/messages" + convertMapToQueryString(requestHashMap);

        OkHttpUtil.get(url,
                       new OkHttpCallback<String>() {
                           @Override
                           public void onResponse(String response) {
                               JsonObject serverPayload = mGson.fromJson(response,
                                                                         JsonObject.class);
                               if (listener != null) {
                                   listener.onResponse(serverPayload);
                               }
                           }

                           @Override
                           public void onException(int errorCode, Exception errException) {
                               if (listener != null) {
                                   listener.onException(errorCode, errException);
                               }
                           }
                       });
    }

    /**
     * Same paging and query rules as getMessages, for the files-only listing under
     * /messages/files.
     */
    public static void getFileMessages(String channelId, String lastMessageId, String translationTargetLanguage, String order, @NonNull OkHttpCallback<JsonObject> listener) {
        Map<String, String> requestHashMap = new HashMap<>();
        if (lastMessageId != null) {
            requestHashMap.put("lastMessageId", lastMessageId);
        }
        requestHashMap.put("translationTargetLanguage", translationTargetLanguage);
        requestHashMap.put("order", order);

        String url = "/channels/" + channelId + "/messages/files" + convertMapToQueryString(requestHashMap);

        OkHttpUtil.get(url,
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response,
                                JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Deletes one message with DELETE; both ids are concatenated into the path unencoded.
     */
    public static void deleteMessage(String channelId,
                                     String messageId,
                                     @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/messages/" + messageId;
        OkHttpUtil.delete(url, new OkHttpCallback<String>() {
                           @Override
                           public void onResponse(String response) {
                               JsonObject serverPayload = mGson.fromJson(response,
                                                                         JsonObject.class);
                               if (listener != null) {
                                   listener.onResponse(serverPayload);
                               }
                           }

                           @Override
                           public void onException(int errorCode, Exception errException) {
                               if (listener != null) {
                                   listener.onException(errorCode, errException);
                               }
                           }
                       });
    }

    /**
     * Marks one channel as read by posting an empty body to its markread path.
     */
    public static void markAsReadChannel(String channelId,
                                         @NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/channels/" + channelId + "/markread",
                            new JsonObject().toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response,
                                                                              JsonObject.class);
                                    if (listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }

                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }

    /**
     * Marks every channel as read in a single request with an empty body.
     */
    public static void markAsReadAllChannel(@NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/channels/markread/all",
            new JsonObject().toString(),
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    JsonObject serverPayload = mGson.fromJson(response,
                                                              JsonObject.class);
                    if(listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }
                @Override
                public void onException(int errorCode, Exception errException) {
                if (listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
            });
    }

    /**
     * Freezes a channel by posting an empty body; the channel id is only in the path.
     */
    public static void freezeChannel(String channelId,
                                     @NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/channels/" + channelId + "/freeze",
                            new JsonObject().toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if(listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }
                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if(listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }

    /**
     * Reverse of freezeChannel, with the same empty body, posted to the unfreeze path.
     */
    public static void unfreezeChannel(String channelId,
                                       @NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/channels/" + channelId + "/unfreeze",
            new JsonObject().toString(),
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                    if(listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }
                @Override
                public void onException(int errorCode, Exception errException) {
                    if(listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
            });
    }


    /**
     * Posts an empty body to the channel's hide path and forwards the parsed response.
     */
    public static void hideChannel(String channelId, @NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/channels/" + channelId+ "/hide",
                new JsonObject().toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Hides all channels in one request with an empty body.
     */
    public static void hideAllChannel(@NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/channels/hide/all",
                new JsonObject().toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Counterpart of hideChannel, posting to the show path.
     */
    public static void showChannel(String channelId, @NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/channels/" + channelId + "/show",
                new JsonObject().toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if (listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }

                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Joins a channel directly with an empty body; the invitation overload below posts to a
     * different path.
     */
    public static void joinChannel(String channelId,
                                   @NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/channels/" + channelId + "/join",
                            new JsonObject().toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if(listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }
                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }

                                }
                            });
    }

    /**
     * Joins through an invitation by posting the code to /join/invitation. Which overload runs
     * depends only on whether a code argument is supplied; the code itself is sent without a blank
     * check.
     */
    public static void joinChannel(String channelID,
                                   String invitationCode,
                                   @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelID + "/join/invitation";
        JsonObject payload = new JsonObject();
        payload.addProperty("invitationCode", invitationCode);
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if(listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }
                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }

    /**
     * Leaves a channel. deleteChannelIfEmpty is always sent as a JSON boolean, including when
     * false.
     */
    public static void leaveChannel(String channelId,
                                    boolean deleteChannelIfEmpty,
                                    @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/leave";
        JsonObject payload = new JsonObject();
        payload.addProperty("deleteChannelIfEmpty", deleteChannelIfEmpty);
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if(listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }
                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if(listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }

    /**
     * Adds members. The list must be non-null because it is iterated before the request is built;
     * an empty list still sends "members": [].
     */
    public static void addMemberToChannel(String channelId,
                                          List<String> members,
                                          @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/members/add";

        JsonArray membersInJson = new JsonArray();
        for (String member : members) {
            membersInJson.add(member);
        }
        JsonObject payload = new JsonObject();
        payload.add("members", membersInJson);
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if(listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }
                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if(listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }

    /**
     * Removes members using the same {"members":[...]} body as addMemberToChannel, posted to the
     * remove path.
     */
    public static void removeMemberToChannel(String channelId, List<String> members, @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/members/remove";
        JsonArray membersInJson = new JsonArray();
        for(String member : members) {
            membersInJson.add(member);
        }
        JsonObject payload = new JsonObject();
        payload.add("members", membersInJson);
        OkHttpUtil.postJson(url, payload.toString(),
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                    if(listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }
                @Override
                public void onException(int errorCode, Exception errException) {
                    if(listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
            });
    }


    /**
     * Bans the listed members, using the same body shape and the same non-null list requirement as
     * addMemberToChannel.
     */
    public static void banMemberToChannel(String channelId,
                                          List<String> members,
                                          @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/members/ban";

        JsonArray membersInJson = new JsonArray();
        for (String member : members) {
            membersInJson.add(member);
        }
        JsonObject payload = new JsonObject();
        payload.add("members", membersInJson);
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if(listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }
                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }

                                }
                            });
    }

    /**
     * Lifts bans for the listed members with the same {"members":[...]} body.
     */
    public static void unBanMemberToChannel(String channelId,
                                            List<String> members,
                                            @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/members/unban";
        JsonArray membersInJson = new JsonArray();
        for (String member : members) {
            membersInJson.add(member);
        }
        JsonObject payload = new JsonObject();
        payload.add("members", membersInJson);
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if(listener != null) {
                                        listener.onResponse(serverPayload);
                                    }
                                }
                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }

                                }
                            });
    }

    /**
     * Mutes members channel-wide for the given number of minutes, sent as expireInMinutes. There
     * is no range check, so 0 or a negative value goes to the server unchanged.
     */
    public static void muteMemberToChannel(String channelId,
                                           List<String> members,
                                           int minutes,
                                           @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/members/mute";
        JsonArray membersInJson = new JsonArray();
        for (String member : members) {
            membersInJson.add(member);
        }
        JsonObject payload = new JsonObject();
        payload.add("members", membersInJson);
        payload.addProperty("expireInMinutes", minutes);
        OkHttpUtil.postJson(url, payload.toString(),
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                    if(listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }
                @Override
                public void onException(int errorCode, Exception errException) {
                    if (listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
            });
    }

    /**
     * Unmutes the listed members; no duration field is sent.
     */
    public static void unMuteMemberToChannel(String channelId,
                                             List<String> members,
                                             @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/members/unmute";
        JsonArray membersInJson = new JsonArray();
        for (String member : members) {
            membersInJson.add(member);
        }
        JsonObject payload = new JsonObject();
        payload.add("members", membersInJson);
        OkHttpUtil.postJson(url, payload.toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if(listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }
                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }


    /**
     * Lists peer-muted users, paged by lastUserId, which opens the query with "?" when present.
     */
    public static void getMutedPeers(String channelId,
                                     String lastUserId,
                                     @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/peer/muted";
        if(!TextUtils.isEmpty(lastUserId)) {
            url += "?lastUserId=" + lastUserId;
        }
        OkHttpUtil.get(url,
                       new OkHttpCallback<String>() {
                           @Override
                           public void onResponse(String response) {
                               JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                               if(listener != null) {
                                   listener.onResponse(serverPayload);
                               }
                           }
                           @Override
                           public void onException(int errorCode, Exception errException) {
                               if (listener != null) {
                                   listener.onException(errorCode, errException);
                               }
                           }
                       });
    }

    /**
     * Peer mute, sent to the /peer/mute path with the same members and expireInMinutes body as
     * muteMemberToChannel.
     */
    public static void mutePeerToChannel(String channelId,
                                         List<String> members,
                                         int minutes,
                                         @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/peer/mute";
        JsonArray membersInJson = new JsonArray();
        for (String member : members) {
            membersInJson.add(member);
        }
        JsonObject payload = new JsonObject();
        payload.add("members", membersInJson);
        payload.addProperty("expireInMinutes", minutes);
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if(listener != null) {
                                        listener.onResponse(serverPayload);
                                    }

                                }
                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }

    /**
     * Peer unmute with a members-only body, mirroring unMuteMemberToChannel under the /peer/ path.
     */
    public static void unMutePeerToChannel(String channelId,
                                           List<String> members,
                                           @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channelId + "/peer/unmute";
        JsonArray membersInJson = new JsonArray();
        for (String member : members) {
            membersInJson.add(member);
        }
        JsonObject payload = new JsonObject();
        payload.add("members", membersInJson);
        OkHttpUtil.postJson(url, payload.toString(),
                            new OkHttpCallback<String>() {
                                @Override
                                public void onResponse(String response) {
                                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                                    if(listener != null) {
                                        listener.onResponse(serverPayload);
                                    }

                                }
                                @Override
                                public void onException(int errorCode, Exception errException) {
                                    if (listener != null) {
                                        listener.onException(errorCode, errException);
                                    }
                                }
                            });
    }


    /**
     * Posts an empty body to /users/ping and forwards the response.
     */
    public static void ping(@NonNull final OkHttpCallback<JsonObject> listener) {
        OkHttpUtil.postJson("/users/ping",
            new JsonObject().toString(),
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                    if (listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }

                @Override
                public void onException(int errorCode, Exception errException) {
                    if (listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
        });
    }


    /**
     * Fetches notifications. A timestamp of 0 or less omits the parameter, so 0 gives
     * "/users/notifications" and 42 gives "/users/notifications?timestamp=42".
     */
    public static void getNotifications(long timestamp, @NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/users/notifications";
        if(timestamp > 0) {
            url += "?timestamp=" + timestamp;
        }
        OkHttpUtil.get(url,
                       new OkHttpCallback<String>() {
                           @Override
                           public void onResponse(String response) {
                               JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                               if(listener != null) {
                                   listener.onResponse(serverPayload);
                               }
                           }
                           @Override
                           public void onException(int errorCode, Exception errException) {
                               if(listener != null) {
                                   listener.onException(errorCode, errException);
                               }
                           }
                       });
    }

    /**
     * Fetches the WebRTC configuration from /users/webrtc/auth and forwards it as a JsonObject
     * without reading any field.
     */
    public static void getWebRtcConfiguration(@NonNull final OkHttpCallback<JsonObject> listener) {
        String url = "/users/webrtc/auth";
        OkHttpUtil.get(url,
                       new OkHttpCallback<String>() {
                           @Override
                           public void onResponse(String response) {
                               JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                               if (listener != null) {
                                   listener.onResponse(serverPayload);
                               }
                           }
                           @Override
                           public void onException(int errorCode, Exception errException) {
                               if (listener != null) {
                                   listener.onException(errorCode, errException);
                               }
                           }
                       });
    }

    /**
     * Keeps only the last "/"-separated segment of the link as the notification id; for example, a
     * link ending in "/notifications/abc123" requests "/users/notifications/abc123".
     */
    public static void getNotificationPayload(String notificationLink, @NonNull final OkHttpCallback<JsonObject> listener) {
        String[] split = notificationLink.split("/");
        // String.split drops trailing empty strings, so "a/b/" still yields "b", and a link with
        // no "/" is used whole. notificationLink must be non-null because split is called on it.
        String url = "/users/notifications/" + split[split.length - 1];
        OkHttpUtil.get(url,
            new OkHttpCallback<String>() {
                @Override
                public void onResponse(String response) {
                    JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                    if (listener != null) {
                        listener.onResponse(serverPayload);
                    }
                }
                @Override
                public void onException(int errorCode, Exception errException) {
                    if (listener != null) {
                        listener.onException(errorCode, errException);
                    }
                }
            });
    }


    /**
     * Lists muted members of a channel; channel must be non-null because its id is read at once.
     * With no member, the URL carries the literal text "lastUserId=null". With a member, that
     * member's user id becomes the lastUserId parameter through convertMapToQueryString.
     */
    public static void getMutedChannelMembers(TPMember member,
                                              TPChannel channel,
                                              @NonNull OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channel.getChannelId() + "/members/muted?lastUserId=null";
        Map<String, String> requestHashMap = new HashMap<>();
        if (member != null) {
            requestHashMap.put("lastUserId", member.getUserId());
            // If the member's user id is null or empty, the helper returns just "?", so the URL
            // becomes "/channels/{id}/members/muted?".
            url = "/channels/" + channel.getChannelId() + "/members/muted" + convertMapToQueryString(requestHashMap);
        }
        OkHttpUtil.get(url, new OkHttpCallback<String>() {
            @Override
            public void onResponse(String response) {
                JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                if(listener != null) {
                    listener.onResponse(serverPayload);
                }
            }
            @Override
            public void onException(int errorCode, Exception errException) {
                if(listener != null) {
                    listener.onException(errorCode, errException);
                }
            }
        });
    }

    /**
     * Uses the same cursor scheme as getMutedChannelMembers for the banned list, with a TPUser as
     * the cursor in place of a TPMember.
     */
    public static void getBanUsersFromChannel(TPUser user,
                                              TPChannel channel,
                                              @NonNull OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channel.getChannelId() + "/members/banned?lastUserId=null";
        Map<String, String> requestHashMap = new HashMap<>();
        if(user != null) {
            requestHashMap.put("lastUserId", user.getUserId());
            url = "/channels/" + channel.getChannelId() + "/members/banned" + convertMapToQueryString(requestHashMap);
        }
        OkHttpUtil.get(url, new OkHttpCallback<String>() {
            @Override
            public void onResponse(String response) {
                JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                if(listener != null ) {
                    listener.onResponse(serverPayload);
                }
            }
            @Override
            public void onException(int errorCode, Exception errException) {
                if(listener != null) {
                    listener.onException(errorCode, errException);
                }
            }
        });
    }

    /**
     * Requests translation of an existing message. channel, message and targetLanguages must all
     * be non-null because each is used before the request is built; the languages go out as a JSON
     * array under targetLanguages.
     */
    public static void translateMessage(TPChannel channel,
                                        TPMessage message,
                                        List<String> targetLanguages,
                                        @NonNull OkHttpCallback<JsonObject> listener) {
        String url = "/channels/" + channel.getChannelId() + "/messages/" + message.getMessageId() + "/translate";
        JsonObject jsonObject = new JsonObject();

        JsonArray targetLanguagesJsonArray = new JsonArray();
        for(String targetLanguage : targetLanguages) {
            targetLanguagesJsonArray.add(new JsonPrimitive(targetLanguage));
        }

        jsonObject.add("targetLanguages", targetLanguagesJsonArray);

        OkHttpUtil.postJson(url, jsonObject.toString(),
                new OkHttpCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject serverPayload = mGson.fromJson(response, JsonObject.class);
                        if(listener != null) {
                            listener.onResponse(serverPayload);
                        }
                    }
                    @Override
                    public void onException(int errorCode, Exception errException) {
                        if (listener != null) {
                            listener.onException(errorCode, errException);
                        }
                    }
                });
    }

    /**
     * Returns the shared socket, or null when none has been created or after onClosed or onFailure
     * reset it.
     */
    public static WebSocket getWebSocket() {
        return mWebSocket;
    }

    /**
     * Only reassigns the shared reference. Setting null lets the next getWssNotifications create a
     * new socket.
     */
    public static void setWebSocket(WebSocket webSocket) {
        mWebSocket = webSocket;
    }

    /**
     * Opens the notification socket and routes its frames. A timestamp above zero is appended as a
     * query parameter, as in getNotifications. Call-signalling frames go to sendType, everything
     * else goes to listener, and failures report the growing back-off value through
     * listener.onException.
     */
    public static void getWssNotifications(long timestamp, @NonNull OkHttpCallback<JsonObject> listener) {

        if(mWebSocket != null) {
            // A second call while a socket exists only logs, and its listener never receives any
            // callback.
            Logger.log("WebSocket is already created");
            return;
        }

        String url = "/users/ws/notifications";
        if(timestamp > 0) {
            url += "?timestamp=" + timestamp;
        }

        // The field holds whatever OkHttpUtil.ws returns. The listener methods below run on
        // OkHttp's socket thread, not the main thread.
        mWebSocket = OkHttpUtil.ws(url,new WebSocketListener(){
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // A successful open resets the back-off, so the next failure starts again at 1000.
                mBackOffTime = 0;
                JsonObject webSocketConnection = new JsonObject();
                // The first frame identifies the client with the app id from init plus the session
                // id and token OkHttpUtil holds at that moment. After a logout, those last two are
                // null.
                webSocketConnection.addProperty("appId",OkHttpUtil.getAppId());
                webSocketConnection.addProperty("sessionId",OkHttpUtil.getSessionId());
                webSocketConnection.addProperty("sessionToken",OkHttpUtil.getSessionToken());
                webSocket.send(webSocketConnection.toString());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                // Each incoming text frame is parsed as a JSON object with a string type field.
                // get returns null when type is missing, and getAsString on that null throws
                // inside this callback.
                JsonObject notification = mGson.fromJson(text, JsonObject.class);
                String notificationType = notification.get("type").getAsString();

                // offer and answer share one shape: the SDP string at data.webRtc.payload.sdp and
                // the id at data.webRtc.uuid.
                if (notificationType.equals("offer") || notificationType.equals("answer")){
                    String sessionDescriptionSdp = notification.get("data").getAsJsonObject().get("webRtc").getAsJsonObject()
                            .get("payload").getAsJsonObject().get("sdp").getAsString();
                    String uuid = notification.get("data").getAsJsonObject().get("webRtc").getAsJsonObject()
                            .get("uuid").getAsString();

                    // Observers of sendType read "type", "sessionDescription" and "uuid", all
                    // Strings, for these two event kinds.
                    Map<String,Object> map = new HashMap<>();
                    map.put("type",notificationType);
                    map.put("sessionDescription",sessionDescriptionSdp);
                    map.put("uuid", uuid);
                    sendType.postValue(map);
                }

                else if(notificationType.equals("endCall")) {
                    HashMap<String,Object> map = new HashMap<>();
                    // For endCall, the reason fields are stored as the raw JsonElements from
                    // data.webRtc, not as strings; a missing field becomes a null map value.
                    JsonObject webRtc = notification.getAsJsonObject("data").getAsJsonObject("webRtc");

                    map.put("type",notificationType);
                    map.put("endReasonMessage", webRtc.get("endReasonMessage"));
                    map.put("endReasonCode", webRtc.get("endReasonCode"));
                    sendType.postValue(map);
                }
                else if(notificationType.equals("candidate")) {
                    // For candidate, the payload supplies the candidate and sdpMid strings and the
                    // sdpMLineIndex int.
                    JsonObject payload = notification.get("data").getAsJsonObject().get("webRtc").getAsJsonObject().get("payload").getAsJsonObject();
                    String candidateTrickle = payload.get("candidate").getAsString();
                    String sdpMid = payload.get("sdpMid").getAsString();
                    int sdpMLineIndex = payload.get("sdpMLineIndex").getAsInt();

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", notificationType);
                    map.put("candidate", candidateTrickle);
                    map.put("sdpMid", sdpMid);
                    // The index is converted to a String (0 becomes "0"), so every value in a
                    // candidate map is a String.
                    map.put("sdpMLineIndex", Integer.toString(sdpMLineIndex));
                    sendType.postValue(map);
                }
                else{
                    // Any other type goes straight to the caller's listener on the socket thread
                    // rather than through sendType; here the listener is called directly, without
                    // the null check the REST callbacks use.
                    listener.onResponse(notification);
                    Logger.log("getWssNotifications onMessage " + notification);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                // On the server's close request, the socket echoes the same code and reason.
                // cancel then drops the connection at once instead of waiting for the close
                // handshake to finish.
                webSocket.close(code,reason);
                webSocket.cancel();
                Logger.log("getWssNotifications onClosing " + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                // Resetting the field lets the next getWssNotifications open a fresh socket
                // instead of returning early.
                mWebSocket = null;
                Logger.log("getWssNotifications onClosed " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // Zero grows to 1000; any other value doubles. The third consecutive failure
                // therefore reports 4000, and the eighth would reach 128000 but is capped below.
                if(mBackOffTime == 0){
                    mBackOffTime = mBackOffTime + 1000;
                } else{
                    mBackOffTime = mBackOffTime + mBackOffTime;
                }
                if(mBackOffTime > 64_000){
                    mBackOffTime = 64_000;
                }
                // Reset so a later getWssNotifications is not turned away by the check at its
                // start.
                mWebSocket = null;
                // The back-off value travels in the errorCode position, not an HTTP status, and
                // the Throwable is wrapped in a plain Exception. For example, the second failure
                // calls onException(2000, ...).
                listener.onException(mBackOffTime,new Exception(t));
                Logger.log("getWssNotifications onFailure " + t + " mBackOffTime " + mBackOffTime);
            }
        });
    }

    /**
     * Sends a raw text frame on the shared socket. It needs mWebSocket set by getWssNotifications
     * or setWebSocket first; with a null field, the call throws NullPointerException. The single
     * String parameter is what separates it from the REST sendMessage overloads.
     */
    public static void sendMessage(String message) {
        mWebSocket.send(message);
    }


    /**
     * Turns a map into a query string that starts with "?" and joins entries with "&", skipping
     * the key and value of entries whose value is null or empty.
     */
    private static String convertMapToQueryString(Map<String, String> params){
        StringBuilder mapGetParameters = new StringBuilder();
        try{
            // An empty map returns "" so the URL gets no "?" at all.
            if(params.isEmpty())
                return mapGetParameters.toString();

            for(Map.Entry<String, String> param:params.entrySet()){
                // The separator is appended before the value check, so an empty value leaves a
                // bare separator. Example: {order=null} gives "?", and {a=1, b=null} in that order
                // gives "?a=1&".
                mapGetParameters.append(mapGetParameters.length() == 0 ? "?" : "&");
                if(!TextUtils.isEmpty(param.getValue())) {
                    mapGetParameters.append(param.getKey());
                    mapGetParameters.append("=");
                    mapGetParameters.append(param.getValue());
                }
            }
        }catch(Exception e){
            // getStackTrace only reads the trace array and nothing is logged; whatever was built
            // before the exception is returned.
            e.getStackTrace();
        }
        return mapGetParameters.toString();
    }

    /**
     * Stores the session token through SecureSharedPreference on the "encryptToken" preferences
     * and the session id through CommonUtil.setProperty, then sets both in OkHttpUtil. The two
     * values live in different stores, so each must be read back with its matching helper.
     */
    private static void setSessionProperties(String sessionToken, String sessionId) {
        SecureSharedPreference.wrap(preferences).put("sessionToken", sessionToken);
        CommonUtil.setProperty(mContext, "sessionId", sessionId);
        // refresh request header
        OkHttpUtil.setSessionId(sessionId);
        OkHttpUtil.setSessionToken(sessionToken);
    }
}
