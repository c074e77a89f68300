/*
 * Checks that a message sent while the app is in the background is recorded as a push for the
 * registered FCM token. It then hands that push's data to processFirebaseCloudMessagingData: the
 * listener passed with the first call hears the message once, a repeat unforced call adds nothing,
 * and a forced call delivers it again to registered listeners. Robolectric drives the activity
 * through stop so the SDK's socket closes before the peer sends.
 */
package io.obnovex;

import static io.obnovex.Sdk.ok;
import static io.obnovex.Sdk.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import io.obnovex.Sdk.Peer;
import io.obnovex.entity.channel.TPChannel;
import io.obnovex.entity.channel.TPMessage;
import io.obnovex.entity.user.TPUser;
import io.obnovex.stubs.Events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Alone in its class: the process lifecycle is started once per process. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void aPushRecordedWhileInTheBackgroundIsDispatchedOnceUnlessForced() {
        // Must run before the activity is built, so the process lifecycle sees it start and later
        // stop.
        Sdk.startProcessLifecycle();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TPUser me = Sdk.loggedIn("pam");
        String token = Sdk.unique("fcm");
        ok(r -> ObnoVex.registerFCMToken(token, r));
        List<String> all = new ArrayList<>();
        ObnoVex.addChannelListener("all", new ChannelJobsTest.Recorder(all));
        Events events = Sdk.server().events();
        waitFor(() -> events.isConnected(me.getUserId()));
        Peer peer = new Peer("pen");
        String channelId = peer.post("/channels/create", "members", List.of(me.getUserId()))
                .getAsJsonObject("channel").get("channelId").getAsString();
        waitFor(() -> !all.isEmpty());
        activity.pause().stop();
        // After pause and stop the test waits until the server no longer sees the user connected,
        // so the message below is recorded as a push.
        waitFor(() -> !events.isConnected(me.getUserId()));

        peer.post("/channels/" + channelId + "/messages/send", "text", "while away", "type", "text");
        Map<String, String> push = Sdk.lastPush(token);
        List<String> once = new ArrayList<>();
        ObnoVex.processFirebaseCloudMessagingData(push, new ObnoVex.ChannelListener() {
            @Override
            public void onMessageReceived(TPChannel channel, TPMessage message) {
                once.add(message.getProperty("text"));
            }
        }, false);
        waitFor(() -> !once.isEmpty());
        // The repeat unforced call adds nothing to the list below; the forced call adds a second
        // message and channelChanged pair, giving 3 + 2 = 5 entries.
        ObnoVex.processFirebaseCloudMessagingData(push, false);
        ObnoVex.processFirebaseCloudMessagingData(push, true);
        waitFor(() -> all.size() >= 5);

        assertEquals(List.of("while away"), once);
        assertEquals(List.of("channelAdded " + channelId, "message while away", "channelChanged " + channelId, "message while away",
                "channelChanged " + channelId), all);
    }
}
