/*
 * Covers the user side of the SDK against ChatServer. Its areas are init and the device uuid,
 * channel listeners, anonymous and token login with an image URL or a file, login failure codes,
 * logout and account deletion, profile updates, push settings, blocking, WebRTC configuration and
 * signalling, and request logging. Most tests start with Sdk.init or Sdk.loggedIn, then make each
 * call with a Result and read it with get or failure, which wait on the main looper. A Peer acts
 * wherever another user is needed, and server events expose pushes and connections.
 */
package io.obnovex;

import static io.obnovex.Sdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.obnovex.Sdk.Peer;
import io.obnovex.Sdk.Result;
import io.obnovex.entity.channel.TPChannel;
import io.obnovex.entity.user.TPNotificationPayload;
import io.obnovex.entity.user.TPRtcConfiguration;
import io.obnovex.entity.user.TPUser;
import io.obnovex.internal.api.ObnoVexImpl;
import io.obnovex.params.TPLoginParams;
import io.obnovex.stubs.ChatServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
    private static final Gson GSON = new Gson();

    /**
     * Parses JSON text, both for meta-data and for frames sent on the peer's socket.
     */
    private static JsonObject json(String text) {
        return GSON.fromJson(text, JsonObject.class);
    }

    @Test
    public void initKeepsTheDeviceUuidAndListenersGetEventsUntilRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        // A null context makes init return false.
        assertFalse(ObnoVex.init(null, "test-app"));
        ChatServer server = Sdk.init();
        String uuid = ObnoVex.getDeviceUuid();
        // Calling init again with the same application keeps the first device uuid and that
        // context.
        assertTrue(ObnoVex.init(app, "test-app"));
        assertEquals(uuid, ObnoVex.getDeviceUuid());
        assertSame(app, ObnoVex.getContext());

        Result<TPUser> login = new Result<>();
        // The (String) cast picks the image-URL overload; a bare null would match the File
        // overload as well.
        ObnoVex.loginWithAnonymous(Sdk.unique("ivy"), "ivy", (String) null, null, login);
        String me = login.get().getUserId();
        List<String> kept = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        ObnoVex.addChannelListener("kept", new ObnoVex.ChannelListener() {
            @Override
            public void onChannelAdded(TPChannel channel) {
                kept.add(channel.getChannelId());
            }
        });
        ObnoVex.addChannelListener("removed", new ObnoVex.ChannelListener() {
            @Override
            public void onChannelAdded(TPChannel channel) {
                removed.add(channel.getChannelId());
            }
        });
        // The "removed" listener goes before any event arrives, so only "kept" should see the new
        // channel.
        ObnoVex.removeChannelListener("removed");
        waitFor(() -> server.events().isConnected(me));
        // Joe creates a channel with a fixed id and the user as member; the connection wait above
        // makes the add event reach the user's listeners.
        new Peer("joe").post("/channels/create", "members", List.of(me), "channelId", "ivy-room");

        waitFor(() -> !kept.isEmpty());
        assertEquals(List.of("ivy-room"), kept);
        assertTrue(removed.isEmpty());
        // Clears listeners so they don't record events in later tests.
        ObnoVex.removeAllChannelListener();
    }

    @Test
    public void anonymousLoginWithAnImageUrlOrAFile() throws Exception {
        Sdk.init();
        JsonObject meta = json("{\"level\":3}");
        Result<TPUser> byUrl = new Result<>();
        ObnoVex.login(new TPLoginParams.Builder(Sdk.unique("amy"), TPLoginParams.LoginType.ANONYMOUS)
                .setUserName("Amy").setProfileImageUrl("https://img.test/amy.png").setMetaData(meta).build(), byUrl);
        TPUser amy = byUrl.get();
        assertEquals("Amy", amy.getUsername());
        assertEquals("https://img.test/amy.png", amy.getProfileImageUrl());
        assertEquals(meta, amy.getData());
        // The returned user is the same object the SDK keeps as its current user.
        assertSame(amy, ObnoVex.getCurrentUser());

        Result<TPUser> byFile = new Result<>();
        ObnoVex.login(new TPLoginParams.Builder(Sdk.unique("bob"), TPLoginParams.LoginType.ANONYMOUS)
                .setProfileImageFile(Sdk.file("bob's face")).build(), byFile);
        // With a file, the profile URL serves the uploaded bytes.
        assertEquals("bob's face", Sdk.fetch(byFile.get().getProfileImageUrl()));

        Result<TPUser> overloadUrl = new Result<>();
        // Logging in again with amy's id replaces her name and picture, and the current user keeps
        // her id.
        ObnoVex.loginWithAnonymous(amy.getUserId(), "Amy B", "https://img.test/b.png", null, overloadUrl);
        assertEquals("Amy B", overloadUrl.get().getUsername());
        Result<TPUser> overloadFile = new Result<>();
        ObnoVex.loginWithAnonymous(amy.getUserId(), "Amy C", Sdk.file("amy's face"), null, overloadFile);
        assertEquals("amy's face", Sdk.fetch(overloadFile.get().getProfileImageUrl()));
        assertEquals(amy.getUserId(), ObnoVex.getCurrentUser().getUserId());
    }

    @Test
    public void tokenLoginIsCheckedByTheServer() throws Exception {
        ChatServer server = Sdk.init();
        String id = Sdk.unique("tom");
        // For this id the server accepts only "tom-secret".
        server.acceptLoginToken(id, "tom-secret");

        Result<TPUser> login = new Result<>();
        ObnoVex.login(new TPLoginParams.Builder(id, TPLoginParams.LoginType.TOKEN).setLoginToken("tom-secret")
                .setUserName("Tom").build(), login);
        assertEquals(id, login.get().getUserId());
        Result<TPUser> byUrl = new Result<>();
        ObnoVex.loginWithToken(id, "tom-secret", "Tommy", "https://img.test/t.png", null, byUrl);
        assertEquals("Tommy", byUrl.get().getUsername());
        Result<TPUser> byFile = new Result<>();
        ObnoVex.loginWithToken(id, "tom-secret", "Tom", Sdk.file("tom's face"), null, byFile);
        assertEquals("tom's face", Sdk.fetch(byFile.get().getProfileImageUrl()));
    }

    @Test
    public void loginFailuresAreReportedWithTheirCodes() {
        ChatServer server = Sdk.init();
        String id = Sdk.unique("zed");
        server.acceptLoginToken(id, "right");

        Result<TPUser> noType = new Result<>();
        // A null login type fails with EXCEPTION_INTERNAL_ERROR.
        ObnoVex.login(new TPLoginParams.Builder(id, null).build(), noType);
        assertEquals(ObnoVex.EXCEPTION_INTERNAL_ERROR, noType.failure().code);
        Result<TPUser> emptyToken = new Result<>();
        // An empty token gets the same code; the wrong token below is refused by the server with
        // 40100 and its own message.
        ObnoVex.login(new TPLoginParams.Builder(id, TPLoginParams.LoginType.TOKEN).setLoginToken("").build(), emptyToken);
        assertEquals(ObnoVex.EXCEPTION_INTERNAL_ERROR, emptyToken.failure().code);
        Result<TPUser> wrongToken = new Result<>();
        ObnoVex.login(new TPLoginParams.Builder(id, TPLoginParams.LoginType.TOKEN).setLoginToken("wrong").build(), wrongToken);
        assertEquals(40100, wrongToken.failure().code);
        assertEquals("login token refused", wrongToken.error.getMessage());
        // None of the failed logins leaves a current user.
        assertNull(ObnoVex.getCurrentUser());
    }

    @Test
    public void callsThatNeedAUserFailBeforeLoginAndAMissingFileFailsWithCode0() {
        Sdk.init();
        Result<Void> fcm = new Result<>();
        // Before any login, calls that need a user fail with "auth failed".
        ObnoVex.registerFCMToken("t", fcm);
        assertEquals(ObnoVex.EXCEPTION_INTERNAL_ERROR, fcm.failure().code);
        assertEquals("auth failed", fcm.error.getMessage());

        Sdk.loggedIn("fay");
        Result<TPUser> update = new Result<>();
        // A file that doesn't exist gives failure code 0.
        ObnoVex.updateUserProfile("fay", new File("/no/such/file.png"), "Fay", null, update);
        assertEquals(0, update.failure().code);
    }

    @Test
    public void logoutAndDeleteUserEndTheSession() {
        Sdk.loggedIn("lou");
        Result<Void> logout = new Result<>();
        ObnoVex.logout(logout);
        logout.get();
        assertNull(ObnoVex.getCurrentUser());
        Result<Void> afterLogout = new Result<>();
        // After logout, calls that need a user fail before reaching the server, with "auth
        // failed".
        ObnoVex.blockUser("x", afterLogout);
        assertEquals("auth failed", afterLogout.failure().error.getMessage());
        Result<TPRtcConfiguration> oldToken = new Result<>();
        ObnoVex.getWebRtcConfiguration(oldToken);
        // This call is answered by the server with 40100, so the ended session is refused there
        // too.
        assertEquals(40100, oldToken.failure().code);

        TPUser dee = Sdk.loggedIn("dee");
        Result<Void> delete = new Result<>();
        // Deleting the account ends the session the same way as logout.
        ObnoVex.deleteUser(delete);
        delete.get();
        assertNull(ObnoVex.getCurrentUser());
        Result<Void> afterDelete = new Result<>();
        ObnoVex.unblockUser(dee.getUserId(), afterDelete);
        assertEquals("auth failed", afterDelete.failure().error.getMessage());
    }

    @Test
    public void updateUserProfileWithAnImageUrlOrAFile() throws Exception {
        TPUser me = Sdk.loggedIn("uma");
        Result<TPUser> byUrl = new Result<>();
        ObnoVex.updateUserProfile(me.getUserId(), "Uma", "https://img.test/uma.png", json("{\"a\":1}"), byUrl);
        assertEquals("Uma", byUrl.get().getUsername());
        assertEquals("https://img.test/uma.png", byUrl.value.getProfileImageUrl());
        assertEquals(json("{\"a\":1}"), byUrl.value.getData());
        assertEquals(me.getUserId(), byUrl.value.getUserId());

        Result<TPUser> byFile = new Result<>();
        ObnoVex.updateUserProfile(me.getUserId(), Sdk.file("new face"), "Uma B", null, byFile);
        assertEquals("Uma B", byFile.get().getUsername());
        assertEquals("new face", Sdk.fetch(byFile.value.getProfileImageUrl()));
        assertSame(byFile.value, ObnoVex.getCurrentUser());
    }

    @Test
    public void pushSettingsDecideWhichPushesTheServerRecords() {
        TPUser me = Sdk.loggedIn("pia");
        String token = Sdk.unique("fcm");
        Result<Void> register = new Result<>();
        ObnoVex.registerFCMToken(token, register);
        register.get();
        Peer peer = new Peer("pat");
        String channelId = peer.post("/channels/create", "members", List.of(me.getUserId()))
                .getAsJsonObject("channel").get("channelId").getAsString();
        String send = "/channels/" + channelId + "/messages/send";
        Result<TPChannel> channel = new Result<>();
        // The channel request starts here and its result is read later through channel.get().
        ObnoVex.getChannel(channelId, channel);
        // The baseline count keeps pushes from earlier steps out of the comparison; one message
        // gives before + 1.
        int before = Sdk.pushCount(token);
        peer.post(send, "text", "one", "type", "text");
        assertEquals(before + 1, Sdk.pushCount(token));

        Result<TPUser> off = new Result<>();
        ObnoVex.disablePushNotification(off);
        // The returned user shows pushEnabled as "false", and message "two" adds no push.
        assertEquals("false", off.get().getProperty("pushEnabled"));
        peer.post(send, "text", "two", "type", "text");
        Result<TPUser> on = new Result<>();
        ObnoVex.enablePushNotification(on);
        on.get();
        Result<TPChannel> channelOff = new Result<>();
        // With user push back on but this channel's push off, message "three" adds none either, so
        // the count stays before + 1.
        ObnoVex.disableChannelPushNotification(channel.get(), channelOff);
        channelOff.get();
        peer.post(send, "text", "three", "type", "text");
        assertEquals(before + 1, Sdk.pushCount(token));

        Result<TPChannel> channelOn = new Result<>();
        ObnoVex.enableChannelPushNotification(channel.get(), channelOn);
        channelOn.get();
        Result<TPChannel> sound = new Result<>();
        ObnoVex.setChannelPushSound(channel.get(), "ding", sound);
        // The sound is stored as pushNotificationSoundAos, and the next push records "ding" as its
        // sound and brings the count to before + 2.
        assertEquals("ding", sound.get().getProperty("pushNotificationSoundAos"));
        peer.post(send, "text", "four", "type", "text");
        assertEquals(before + 2, Sdk.pushCount(token));
        List<JsonObject> pushes = Sdk.server().events().pushes();
        assertEquals("ding", pushes.get(pushes.size() - 1).get("sound").getAsString());
    }

    @Test
    public void blockUnblockAndTheBlockedList() {
        Sdk.loggedIn("ben");
        Peer peer = new Peer("bea");
        Result<Void> block = new Result<>();
        ObnoVex.blockUser(peer.id, block);
        block.get();
        Result<List<TPUser>> blocked = new Result<>();
        // A null argument is passed; the list holds the peer after blocking and is empty after
        // unblocking.
        ObnoVex.getBlockedUserList(null, blocked);
        assertEquals(peer.id, blocked.get().get(0).getUserId());

        Result<Void> unblock = new Result<>();
        ObnoVex.unblockUser(peer.id, unblock);
        unblock.get();
        Result<List<TPUser>> after = new Result<>();
        ObnoVex.getBlockedUserList(null, after);
        assertTrue(after.get().isEmpty());
    }

    @Test
    public void webRtcConfigurationSignallingAndTheStoredOffer() throws Exception {
        ChatServer server = Sdk.server();
        TPUser me = Sdk.loggedIn("cal");
        String token = Sdk.unique("fcm");
        Result<Void> register = new Result<>();
        ObnoVex.registerFCMToken(token, register);
        register.get();
        Result<TPRtcConfiguration> rtc = new Result<>();
        ObnoVex.getWebRtcConfiguration(rtc);
        // The TURN username ends with ":" and the user id; password and both URI lists must be
        // non-empty.
        assertTrue(rtc.get().getTurnUsername().endsWith(":" + me.getUserId()));
        assertFalse(rtc.value.getTurnPassword().isEmpty());
        assertFalse(rtc.value.getStunServerUris().isEmpty());
        assertFalse(rtc.value.getTurnServerUris().isEmpty());

        List<Map<String, Object>> signals = new ArrayList<>();
        // Each signal reaches the observer as a map with type, sessionDescription and uuid keys.
        ObnoVexImpl.sendType.observeForever(signals::add);
        waitFor(() -> server.events().isConnected(me.getUserId()));
        Peer peer = new Peer("cora");
        peer.connect();
        // The peer sends an offer addressed to the user over its own socket; the SDK publishes it
        // on sendType.
        peer.send(json("{\"type\":\"offer\",\"data\":{\"webRtc\":{\"calleeId\":\"" + me.getUserId()
                + "\",\"channelId\":\"c1\",\"uuid\":\"call-1\",\"payload\":{\"sdp\":\"v=0 offer\"}}}}"));
        waitFor(() -> !signals.isEmpty());
        assertEquals("offer", signals.get(0).get("type"));
        assertEquals("v=0 offer", signals.get(0).get("sessionDescription"));
        assertEquals("call-1", signals.get(0).get("uuid"));

        // sendMessage needs the SDK's socket, so the test waits until it exists.
        waitFor(() -> ObnoVexImpl.getWebSocket() != null);
        // The answer is addressed to the peer, and the frame the peer receives names this user as
        // callerId.
        ObnoVexImpl.sendMessage("{\"type\":\"answer\",\"data\":{\"webRtc\":{\"calleeId\":\"" + peer.id
                + "\",\"uuid\":\"call-1\",\"payload\":{\"sdp\":\"v=0 answer\"}}}}");
        JsonObject answer = peer.frames.poll(10, TimeUnit.SECONDS);
        assertEquals("answer", answer.get("type").getAsString());
        assertEquals(me.getUserId(), answer.getAsJsonObject("data").getAsJsonObject("webRtc").get("callerId").getAsString());

        // The offer also produced a push for the user's token; its "obnovex" JSON holds a
        // notificationLink, from which getNotificationPayload recovers caller, callee, channel,
        // uuid and sdp.
        String link = json(Sdk.lastPush(token).get("obnovex")).get("notificationLink").getAsString();
        Result<TPNotificationPayload> payload = new Result<>();
        ObnoVex.getNotificationPayload(link, payload);
        assertEquals(peer.id, payload.get().getCallerId());
        assertEquals(me.getUserId(), payload.value.getCalleeId());
        assertEquals("c1", payload.value.getChannelId());
        assertEquals("call-1", payload.value.getUUID());
        assertEquals("v=0 offer", payload.value.getSdp());
    }

    @Test
    public void requestsAreLoggedOnlyWhenTheAppIsDebuggable() {
        Application app = RuntimeEnvironment.getApplication();
        Sdk.loggedIn("quiet");
        // The app is not debuggable yet, so no request line appears under the "ObnoVex" tag.
        assertFalse(logged("--> Sending request"));

        // With the debuggable flag set, a new login logs its path and the response, but "Bearer"
        // doesn't appear, so the Authorization header stays out of the log.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Sdk.loggedIn("loud");
        assertTrue(logged("/users/login/anonymous"));
        assertTrue(logged("<-- Received response"));
        assertFalse(logged("Bearer"));
    }

    private static boolean logged(String text) {
        // Searches every entry logged under the tag so far, including those from earlier in the
        // test.
        return ShadowLog.getLogsForTag("ObnoVex").stream().anyMatch(item -> item.msg.contains(text));
    }
}
