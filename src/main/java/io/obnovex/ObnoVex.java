/*
 * Exposes a static facade for a chat service: most public calls first check that init ran and that
 * a user is logged in, then hand the request to ObnoVexImpl and turn the JSON reply into TPUser,
 * TPChannel, TPMember or TPMessage objects for a CallbackListener or TPCallbackListener. Session
 * state lives in static fields. init stores the application context and a persisted device UUID,
 * and a successful login or profile update stores mUser and starts notification polling. Server
 * events arrive either as a push whose body is fetched from a link, or from getNotifications. Both
 * paths go through handleNotificationMessage, which drops uids already in mLruCache and delivers
 * each event to every registered ChannelListener on the main thread. Process lifecycle stop and
 * start events close and reopen the notification socket.
 */
package io.obnovex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.obnovex.entity.channel.TPChannel;
import io.obnovex.entity.channel.TPMember;
import io.obnovex.entity.channel.TPMessage;
import io.obnovex.entity.user.TPNotificationPayload;
import io.obnovex.entity.user.TPRtcConfiguration;
import io.obnovex.entity.user.TPUser;
import io.obnovex.internal.api.ObnoVexImpl;
import io.obnovex.internal.http.OkHttpCallback;
import io.obnovex.internal.http.OkHttpUtil;
import io.obnovex.params.TPLoginParams;
import io.obnovex.params.TPMessageRetrievalParams;
import io.obnovex.params.TPMessageSendParams;
import io.obnovex.util.CommonUtil;
import io.obnovex.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.WebSocket;

public class ObnoVex {
  /**
   * Preference key for the device UUID that init creates once; login, the direct login helpers and
   * getDeviceUuid read it back from the same key.
   */
  private static final String KEY_DEVICE_UUID = "TPKeyDeviceUUID";
  private static final String SESSION_TOKEN = "sessionToken";
  private static final long MILLISECONDS_PER_SECOND = 1000;

  /**
   * Code passed to onFailure for every failure detected locally: no init, no logged-in user, null
   * required data, a missing login type or token, or a missing message or content type. Failures
   * from the request layer pass their own code.
   */
  public static final int EXCEPTION_INTERNAL_ERROR = 50000;
  public static final int EXCEPTION_FCM_TOKEN_ERROR = 60000;

  /**
   * One Gson instance is reused to parse both the push data entry and the fetched notification
   * body.
   */
  private static final Gson mGson = new Gson();

  /**
   * Holds the application context rather than the one handed to init, so a short-lived component
   * such as an Activity is not kept alive by this static field.
   */
  private static Context mContext;
  /**
   * Set only at the end of a successful init; isInitialized rejects every guarded call while it is
   * false.
   */
  private static boolean mIsInit = false;
  /**
   * Current session user; null means logged out. checkAuthInfo rejects calls while it is null or
   * has no user id. The login and profile callbacks set it, and init, logout and deleteUser clear
   * it.
   */
  private static TPUser mUser;
  /**
   * Gate read by getNotifications. startNotificationWebSocket sets it before posting the poll and
   * stopNotificationWebSocket clears it, so a poll that runs after a stop returns without a
   * request.
   */
  private static boolean mIsWebSocketRunning = false;
  /**
   * Listeners keyed by a caller-chosen handler id. The map is concurrent, so registration from any
   * thread can overlap dispatch, whose iterators are weakly consistent.
   */
  private static final ConcurrentHashMap<String, ChannelListener> mChannelListener = new ConcurrentHashMap<>();
  /**
   * Remembers up to 256 notification uids so an event that arrives twice, for example by push and
   * by socket, is delivered once. When full, the least recently used uid is evicted and could be
   * delivered again.
   */
  private static final LruCache<String, String> mLruCache = new LruCache<>(256);
  /**
   * Bound to the main looper; it runs the notification polls and delivers listener callbacks from
   * background threads.
   */
  private static final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Highest notification timestamp seen so far, sent with each getWssNotifications request. Login
   * and both profile updates reset it to 0 for the new session.
   */
  private static long mTimestampInMillis = 0;

  /**
   * Single-result callback. onFailure receives either EXCEPTION_INTERNAL_ERROR from a local check
   * or the code reported by the request layer.
   */
  public interface CallbackListener<T> {
    void onSuccess(T t);
    void onFailure(int code, Exception e);
  }

  /**
   * Two-value callback. List calls pass the server's hasNext flag as S, and the peer mute calls
   * pass the affected members as S.
   */
  public interface TPCallbackListener<T, S> {
    void onSuccess(T t, S s);
    void onFailure(int code, Exception e);
  }

  /**
   * Every method defaults to a no-op, so an implementer overrides only the events it needs. The
   * Public variants fire instead of the plain ones when the event data has isPublicChannelEvent
   * set to true. The two message events have no public variant.
   */
  public interface ChannelListener {

    default void onMessageReceived(TPChannel channel, TPMessage message) {
    }

    default void onMessageDeleted(TPChannel channel, TPMessage message) {
    }

    default void onChannelAdded(TPChannel channel) {
    }

    default void onChannelChanged(TPChannel channel) {
    }

    default void onChannelRemoved(TPChannel channel) {
    }

    default void onMemberAdded(TPChannel channel, List<TPMember> members) {
    }

    default void onMemberLeft(TPChannel channel, List<TPMember> members) {
    }

    default void onPublicChannelAdded(TPChannel channel) {
    }

    default void onPublicChannelChanged(TPChannel channel) {
    }

    default void onPublicChannelRemoved(TPChannel channel) {
    }

    default void onPublicMemberAdded(TPChannel channel, List<TPMember> members) {
    }

    default void onPublicMemberLeft(TPChannel channel, List<TPMember> members) {
    }

    default void onMemberMuted(TPChannel channel, List<TPMember> members) {
    }

    default void onMemberUnMuted(TPChannel channel, List<TPMember> members) {
    }

    default void onPublicMemberMuted(TPChannel channel, List<TPMember> members) {
    }

    default void onPublicMemberUnMuted(TPChannel channel, List<TPMember> members) {
    }

  }


  /**
   * Null before any login and after logout, deleteUser or a new init call.
   */
  public static TPUser getCurrentUser() {
    return mUser;
  }

  /**
   * Returns false only when context is null. Otherwise it sets up logging, the device id and the
   * request layer, and returns true. A repeated call drops the current user but keeps the
   * registered channel listeners.
   */
  public static boolean init(Context context, String appId) {

    if (context == null) {
      return false;
    }
    Log.d("ObnoVex", "init - appId : " + appId + ", version : 0.6.2");
    Logger.init(context);
    mContext = context.getApplicationContext();

    // Log out whenever init is called
    mUser = null;

    // The UUID is created only when none is stored, so later inits and logins on this install
    // reuse the same id. An empty stored value counts as none.
    String uuid = CommonUtil.getProperty(context, KEY_DEVICE_UUID, "");
    if (TextUtils.isEmpty(uuid)) {
      uuid = UUID.randomUUID().toString();
      CommonUtil.setProperty(context, KEY_DEVICE_UUID, uuid);
    }
    // mIsInit is set only after ObnoVexImpl.init returns, so calls made before this point still
    // fail with init failed.
    ObnoVexImpl.init(appId);
    mIsInit = true;

    // Ties the notification socket to the app being in the foreground: ON_STOP closes it and
    // ON_START reopens it. Before login, the poll started here returns early in getNotifications
    // because mUser is null.
    ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (lifecycleOwner, event) -> {
      Logger.log("ProcessLifecycleOwner onStateChanged event: " + event);
      if (event == Lifecycle.Event.ON_STOP) {
        stopNotificationWebSocket();
      } else if (event == Lifecycle.Event.ON_START) {
        startNotificationWebSocket();
      }
    });

    return true;
  }

  /**
   * Null before init; afterwards the UUID persisted by init under KEY_DEVICE_UUID.
   */
  public static String getDeviceUuid() {
    if (mContext == null) {
      return null;
    }
    return CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, "");
  }

  /**
   * A second listener with the same handlerId replaces the first. Null or empty ids and null
   * listeners are ignored without any report.
   */
  public static void addChannelListener(String handlerId, ChannelListener channelListener) {
    if (handlerId == null || handlerId.length() == 0 || channelListener == null) {
      return;
    }
    mChannelListener.put(handlerId, channelListener);
  }

  /**
   * Removing an id that is not registered does nothing; null or empty ids are ignored.
   */
  public static void removeChannelListener(String handlerId) {
    if (handlerId == null || handlerId.length() == 0) {
      return;
    }
    mChannelListener.remove(handlerId);
  }

  /**
   * Drops every listener, including those registered by other callers, so later events reach no
   * one until new listeners are added.
   */
  public static void removeAllChannelListener() {
    mChannelListener.clear();
  }

  /**
   * Fetches the full event for a push message from notificationLink and then dispatches it. The
   * optional onetime listener is registered under the uid as its handler id just before dispatch
   * and removed right after handleNotificationMessage returns.
   */
  private static void handleNotificationLink(String uid, String type, String notificationLink, boolean force, ChannelListener onetime) {
    // Both checks pass null as listener, so a failure here produces only a log line and no
    // callback.
    if (!isInitialized(null)) {
      return;
    }
    if (!checkAuthInfo(null)) {
      return;
    }
    OkHttpUtil.getNotification(notificationLink, new OkHttpCallback<String>() {
      @Override
      public void onResponse(String responseString) {
        if (onetime != null) {
          addChannelListener(uid, onetime);
        }
        // The event body is read from notification.data in the fetched JSON, the same path
        // getNotificationPayload uses before it descends into webRtc.
        JsonObject responseJson = mGson.fromJson(responseString, JsonObject.class);
        JsonObject dataJson = responseJson.getAsJsonObject("notification").getAsJsonObject("data");
        handleNotificationMessage(uid, type, dataJson, force);
        if (onetime != null) {
          removeChannelListener(uid);
        }
      }

      @Override
      public void onException(int code, Exception e) {

      }
    });
  }

  /**
   * Routes one server event by type to the matching fire methods. The uid goes into mLruCache
   * before dispatch, and with force false a uid already cached is dropped. Example: uid u1 arrives
   * by socket and is delivered; the same u1 later from a push with force false finds the entry and
   * fires nothing, while force true delivers it again.
   */
  private static void handleNotificationMessage(String uid, String type, JsonObject dataJson, boolean force) {
    if (!isInitialized(null)) {
      return;
    }
    if (!checkAuthInfo(null)) {
      return;
    }
    if (mLruCache.get(uid) == null || force) {
      // The uid is cached even when type matches none of the branches below, so an unknown event
      // type is recorded but fires no callback.
      mLruCache.put(uid, uid);
      // The flag defaults to false when the key is absent, which selects the plain rather than the
      // public callbacks.
      boolean isPublicChannelEvent = false;
      if (dataJson.has("isPublicChannelEvent") && dataJson.get("isPublicChannelEvent").getAsBoolean()) {
        isPublicChannelEvent = true;
      }
      // message and messageDeleted each fire two events in order: the message callback first, then
      // onChannelChanged built from the same channel JSON. Neither consults isPublicChannelEvent.
      if (TextUtils.equals("message", type)) {
        JsonObject channelJson = dataJson.getAsJsonObject("channel");
        JsonObject messageJson = dataJson.getAsJsonObject("message");
        fireOnMessageReceived(channelJson, messageJson);
        fireOnChannelChanged(channelJson);
      } else if (TextUtils.equals("messageDeleted", type)) {
        JsonObject channelJson = dataJson.getAsJsonObject("channel");
        JsonObject messageJson = dataJson.getAsJsonObject("message");
        fireOnMessageDeleted(channelJson, messageJson);
        fireOnChannelChanged(channelJson);
      } else if (TextUtils.equals("channelAdded", type)) {
        JsonObject channelJson = dataJson.getAsJsonObject("channel");
        if (isPublicChannelEvent) {
          fireOnPublicChannelAdded(channelJson);
        } else {
          fireOnChannelAdded(channelJson);
        }
      } else if (TextUtils.equals("channelChanged", type)) {
        JsonObject channelJson = dataJson.getAsJsonObject("channel");
        if (isPublicChannelEvent) {
          fireOnPublicChannelChanged(channelJson);
        } else {
          fireOnChannelChanged(channelJson);
        }
      } else if (TextUtils.equals("channelRemoved", type)) {
        JsonObject channelJson = dataJson.getAsJsonObject("channel");
        if (isPublicChannelEvent) {
          fireOnPublicChannelRemoved(channelJson);
        } else {
          fireOnChannelRemoved(channelJson);
        }
      } else if (TextUtils.equals("memberAdded", type)) {
        JsonObject channelJson = dataJson.getAsJsonObject("channel");
        JsonArray users = dataJson.getAsJsonArray("users");
        if (isPublicChannelEvent) {
          fireOnPublicMemberAdded(channelJson, users);
        } else {
          fireOnMemberAdded(channelJson, users);
        }
      } else if (TextUtils.equals("memberLeft", type)) {
        JsonObject channelJson = dataJson.getAsJsonObject("channel");
        JsonArray users = dataJson.getAsJsonArray("users");
        if (isPublicChannelEvent) {
          fireOnPublicMemberLeft(channelJson, users);
        } else {
          fireOnMemberLeft(channelJson, users);
        }
      } else if (TextUtils.equals("memberMuted", type)) {
        JsonObject channelJson = dataJson.getAsJsonObject("channel");
        JsonArray users = dataJson.getAsJsonArray("users");
        if (isPublicChannelEvent) {
          fireOnPublicMemberMuted(channelJson, users);
        } else {
          fireOnMemberMuted(channelJson, users);
        }
      } else if (TextUtils.equals("memberUnmuted", type)) {
        JsonObject channelJson = dataJson.getAsJsonObject("channel");
        JsonArray users = dataJson.getAsJsonArray("users");
        if (isPublicChannelEvent) {
          fireOnPublicMemberUnMuted(channelJson, users);
        } else {
          fireOnMemberUnMuted(channelJson, users);
        }
      }
    }
  }

  /**
   * Same as the three-argument form with no one-time listener.
   */
  public static void processFirebaseCloudMessagingData(Map<String, String> dataMap, boolean force) {
    processFirebaseCloudMessagingData(dataMap, null, force);
  }

  public static void processFirebaseCloudMessagingData(Map<String, String> dataMap, ChannelListener onetime, boolean force) {
    // The push data must hold a "obnovex" entry with a JSON object containing uid, type and
    // notificationLink. The event body is not in the push. It is fetched from notificationLink
    // before dispatch. A missing entry or field throws here on the caller's thread.
    String tpJsonString = dataMap.get("obnovex");
    JsonObject tpJsonObject = mGson.fromJson(tpJsonString, JsonObject.class);
    String uid = tpJsonObject.get("uid").getAsString();
    String type = tpJsonObject.get("type").getAsString();
    String notificationLink = tpJsonObject.get("notificationLink").getAsString();
    // Only logs the cached entry. The duplicate check is made after the fetch, in
    // handleNotificationMessage, so a uid already seen is still fetched from its link.
    Logger.log("processFirebaseCloudMessagingData uid: " + uid + " mLruCache.get(uid): " + mLruCache.get(uid));
    handleNotificationLink(uid, type, notificationLink, force, onetime);
  }

  /**
   * Validates locally, then picks the anonymous or the token login path; in both paths a profile
   * image file takes precedence over a profile image URL. Every local failure reports
   * EXCEPTION_INTERNAL_ERROR without a request, and success goes through getOkHttpCallbackLogin.
   */
  public static void login(TPLoginParams params, CallbackListener<TPUser> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }

    // Checks run in order (init, params, user id) and stop at the first failure, so the listener
    // gets exactly one onFailure.
    if (isNull(params, callbackListener)) return;

    if (isNull(params.getUserId(), callbackListener)) return;

    // Reads the UUID persisted by init, so every login from this install passes the same device
    // id.
    String deviceId = CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, "");

    if (params.getLoginType()==TPLoginParams.LoginType.ANONYMOUS) {
      if (params.getProfileImageFile()!=null) {
        ObnoVexImpl.loginWithAnonymous(
            params.getUserId(),
            deviceId,
            params.getUserName(),
            params.getProfileImageFile(),
            params.getMetaData(),
            params.getTranslationLanguage(),
            getOkHttpCallbackLogin(callbackListener));
      }
      else {
        ObnoVexImpl.loginWithAnonymous(
            params.getUserId(),
            deviceId,
            params.getUserName(),
            params.getProfileImageUrl(),
            params.getMetaData(),
            params.getTranslationLanguage(),
            getOkHttpCallbackLogin(callbackListener));
      }
    }
    else if (params.getLoginType()== TPLoginParams.LoginType.TOKEN) {
      // Token login needs a non-empty token. The check runs before any request, so a missing token
      // never reaches the network.
      if (TextUtils.isEmpty(params.getLoginToken())) {
        if (callbackListener != null) {
          callbackListener.onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("login failed (LoginToken is required)"));
        }
        return;
      }

      if (params.getProfileImageFile()!=null) {
        ObnoVexImpl.loginWithToken(
            params.getUserId(),
            params.getLoginToken(),
            deviceId,
            params.getUserName(),
            params.getProfileImageFile(),
            params.getMetaData(),
            params.getTranslationLanguage(),
            getOkHttpCallbackLogin(callbackListener));
      }
      else {
        ObnoVexImpl.loginWithToken(
            params.getUserId(),
            params.getLoginToken(),
            deviceId,
            params.getUserName(),
            params.getProfileImageUrl(),
            params.getMetaData(),
            params.getTranslationLanguage(),
            getOkHttpCallbackLogin(callbackListener));
      }
    }
    else {
      // Reached for a null login type or any type other than ANONYMOUS and TOKEN; no request is
      // sent.
      if (callbackListener != null) {
        callbackListener.onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("login failed (LoginType is required)"));
      }
    }
  }


  /**
   * Shared by every login entry point. On success it replaces mUser, resets mTimestampInMillis so
   * the next poll sends 0 instead of the previous session's value, and restarts the notification
   * socket, all before the caller's onSuccess runs.
   */
  private static OkHttpCallback<JsonObject> getOkHttpCallbackLogin(CallbackListener<TPUser> callbackListener) {
    return new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject userJson = jsonObject.getAsJsonObject("user");
        mUser = new TPUser(userJson);
        mTimestampInMillis = 0;
        startNotificationWebSocket();
        if (callbackListener != null) {
          callbackListener.onSuccess(mUser);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    };
  }

  /**
   * Sends the push token for the logged-in user; success carries no value, so onSuccess receives
   * null.
   */
  public static void registerFCMToken(String token, CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.registerFCMToken(token, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Only after the server confirms does it stop the socket and clear mUser. On failure the local
   * session is left as it was.
   */
  public static void logout(CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.logout(new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        // The socket is stopped before mUser is cleared, and both happen before onSuccess.
        stopNotificationWebSocket();
        mUser = null;
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Sends the new name, image URL and metadata. Success is handled like a login: mUser is
   * replaced, the timestamp reset to 0 and the socket restarted before onSuccess.
   */
  public static void updateUserProfile(String userId, String userName, String profileImageUrl, JsonObject metaData, CallbackListener<TPUser> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    ObnoVexImpl.updateUserProfile(userName, profileImageUrl, null, metaData, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject userJson = jsonObject.getAsJsonObject("user");
        mUser = new TPUser(userJson);
        mTimestampInMillis = 0;
        startNotificationWebSocket();
        if (callbackListener != null) {
          callbackListener.onSuccess(mUser);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * File variant of the profile update, with the same success handling: new mUser, timestamp 0,
   * restarted socket.
   */
  public static void updateUserProfile(String userId, File profileImageFile, String userName, JsonObject metaData, CallbackListener<TPUser> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    ObnoVexImpl.updateUserProfile(userName, profileImageFile, null, metaData, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject userJson = jsonObject.getAsJsonObject("user");
        mUser = new TPUser(userJson);
        mTimestampInMillis = 0;
        startNotificationWebSocket();
        if (callbackListener != null) {
          callbackListener.onSuccess(mUser);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * On success mUser is replaced by the user in the response, so getCurrentUser reflects the
   * server's copy; the socket and timestamp are not touched.
   */
  public static void enablePushNotification(CallbackListener<TPUser> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    ObnoVexImpl.enablePushNotification(new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject userJson = jsonObject.getAsJsonObject("user");
        mUser = new TPUser(userJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(mUser);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Like enablePushNotification, but also requires a logged-in user before sending.
   */
  public static void disablePushNotification(CallbackListener<TPUser> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.disablePushNotification(new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject userJson = jsonObject.getAsJsonObject("user");
        mUser = new TPUser(userJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(mUser);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Channel push calls send only the channel's id and return a new TPChannel built from the
   * response's channel object; the passed channel object is not updated.
   */
  public static void enableChannelPushNotification(TPChannel channel, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.enableChannelPushNotification(channel.getChannelId(), new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel tpChannel = new TPChannel(channelJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(tpChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  public static void disableChannelPushNotification(TPChannel channel, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.disableChannelPushNotification(channel.getChannelId(), new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel tpChannel = new TPChannel(channelJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(tpChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * soundId is forwarded as given; the channel returned by the server is a new object.
   */
  public static void setChannelPushSound(TPChannel channel, String soundId, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.setChannelPushSound(channel.getChannelId(), soundId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel tpChannel = new TPChannel(channelJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(tpChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Mirrors logout: only a confirmed delete stops the socket and clears mUser.
   */
  public static void deleteUser(CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.deleteUser(new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        stopNotificationWebSocket();
        mUser = null;
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * user, when given, contributes only its id; null sends a null id. The response's users array
   * becomes TPUser objects in the order received.
   */
  public static void getBlockedUserList(TPUser user, CallbackListener<List<TPUser>> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    String userId = user == null ? null : user.getUserId();
    ObnoVexImpl.getBlockedUserList(userId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonArray usersJson = jsonObject.getAsJsonArray("users");
        List<TPUser> users = new ArrayList<>();
        for (JsonElement userJson : usersJson) {
          users.add(new TPUser(userJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(users);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Sends only the user id; success carries no value.
   */
  public static void blockUser(String userId, CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.blockUser(userId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  public static void unblockUser(String userId, CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.unblockUser(userId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * The total is the response's count field read as an int.
   */
  public static void getTotalUnreadCount(CallbackListener<Integer> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.getTotalUnreadCount(new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        int count = jsonObject.get("count").getAsInt();
        if (callbackListener != null) {
          callbackListener.onSuccess(count);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * The channel is read from the response's channel object and wrapped in a new TPChannel.
   */
  public static void getChannel(String channelId, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.getChannel(channelId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.getAsJsonObject("channel");
        if (callbackListener != null) {
          callbackListener.onSuccess(new TPChannel(channelJson));
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }


  /**
   * Older list API: delegates to getChannels and drops the hasNext flag, so the caller cannot tell
   * whether more channels remain.
   */
  @Deprecated
  public static void getChannelList(TPChannel channel, CallbackListener<List<TPChannel>> callbackListener) {
    getChannels(channel, new TPCallbackListener<List<TPChannel>, Boolean>() {
      @Override
      public void onSuccess(List<TPChannel> tpChannels, Boolean aBoolean) {
        if (callbackListener != null) {
          callbackListener.onSuccess(tpChannels);
        }
      }

      @Override
      public void onFailure(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * For paging, the id of the passed channel is sent (null when none), and the response's hasNext
   * flag comes back as the second callback value.
   */
  public static void getChannels(TPChannel channel, TPCallbackListener<List<TPChannel>, Boolean> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    String channelId = channel == null ? null : channel.getChannelId();
    ObnoVexImpl.getChannels(channelId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        JsonArray channelsJson = jsonObject.getAsJsonArray("channels");
        List<TPChannel> channels = new ArrayList<>();
        for (JsonElement channelJson : channelsJson) {
          channels.add(new TPChannel(channelJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(channels, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }


  /**
   * channel is dereferenced for its id as soon as the checks pass, so it must not be null.
   */
  public static void getChannelMember(TPChannel channel, String userId, CallbackListener<TPMember> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.getChannelMember(channel.getChannelId(), userId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject memberJson = jsonObject.get("member").getAsJsonObject();
        TPMember member = new TPMember(memberJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(member);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Older member list API: delegates to getChannelMembers and drops hasNext.
   */
  @Deprecated
  public static void getChannelMemberList(TPChannel channel, TPMember member, CallbackListener<List<TPMember>> callbackListener) {
    getChannelMembers(channel, member, new TPCallbackListener<List<TPMember>, Boolean>() {
      @Override
      public void onSuccess(List<TPMember> tpMembers, Boolean aBoolean) {
        if (callbackListener != null) {
          callbackListener.onSuccess(tpMembers);
        }
      }

      @Override
      public void onFailure(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * member contributes only its user id, null when absent, for paging; channel must be non-null
   * because its id is read directly.
   */
  public static void getChannelMembers(TPChannel channel, TPMember member, TPCallbackListener<List<TPMember>, Boolean> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    String userId = member == null ? null : member.getUserId();
    ObnoVexImpl.getChannelMembers(channel.getChannelId(), userId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        JsonArray membersJson = jsonObject.getAsJsonArray("members");
        List<TPMember> members = new ArrayList<>();
        for (JsonElement memberJson : membersJson) {
          members.add(new TPMember(memberJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(members, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }


  /**
   * Older search API: delegates with a null orderBy and drops hasNext.
   */
  @Deprecated
  public static void searchChannelList(TPChannel channel, String tagName, List<String> tags, String isAccessible, String blurType, CallbackListener<List<TPChannel>> callbackListener) {
    searchChannels(channel, tagName, tags, isAccessible, null, blurType, new TPCallbackListener<List<TPChannel>, Boolean>() {
      @Override
      public void onSuccess(List<TPChannel> tpChannels, Boolean aBoolean) {
        if (callbackListener != null) {
          callbackListener.onSuccess(tpChannels);
        }
      }

      @Override
      public void onFailure(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Forwards every filter unchanged; only channel is reduced to its id. hasNext is handled as in
   * getChannels.
   */
  public static void searchChannels(TPChannel channel, String tagName, List<String> tags, String isAccessible, String orderBy, String blurType, TPCallbackListener<List<TPChannel>, Boolean> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    String channelId = channel == null ? null : channel.getChannelId();
    ObnoVexImpl.searchChannels(channelId, tagName, tags, isAccessible, orderBy, blurType, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonArray channelsJson = jsonObject.getAsJsonArray("channels");
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        List<TPChannel> channels = new ArrayList<>();
        for (JsonElement channelJson : channelsJson) {
          channels.add(new TPChannel(channelJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(channels, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }


  /**
   * Older public search API: delegates with a null orderBy and drops hasNext.
   */
  @Deprecated
  public static void searchPublicChannelList(TPChannel channel, String tagName, List<String> tags, String isAccessible, String blurType, CallbackListener<List<TPChannel>> callbackListener) {
    searchPublicChannels(channel, tagName, tags, isAccessible, null, blurType, new TPCallbackListener<List<TPChannel>, Boolean>() {
      @Override
      public void onSuccess(List<TPChannel> tpChannels, Boolean aBoolean) {
        if (callbackListener != null) {
          callbackListener.onSuccess(tpChannels);
        }
      }

      @Override
      public void onFailure(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Same request shape as searchChannels, but through the public channel search.
   */
  public static void searchPublicChannels(TPChannel channel, String tagName, List<String> tags, String isAccessible, String orderBy, String blurType, TPCallbackListener<List<TPChannel>, Boolean> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    String channelId = channel == null ? null : channel.getChannelId();
    ObnoVexImpl.searchPublicChannels(channelId, tagName, tags, isAccessible, orderBy, blurType, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        JsonArray channelsJson = jsonObject.getAsJsonArray("channels");
        List<TPChannel> channels = new ArrayList<>();
        for (JsonElement channelJson : channelsJson) {
          channels.add(new TPChannel(channelJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(channels, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }


  /**
   * Older public list API: delegates to getPublicChannels and drops hasNext.
   */
  @Deprecated
  public static void getPublicChannelList(TPChannel channel, CallbackListener<List<TPChannel>> callbackListener) {
    getPublicChannels(channel, new TPCallbackListener<List<TPChannel>, Boolean>() {
      @Override
      public void onSuccess(List<TPChannel> tpChannels, Boolean aBoolean) {
        if (callbackListener != null) {
          callbackListener.onSuccess(tpChannels);
        }
      }

      @Override
      public void onFailure(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Same paging as getChannels, through the public channel list.
   */
  public static void getPublicChannels(TPChannel channel, TPCallbackListener<List<TPChannel>, Boolean> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    String channelId = channel == null ? null : channel.getChannelId();
    ObnoVexImpl.getPublicChannels(channelId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        JsonArray channelsJson = jsonObject.getAsJsonArray("channels");
        List<TPChannel> channels = new ArrayList<>();
        for (JsonElement channelJson : channelsJson) {
          channels.add(new TPChannel(channelJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(channels, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }


  /**
   * Older hidden list API: delegates to getHiddenChannels and drops hasNext.
   */
  @Deprecated
  public static void getHiddenChannelList(TPChannel channel, CallbackListener<List<TPChannel>> callbackListener) {
    getHiddenChannels(channel, new TPCallbackListener<List<TPChannel>, Boolean>() {
      @Override
      public void onSuccess(List<TPChannel> tpChannels, Boolean aBoolean) {
        if (callbackListener != null) {
          callbackListener.onSuccess(tpChannels);
        }
      }

      @Override
      public void onFailure(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Same paging as getChannels, through the hidden channel list.
   */
  public static void getHiddenChannels(TPChannel channel, TPCallbackListener<List<TPChannel>, Boolean> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    String channelId = channel == null ? null : channel.getChannelId();
    ObnoVexImpl.getHiddenChannels(channelId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        JsonArray channelsJson = jsonObject.getAsJsonArray("channels");
        List<TPChannel> channels = new ArrayList<>();
        for (JsonElement channelJson : channelsJson) {
          channels.add(new TPChannel(channelJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(channels, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Wraps one user id in a list. A null or empty userId yields an empty list, so the request
   * carries no user ids.
   */
  public static void createChannel(String userId, String name, boolean distinct, int limit, boolean hidden, String imageUrl, String mediaUrl, String mediaThumbnailUrl, String customType, String customData, String tag, JsonObject metaData, CallbackListener<TPChannel> callbackListener) {
    List<String> userIds = new ArrayList<>();
    if (!TextUtils.isEmpty(userId)) {
      userIds.add(userId);
    }
    createChannel(userIds, name, distinct, limit, hidden, imageUrl, mediaUrl, mediaThumbnailUrl, customType, customData, tag, metaData, callbackListener);
  }

  /**
   * Forwards every setting unchanged and returns the created channel from the response's channel
   * object.
   */
  public static void createChannel(List<String> userId, String name, boolean distinct, int limit, boolean hidden, String imageUrl, String mediaUrl, String mediaThumbnailUrl, String customType, String customData, String tag, JsonObject metaData, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.createChannel(userId, name, distinct, limit, hidden, imageUrl, mediaUrl, mediaThumbnailUrl, customType, customData, tag, metaData, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel channel = new TPChannel(channelJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(channel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Sends the channel's id with the new settings; the result is a new TPChannel from the response,
   * not the object passed in.
   */
  public static void updateChannel(TPChannel channel, int limit, boolean hidden, String imageUrl, String mediaUrl, String mediaThumbnailUrl, String customType, String customData, JsonObject metaData, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.updateChannel(channel.getChannelId(), limit, hidden, imageUrl, mediaUrl, mediaThumbnailUrl, customType, customData, metaData, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Sends only the channel id and the private tag; the updated channel comes back as a new
   * TPChannel.
   */
  public static void updateChannelPrivateTag(TPChannel channel, String privateTag, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.updateChannelPrivateTag(channel.getChannelId(), privateTag, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Sends only the channel id and the private metadata; the updated channel comes back as a new
   * TPChannel.
   */
  public static void updateChannelPrivateData(TPChannel channel, JsonObject privateMetaData, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.updateChannelPrivateData(channel.getChannelId(), privateMetaData, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Unlike the other channel updates, success carries a TPMember built from the response's member
   * object.
   */
  public static void updateChannelMemberInfo(TPChannel channel, JsonObject memberInfo, CallbackListener<TPMember> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.updateChannelMemberInfo(channel.getChannelId(), memberInfo, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject memberJson = jsonObject.get("member").getAsJsonObject();
        TPMember updatedMember = new TPMember(memberJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(updatedMember);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Sends the channel id and the user id; success returns the channel as the server now describes
   * it.
   */
  public static void transferChannelOwnership(TPChannel channel, String userId, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.transferChannelOwnership(channel.getChannelId(), userId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * String form of sendMessage. text, hidden and custom map to the enum; any other value,
   * including null or empty, leaves the type null before it goes to the builder, and the params
   * overload rejects any type outside those three.
   */
  public static void sendMessage(TPChannel channel, String message, String messageType, List<String> mentionIds, String refersTo, JsonObject metaData, CallbackListener<TPMessage> callbackListener) {
    TPMessageSendParams.MessageType type = null;
    if (!TextUtils.isEmpty(messageType)) {
      if (messageType.equals("text")) {
        type = TPMessageSendParams.MessageType.TEXT;
      }
      else if (messageType.equals("hidden")) {
        type = TPMessageSendParams.MessageType.HIDDEN;
      }
      else if (messageType.equals("custom")) {
        type = TPMessageSendParams.MessageType.CUSTOM;
      }
    }
    sendMessage(
        new TPMessageSendParams.Builder(channel, type, TPMessageSendParams.ContentType.TEXT)
            .setText(message)
            .setMentions(mentionIds)
            .setParentMessageId(refersTo)
            .setMetaData(metaData)
            .build(),
        callbackListener);
  }

  /**
   * Same type mapping as the previous form, with linkUrl set as the file URL of a text message.
   */
  public static void sendMessage(TPChannel channel, String message, String messageType, List<String> mentionIds, String refersTo, JsonObject metaData, String linkUrl, CallbackListener<TPMessage> callbackListener) {
    TPMessageSendParams.MessageType type = null;
    if (!TextUtils.isEmpty(messageType)) {
      if (messageType.equals("text")) {
        type = TPMessageSendParams.MessageType.TEXT;
      }
      else if (messageType.equals("hidden")) {
        type = TPMessageSendParams.MessageType.HIDDEN;
      }
      else if (messageType.equals("custom")) {
        type = TPMessageSendParams.MessageType.CUSTOM;
      }
    }
    sendMessage(
        new TPMessageSendParams.Builder(channel, type, TPMessageSendParams.ContentType.TEXT)
            .setText(message)
            .setMentions(mentionIds)
            .setParentMessageId(refersTo)
            .setMetaData(metaData)
            .setFileUrl(linkUrl)
            .build(),
        callbackListener);
  }
  
  /**
   * Builds FILE content, so the params overload takes the upload path with the given file.
   */
  public static void sendFileMessage(TPChannel channel, String message, String messageType, List<String> mentionIds, String refersTo, JsonObject metaData, File file, CallbackListener<TPMessage> callbackListener) {
    TPMessageSendParams.MessageType type = null;
    if (!TextUtils.isEmpty(messageType)) {
      if (messageType.equals("text")) {
        type = TPMessageSendParams.MessageType.TEXT;
      }
      else if (messageType.equals("hidden")) {
        type = TPMessageSendParams.MessageType.HIDDEN;
      }
      else if (messageType.equals("custom")) {
        type = TPMessageSendParams.MessageType.CUSTOM;
      }
    }
    sendMessage(
        new TPMessageSendParams.Builder(channel, type, TPMessageSendParams.ContentType.FILE)
            .setText(message)
            .setMentions(mentionIds)
            .setParentMessageId(refersTo)
            .setMetaData(metaData)
            .setFile(file)
            .build(),
        callbackListener);
  }

  /**
   * Checks init, login, params and channel in that order, stopping at the first failure, then maps
   * the enum back to its wire string. Example: MessageType.HIDDEN is sent as hidden. TEXT content
   * sends fileUrl and no file; FILE content sends the file and no URL.
   */
  public static void sendMessage(TPMessageSendParams params, CallbackListener<TPMessage> callbackListener) {

    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }

    if (isNull(params, callbackListener)) return;

    if (isNull(params.getChannel(), callbackListener)) return;

    String channelId = params.getChannel().getChannelId();
    String message = params.getText();

    String messageType = null;

    if (params.getMessageType() == TPMessageSendParams.MessageType.TEXT) {
      messageType  = "text";
    }
    else if (params.getMessageType() == TPMessageSendParams.MessageType.HIDDEN) {
      messageType  = "hidden";
    }
    else if (params.getMessageType() == TPMessageSendParams.MessageType.CUSTOM) {
      messageType  = "custom";
    }
    else {
      if (callbackListener != null) {
        callbackListener.onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("send failed (MessageType is required)"));
      }
      return;
    }
    List<String> mentions = params.getMentions();
    String parentMessageId = params.getParentMessageId();
    JsonObject metaData = params.getMetaData();
    File file = params.getFile();
    String fileUrl = params.getFileUrl();
    // Translation languages are passed on both the text and the file path.
    List<String> translationLanguages = params.getTranslationLanguages();

    // A content type other than TEXT or FILE reaches the final else and fails locally without a
    // request.
    if (params.getContentType()== TPMessageSendParams.ContentType.TEXT) {
      ObnoVexImpl.sendMessage(channelId, message, messageType, mentions, parentMessageId, metaData, fileUrl, translationLanguages, new OkHttpCallback<JsonObject>() {
        @Override
        public void onResponse(JsonObject jsonObject) {
          JsonObject messageJson = jsonObject.get("message").getAsJsonObject();
          TPMessage sentMessage = new TPMessage(messageJson);
          if (callbackListener != null) {
            callbackListener.onSuccess(sentMessage);
          }
        }
        @Override
        public void onException(int code, Exception e) {
          if (callbackListener != null) {
            callbackListener.onFailure(code, e);
          }
        }
      });
    }
    else if (params.getContentType()== TPMessageSendParams.ContentType.FILE) {
      ObnoVexImpl.sendFileMessage(channelId, message, messageType, mentions, parentMessageId, metaData, file, translationLanguages,  new OkHttpCallback<JsonObject>() {
        @Override
        public void onResponse(JsonObject jsonObject) {
          JsonObject messageJson = jsonObject.get("message").getAsJsonObject();
          TPMessage sentMessage = new TPMessage(messageJson);
          if (callbackListener != null) {
            callbackListener.onSuccess(sentMessage);
          }
        }
        @Override
        public void onException(int code, Exception e) {
          if (callbackListener != null) {
            callbackListener.onFailure(code, e);
          }
        }
      });
    }
    else {
      if (callbackListener != null) {
        callbackListener.onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("send failed (ContentType is required)"));
      }
    }
  }


  /**
   * Uses the message's own channel id and message id; the server's updated message comes back as a
   * new TPMessage.
   */
  public static void addMessageReaction(TPMessage message, String reaction, CallbackListener<TPMessage> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.addMessageReaction(message.getChannelId(), message.getMessageId(), reaction, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject messageJson = jsonObject.get("message").getAsJsonObject();
        TPMessage updatedMessage = new TPMessage(messageJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(updatedMessage);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Mirror of addMessageReaction through the remove request, with the same ids and result
   * handling.
   */
  public static void removeMessageReaction(TPMessage message, String reaction, CallbackListener<TPMessage> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.removeMessageReaction(message.getChannelId(), message.getMessageId(), reaction, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject messageJson = jsonObject.get("message").getAsJsonObject();
        TPMessage updatedMessage = new TPMessage(messageJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(updatedMessage);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Convenience form that builds retrieval params holding only the channel and message id.
   */
  public static void getMessage(TPChannel channel, String messageId, CallbackListener<TPMessage> callbackListener) {
    TPMessageRetrievalParams params = new TPMessageRetrievalParams.Builder(channel).setMessageId(messageId).build();
    getMessage(params, callbackListener);
  }

  /**
   * Same check order as sendMessage; params and its channel must be non-null, and the message id
   * and translation language may be null.
   */
  public static void getMessage(TPMessageRetrievalParams params, CallbackListener<TPMessage> callbackListener) {

    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }

    if (isNull(params, callbackListener)) return;

    if (isNull(params.getChannel(), callbackListener)) return;

    TPChannel channel = params.getChannel();
    String messageId = params.getMessageId();
    String translationLanguage = params.getTranslationLanguage();

    ObnoVexImpl.getMessage(channel.getChannelId(), messageId, translationLanguage, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject messageJson = jsonObject.getAsJsonObject("message");
        TPMessage message = new TPMessage(messageJson);
        if (callbackListener != null) {
          callbackListener.onSuccess(message);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * lastMessage, when set, supplies the message id sent for paging; null sends none. hasNext comes
   * back with the page.
   */
  public static void getMessages(TPMessageRetrievalParams params, TPCallbackListener<List<TPMessage>, Boolean> callbackListener) {

    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }

    if (isNull(params, callbackListener)) return;

    if (isNull(params.getChannel(), callbackListener)) return;

    String channelId = params.getChannel().getChannelId();
    TPMessage message = params.getLastMessage();
    String messageId = message == null ? null : message.getMessageId();
    String translationLanguage = params.getTranslationLanguage();
    String orderBy = params.getOrderBy();


    ObnoVexImpl.getMessages(channelId, messageId, translationLanguage, orderBy, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        JsonArray messagesJson = jsonObject.getAsJsonArray("messages");
        List<TPMessage> messages = new ArrayList<>();
        for (JsonElement messageJson : messagesJson) {
          messages.add(new TPMessage(messageJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(messages, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Reads channel, last message, translation language and order from params and builds the page as
   * getMessages does, through the file message request.
   */
  public static void getFileMessages(TPMessageRetrievalParams params, TPCallbackListener<List<TPMessage>, Boolean> callbackListener) {

    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }

    String messageId = params.getLastMessage() == null ? null : params.getLastMessage().getMessageId();

    ObnoVexImpl.getFileMessages(params.getChannel().getChannelId(), messageId, params.getTranslationLanguage(), params.getOrderBy(), new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        JsonArray messagesJson = jsonObject.getAsJsonArray("messages");
        List<TPMessage> messages = new ArrayList<>();
        for (JsonElement messageJson : messagesJson) {
          messages.add(new TPMessage(messageJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(messages, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Both channel and message are read for their ids, so neither may be null; success carries no
   * value.
   */
  public static void deleteMessage(TPChannel channel, TPMessage message, CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.deleteMessage(channel.getChannelId(), message.getMessageId(), new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Marks one channel read and returns the channel from the response, which reflects the server's
   * state after the change.
   */
  public static void markAsReadChannel(TPChannel channel, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.markAsReadChannel(channel.getChannelId(), new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);

        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Marks every channel read; success carries no value.
   */
  public static void markAsReadAllChannel(CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.markAsReadAllChannel(new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Takes a raw channel id rather than a TPChannel; success carries no value.
   */
  public static void freezeChannel(String channelId, CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.freezeChannel(channelId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Counterpart of freezeChannel with the same shape.
   */
  public static void unfreezeChannel(String channelId, CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.unfreezeChannel(channelId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Takes a raw channel id; success carries no value.
   */
  public static void hideChannel(String channelId, CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.hideChannel(channelId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Hides every channel in one request; success carries no value.
   */
  public static void hideAllChannel(CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.hideAllChannel(new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Counterpart of hideChannel with the same shape.
   */
  public static void showChannel(String channelId, CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.showChannel(channelId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Joins by raw channel id and returns the joined channel from the response.
   */
  public static void joinChannel(String channelId, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.joinChannel(channelId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel joinedChannel = new TPChannel(channelJson);

        if (callbackListener != null) {
          callbackListener.onSuccess(joinedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Same as the one-argument join, with password forwarded unchanged.
   */
  public static void joinChannel(String channelId, String password, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.joinChannel(channelId, password, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel joinedChannel = new TPChannel(channelJson);

        if (callbackListener != null) {
          callbackListener.onSuccess(joinedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * clearData is forwarded unchanged; success carries no value.
   */
  public static void leaveChannel(TPChannel channel, boolean clearData, CallbackListener<Void> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.leaveChannel(channel.getChannelId(), clearData, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (callbackListener != null) {
          callbackListener.onSuccess(null);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Single-id forms wrap the id in a one-element list and delegate, so the init and login checks
   * run in the list form.
   */
  public static void addMemberToChannel(TPChannel channel, String userId, CallbackListener<TPChannel> callbackListener) {
    List<String> userIds = new ArrayList<>();
    userIds.add(userId);
    addMemberToChannel(channel, userIds, callbackListener);
  }

  /**
   * Sends the channel id and the list of user ids; the channel comes back with its updated
   * membership.
   */
  public static void addMemberToChannel(TPChannel channel, List<String> userIds, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.addMemberToChannel(channel.getChannelId(), userIds, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);

        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Single-id form of removeMemberToChannel, wrapping the id in a one-element list.
   */
  public static void removeMemberToChannel(TPChannel channel, String userId, CallbackListener<TPChannel> callbackListener) {
    List<String> userIds = new ArrayList<>();
    userIds.add(userId);
    removeMemberToChannel(channel, userIds, callbackListener);
  }

  /**
   * Same request and result shape as addMemberToChannel, through the remove request.
   */
  public static void removeMemberToChannel(TPChannel channel, List<String> userIds, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.removeMemberToChannel(channel.getChannelId(), userIds, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);

        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Single-id form of banMemberToChannel.
   */
  public static void banMemberToChannel(TPChannel channel, String userId, CallbackListener<TPChannel> callbackListener) {
    List<String> userIds = new ArrayList<>();
    userIds.add(userId);
    banMemberToChannel(channel, userIds, callbackListener);
  }

  /**
   * Same request and result shape as addMemberToChannel, through the ban request.
   */
  public static void banMemberToChannel(TPChannel channel, List<String> userIds, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.banMemberToChannel(channel.getChannelId(), userIds, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);

        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Single-id form of unBanMemberToChannel.
   */
  public static void unBanMemberToChannel(TPChannel channel, String userId, CallbackListener<TPChannel> callbackListener) {
    List<String> userIds = new ArrayList<>();
    userIds.add(userId);
    unBanMemberToChannel(channel, userIds, callbackListener);
  }

  /**
   * Same request and result shape as addMemberToChannel, through the unban request.
   */
  public static void unBanMemberToChannel(TPChannel channel, List<String> userIds, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.unBanMemberToChannel(channel.getChannelId(), userIds, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);

        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Single-id form of muteMemberToChannel; minutes is passed on as given.
   */
  public static void muteMemberToChannel(TPChannel channel, String userId, int minutes, CallbackListener<TPChannel> callbackListener) {
    List<String> userIds = new ArrayList<>();
    userIds.add(userId);
    muteMemberToChannel(channel, userIds, minutes, callbackListener);
  }

  /**
   * Like the other member actions, plus minutes, which is forwarded unchanged with the user ids.
   */
  public static void muteMemberToChannel(TPChannel channel, List<String> userIds, int minutes, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.muteMemberToChannel(channel.getChannelId(), userIds, minutes, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);

        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Single-id form of unMuteMemberToChannel.
   */
  public static void unMuteMemberToChannel(TPChannel channel, String userId, CallbackListener<TPChannel> callbackListener) {
    List<String> userIds = new ArrayList<>();
    userIds.add(userId);
    unMuteMemberToChannel(channel, userIds, callbackListener);
  }

  /**
   * Same request and result shape as addMemberToChannel, through the unmute request.
   */
  public static void unMuteMemberToChannel(TPChannel channel, List<String> userIds, CallbackListener<TPChannel> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.unMuteMemberToChannel(channel.getChannelId(), userIds, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);

        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * member contributes only its user id for paging; the page is read from members and hasNext.
   */
  public static void getMutedPeers(TPChannel channel, TPMember member, TPCallbackListener<List<TPMember>, Boolean> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    String userId = member == null ? null : member.getUserId();
    ObnoVexImpl.getMutedPeers(channel.getChannelId(), userId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonArray membersJson = jsonObject.getAsJsonArray("members");
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        List<TPMember> members = new ArrayList<>();
        for (JsonElement memberJson : membersJson) {
          members.add(new TPMember(memberJson.getAsJsonObject()));
        }

        if (callbackListener != null) {
          callbackListener.onSuccess(members, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Arrays.asList gives a fixed-size one-element list holding userId.
   */
  public static void mutePeerToChannel(TPChannel channel, String userId, int minutes, TPCallbackListener<TPChannel, List<TPMember>> callbackListener) {
    mutePeerToChannel(channel, Arrays.asList(userId), minutes, callbackListener);
  }

  /**
   * Success reports both the updated channel and the members listed in the response's members
   * array.
   */
  public static void mutePeerToChannel(TPChannel channel, List<String> userIds, int minutes, TPCallbackListener<TPChannel, List<TPMember>> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.mutePeerToChannel(channel.getChannelId(), userIds, minutes, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);
        List<TPMember> members = new ArrayList<>();
        JsonArray membersJson = jsonObject.getAsJsonArray("members");
        for (JsonElement memberJson : membersJson) {
          members.add(new TPMember(memberJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel, members);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Single-id form of unMutePeerToChannel, using a fixed-size list.
   */
  public static void unMutePeerToChannel(TPChannel channel, String userId, TPCallbackListener<TPChannel, List<TPMember>> callbackListener) {
    unMutePeerToChannel(channel, Arrays.asList(userId), callbackListener);
  }

  /**
   * Same result shape as mutePeerToChannel: the channel plus the members from the response.
   */
  public static void unMutePeerToChannel(TPChannel channel, List<String> userIds, TPCallbackListener<TPChannel, List<TPMember>> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    ObnoVexImpl.unMutePeerToChannel(channel.getChannelId(), userIds, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        JsonObject channelJson = jsonObject.get("channel").getAsJsonObject();
        TPChannel updatedChannel = new TPChannel(channelJson);
        List<TPMember> members = new ArrayList<>();
        JsonArray membersJson = jsonObject.getAsJsonArray("members");
        for (JsonElement memberJson : membersJson) {
          members.add(new TPMember(memberJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(updatedChannel, members);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * One poll for socket notifications. It sends a request only while initialized, logged in and
   * mIsWebSocketRunning is true. A response moves mTimestampInMillis forward only, then dispatches
   * with force false so uids already seen are dropped. onResponse schedules nothing further; only
   * onException posts mNotificationRunnable again.
   */
  private static void getNotifications() {
    if (!isInitialized(null)) {
      return;
    }
    if (!checkAuthInfo(null)) {
      return;
    }
    if (!mIsWebSocketRunning) {
      Logger.log("mIsWebSocketRunning isn't true");
      return;
    }
    Logger.log("getNotifications");
    ObnoVexImpl.getWssNotifications(mTimestampInMillis, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Logger.log("getNotifications onResponse: " + jsonObject);
        String uid = jsonObject.get("uid").getAsString();
        String type = jsonObject.get("type").getAsString();
        long timestamp = jsonObject.get("timestamp").getAsLong();
        JsonObject dataJson = jsonObject.getAsJsonObject("data");
        // Example: with 5000 stored, an event stamped 4000 leaves it at 5000, while one stamped
        // 6000 raises it to 6000.
        if (timestamp > mTimestampInMillis) {
          mTimestampInMillis = timestamp;
        }
        handleNotificationMessage(uid, type, dataJson, false);
      }

      @Override
      public void onException(int code, Exception e) {
        Logger.log("getNotifications onException");
        // The code is used as the retry delay in milliseconds
        mHandler.postDelayed(mNotificationRunnable, code);
      }
    });
  }

  /**
   * One shared Runnable instance, so removeCallbacks in stopNotificationWebSocket can find and
   * cancel every pending post of it, including retries.
   */
  private static final Runnable mNotificationRunnable = () -> getNotifications();

  /**
   * Stopping first closes any previous socket and drops pending polls, so after the restart
   * exactly one new poll is queued.
   */
  private static void startNotificationWebSocket() {
    stopNotificationWebSocket();
    mIsWebSocketRunning = true;
    mHandler.post(mNotificationRunnable);
  }

  private static void stopNotificationWebSocket() {
    // The flag is cleared before the socket is closed, so any poll that checks it afterwards
    // returns without a request.
    mIsWebSocketRunning = false;

    try {
      WebSocket webSocket = ObnoVexImpl.getWebSocket();
      if (webSocket != null) {
        // 1000 is the WebSocket normal-closure status; cancel then releases the connection at
        // once.
        webSocket.close(1000, null);
        webSocket.cancel();
      }
      // The stored reference is cleared whether or not a socket was open, and exceptions from
      // closing are swallowed so the pending poll below is still removed.
      ObnoVexImpl.setWebSocket(null);
    } catch (Exception ignored) {
    }
    mHandler.removeCallbacks(mNotificationRunnable);
  }

  /**
   * Reports failure through whichever of the two callback interfaces the listener implements; null
   * or any other object gets only the log line. Returns false so the caller can return at once.
   */
  private static boolean isInitialized(Object listener) {
    if (!mIsInit) {
      Logger.log("isInitialized failed");
      if (listener != null) {
        if (listener instanceof CallbackListener) {
          ((CallbackListener)listener).onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("init failed"));
        }
        else if (listener instanceof TPCallbackListener) {
          ((TPCallbackListener)listener).onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("init failed"));
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Logged in means mUser exists and has a non-null user id. Failure reporting matches
   * isInitialized, with the message auth failed.
   */
  private static boolean checkAuthInfo(Object listener) {
    if (mUser == null || mUser.getUserId() == null) {
      Logger.log("checkAuthInfo failed");
      if (listener != null) {
        if (listener instanceof CallbackListener) {
          ((CallbackListener)listener).onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("auth failed"));
        }
        else if (listener instanceof TPCallbackListener) {
          ((TPCallbackListener)listener).onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("auth failed"));
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Returns true when value is null, after reporting Required data is null to the listener in the
   * same way as the other checks; callers return on true.
   */
  private static boolean isNull(Object value, Object listener) {

    if (value==null) {
      Logger.log("Required data is null");
      if (listener != null) {
        if (listener instanceof CallbackListener) {
          ((CallbackListener)listener).onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("Required data is null"));
        }
        else if (listener instanceof TPCallbackListener) {
          ((TPCallbackListener)listener).onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("Required data is null"));
        }
      }
      return true;
    }


    return false;
  }

  /**
   * Each fire method builds the model objects and takes the listener iterator on the calling
   * thread, then walks it on the main thread. The iterator is weakly consistent, so a listener
   * added or removed between these steps may or may not be called.
   */
  private static void fireOnMessageReceived(JsonObject channelJson, JsonObject messageJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    TPMessage message = new TPMessage(messageJson);
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onMessageReceived(channel, message);
      }
    });
  }

  /**
   * Same pattern as fireOnMessageReceived, invoking onMessageDeleted.
   */
  private static void fireOnMessageDeleted(JsonObject channelJson, JsonObject messageJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    TPMessage message = new TPMessage(messageJson);
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onMessageDeleted(channel, message);
      }
    });
  }

  /**
   * Each user in the array becomes one TPMember, and every listener receives the same list
   * instance.
   */
  private static void fireOnMemberAdded(JsonObject channelJson, JsonArray usersJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    List<TPMember> members = new ArrayList<>();
    for (JsonElement userJson : usersJson) {
      members.add(new TPMember(userJson.getAsJsonObject()));
    }
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onMemberAdded(channel, members);
      }
    });
  }

  /**
   * Same member-list pattern, invoking onMemberLeft.
   */
  private static void fireOnMemberLeft(JsonObject channelJson, JsonArray usersJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    List<TPMember> members = new ArrayList<>();
    for (JsonElement userJson : usersJson) {
      members.add(new TPMember(userJson.getAsJsonObject()));
    }
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onMemberLeft(channel, members);
      }
    });
  }

  /**
   * Channel-only events build one TPChannel, which every listener shares.
   */
  private static void fireOnChannelAdded(JsonObject channelJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onChannelAdded(channel);
      }
    });
  }

  /**
   * Also called after each message and messageDeleted event, so listeners see a channel change
   * after every message callback.
   */
  private static void fireOnChannelChanged(JsonObject channelJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onChannelChanged(channel);
      }
    });
  }

  /**
   * Same channel-only pattern, invoking onChannelRemoved.
   */
  private static void fireOnChannelRemoved(JsonObject channelJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onChannelRemoved(channel);
      }
    });
  }

  /**
   * Public counterpart of fireOnMemberAdded, chosen when isPublicChannelEvent is true.
   */
  private static void fireOnPublicMemberAdded(JsonObject channelJson, JsonArray usersJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    List<TPMember> members = new ArrayList<>();
    for (JsonElement userJson : usersJson) {
      members.add(new TPMember(userJson.getAsJsonObject()));
    }
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onPublicMemberAdded(channel, members);
      }
    });
  }

  /**
   * Public counterpart of fireOnMemberLeft.
   */
  private static void fireOnPublicMemberLeft(JsonObject channelJson, JsonArray usersJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    List<TPMember> members = new ArrayList<>();
    for (JsonElement userJson : usersJson) {
      members.add(new TPMember(userJson.getAsJsonObject()));
    }
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onPublicMemberLeft(channel, members);
      }
    });
  }

  /**
   * Public counterpart of fireOnChannelAdded.
   */
  private static void fireOnPublicChannelAdded(JsonObject channelJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onPublicChannelAdded(channel);
      }
    });
  }

  /**
   * Public counterpart of fireOnChannelChanged; message events never reach it.
   */
  private static void fireOnPublicChannelChanged(JsonObject channelJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onPublicChannelChanged(channel);
      }
    });
  }

  /**
   * Public counterpart of fireOnChannelRemoved.
   */
  private static void fireOnPublicChannelRemoved(JsonObject channelJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onPublicChannelRemoved(channel);
      }
    });
  }

  /**
   * Same member-list pattern, invoking onMemberMuted.
   */
  private static void fireOnMemberMuted(JsonObject channelJson, JsonArray usersJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    List<TPMember> members = new ArrayList<>();
    for (JsonElement userJson : usersJson) {
      members.add(new TPMember(userJson.getAsJsonObject()));
    }
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onMemberMuted(channel, members);
      }
    });
  }

  /**
   * Same member-list pattern, invoking onMemberUnMuted.
   */
  private static void fireOnMemberUnMuted(JsonObject channelJson, JsonArray usersJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    List<TPMember> members = new ArrayList<>();
    for (JsonElement userJson : usersJson) {
      members.add(new TPMember(userJson.getAsJsonObject()));
    }
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onMemberUnMuted(channel, members);
      }
    });
  }

  /**
   * Public counterpart of fireOnMemberMuted.
   */
  private static void fireOnPublicMemberMuted(JsonObject channelJson, JsonArray usersJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    List<TPMember> members = new ArrayList<>();
    for (JsonElement userJson : usersJson) {
      members.add(new TPMember(userJson.getAsJsonObject()));
    }
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onPublicMemberMuted(channel, members);
      }
    });
  }

  /**
   * Public counterpart of fireOnMemberUnMuted.
   */
  private static void fireOnPublicMemberUnMuted(JsonObject channelJson, JsonArray usersJson) {
    Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
    TPChannel channel = new TPChannel(channelJson);
    List<TPMember> members = new ArrayList<>();
    for (JsonElement userJson : usersJson) {
      members.add(new TPMember(userJson.getAsJsonObject()));
    }
    runOnUiThread(() -> {
      while (iterator.hasNext()) {
        iterator.next().onPublicMemberUnMuted(channel, members);
      }
    });
  }
  
  /**
   * Runs inline when already on the main thread, so callbacks raised from main-thread code finish
   * before this returns. From any other thread it posts to mHandler and returns at once.
   */
  private static void runOnUiThread(Runnable runnable) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mHandler.post(runnable);
    }
    else {
      runnable.run();
    }
  }

  /**
   * Convenience form that builds retrieval params holding only the channel and the last message.
   */
  public static void getMessages(TPChannel channel, TPMessage tpMessage, TPCallbackListener<List<TPMessage>, Boolean> callbackListener) {
    TPMessageRetrievalParams params = new TPMessageRetrievalParams.Builder(channel).setLastMessage(tpMessage).build();
    getMessages(params, callbackListener);
  }

  /**
   * Direct login entry points skip the params checks and send a null translation language; success
   * still goes through getOkHttpCallbackLogin.
   */
  public static void loginWithAnonymous(String userId, String userName, String profileImageUrl, JsonObject metaData, CallbackListener<TPUser> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    ObnoVexImpl.loginWithAnonymous(userId, CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, ""), userName, profileImageUrl, metaData, null, getOkHttpCallbackLogin(callbackListener));
  }
  
  /**
   * File form of the direct anonymous login.
   */
  public static void loginWithAnonymous(String userId, String userName, File file, JsonObject metaData, CallbackListener<TPUser> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    ObnoVexImpl.loginWithAnonymous(userId, CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, ""), userName, file, metaData, null, getOkHttpCallbackLogin(callbackListener));
  }

  /**
   * Direct token login; the token is forwarded without the non-empty check that the params form
   * applies.
   */
  public static void loginWithToken(String userId, String loginToken, String userName, String profileImageUrl, JsonObject metaData, CallbackListener<TPUser> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    ObnoVexImpl.loginWithToken(userId, loginToken, CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, ""), userName, profileImageUrl, metaData, null, getOkHttpCallbackLogin(callbackListener));
  }
  
  /**
   * File form of the direct token login.
   */
  public static void loginWithToken(String userId, String loginToken, String userName, File file, JsonObject metaData, CallbackListener<TPUser> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    ObnoVexImpl.loginWithToken(userId, loginToken, CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, ""), userName, file, metaData, null, getOkHttpCallbackLogin(callbackListener));
  }

  /**
   * Older message list API: delegates to getMessages and drops hasNext.
   */
  @Deprecated
  public static void getMessageList(TPChannel channel, TPMessage tpMessage, CallbackListener<List<TPMessage>> callbackListener) {
    getMessages(channel, tpMessage, new TPCallbackListener<List<TPMessage>, Boolean>() {
      @Override
      public void onSuccess(List<TPMessage> tpMessages, Boolean o) {
        if (callbackListener != null) {
          callbackListener.onSuccess(tpMessages);
        }
      }

      @Override
      public void onFailure(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Older getFileMessages form built from separate arguments; it sends a null translation
   * language.
   */
  public static void getFileMessages(TPChannel channel, TPMessage tpMessage, String orderBy, TPCallbackListener<List<TPMessage>, Boolean> callbackListener) {
    if (!isInitialized(callbackListener)) {
      return;
    }
    if (!checkAuthInfo(callbackListener)) {
      return;
    }
    String messageId = tpMessage == null ? null : tpMessage.getMessageId();
    ObnoVexImpl.getFileMessages(channel.getChannelId(), messageId, null, orderBy, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        JsonArray messagesJson = jsonObject.getAsJsonArray("messages");
        List<TPMessage> messages = new ArrayList<>();
        for (JsonElement messageJson : messagesJson) {
          messages.add(new TPMessage(messageJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(messages, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Needs init but no logged-in user; the whole response becomes the TPRtcConfiguration.
   */
  public static void getWebRtcConfiguration(CallbackListener<TPRtcConfiguration> listener) {
    if (!isInitialized(listener)) {
      return;
    }
    ObnoVexImpl.getWebRtcConfiguration(new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (listener != null) {
          TPRtcConfiguration rtcConfiguration = new TPRtcConfiguration(jsonObject);
          listener.onSuccess(rtcConfiguration);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (listener != null) {
          listener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Passes the member and channel objects to ObnoVexImpl as they are, then builds the page from
   * the response's members array and hasNext.
   */
  public static void getMutedChannelMembers(TPMember member, TPChannel channel, TPCallbackListener<List<TPMember>, Boolean> callbackListener) {
    ObnoVexImpl.getMutedChannelMembers(member, channel, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        JsonArray membersJson = jsonObject.getAsJsonArray("members");
        List<TPMember> members = new ArrayList<>();
        for (JsonElement memberJson : membersJson) {
          members.add(new TPMember(memberJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(members, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * Ban entries are built as TPMember objects and stored in a List<TPUser>, which compiles because
   * TPMember is assignable to TPUser.
   */
  public static void getBanUsersFromChannel(TPUser user, TPChannel channel, TPCallbackListener<List<TPUser>, Boolean> callbackListener) {
    ObnoVexImpl.getBanUsersFromChannel(user, channel, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        Boolean hasNext = jsonObject.get("hasNext").getAsBoolean();
        JsonArray usersJson = jsonObject.getAsJsonArray("users");
        List<TPUser> users = new ArrayList<>();
        for (JsonElement memberJson : usersJson) {
          users.add(new TPMember(memberJson.getAsJsonObject()));
        }
        if (callbackListener != null) {
          callbackListener.onSuccess(users, hasNext);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (callbackListener != null) {
          callbackListener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * The whole response is parsed as the translated TPMessage. The listener is called without a
   * null check, so callers must pass one.
   */
  public static void translateMessage(TPChannel channel, TPMessage message, List<String> languageList, CallbackListener<TPMessage> listener) {
    ObnoVexImpl.translateMessage(channel, message, languageList, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        TPMessage message = new TPMessage(jsonObject);
        listener.onSuccess(message);
      }

      @Override
      public void onException(int code, Exception e) {
        listener.onFailure(code, e);
      }
    });
  }

  /**
   * Requires only init. The payload is the webRtc object under notification.data, and only that
   * part reaches TPNotificationPayload.
   */
  public static void getNotificationPayload(String notificationId, CallbackListener<TPNotificationPayload> listener) {
    if (!isInitialized(listener)) {
      return;
    }
    ObnoVexImpl.getNotificationPayload(notificationId, new OkHttpCallback<JsonObject>() {
      @Override
      public void onResponse(JsonObject jsonObject) {
        if (listener != null) {
          JsonObject dataJson = jsonObject.getAsJsonObject("notification").getAsJsonObject("data").getAsJsonObject("webRtc");
          TPNotificationPayload payload = new TPNotificationPayload(dataJson);
          listener.onSuccess(payload);
        }
      }

      @Override
      public void onException(int code, Exception e) {
        if (listener != null) {
          listener.onFailure(code, e);
        }
      }
    });
  }

  /**
   * The application context stored by init, or null before init.
   */
  public static Context getContext() {
    return mContext;
  }

  /**
   * Older file message API: delegates to the argument-based getFileMessages and drops hasNext.
   */
  @Deprecated
  public static void getFileMessageList(TPChannel channel, TPMessage tpMessage, String orderBy, CallbackListener<List<TPMessage>> listener) {
    getFileMessages(channel, tpMessage, orderBy, new TPCallbackListener<List<TPMessage>, Boolean>() {
      @Override
      public void onSuccess(List<TPMessage> tpMessageList, Boolean aBoolean) {
        if (listener != null) {
          listener.onSuccess(tpMessageList);
        }
      }

      @Override
      public void onFailure(int code, Exception e) {
        if (listener != null) {
          listener.onFailure(code, e);
        }
      }
    });
  }

}
