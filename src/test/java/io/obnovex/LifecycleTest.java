/*
 * Moves a Robolectric activity through stop and start, and polls the stub event server to show
 * that my socket follows the app's foreground state. It closes when the only activity stops and
 * opens again when the activity starts.
 */
package io.obnovex;

import static io.obnovex.Sdk.waitFor;

import android.app.Activity;

import io.obnovex.entity.user.TPUser;
import io.obnovex.stubs.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Alone in its class: the process lifecycle is started once per process. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void theSocketClosesOnStopAndOpensAgainOnStart() {
        Sdk.startProcessLifecycle();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TPUser me = Sdk.loggedIn("lee");
        Events events = Sdk.server().events();
        waitFor(() -> events.isConnected(me.getUserId()));

        // With the only activity paused and stopped the app is in the background; the check polls
        // because the disconnect does not happen at once.
        activity.pause().stop();
        waitFor(() -> !events.isConnected(me.getUserId()));

        // Bringing the activity back reconnects without a new login, so the same user id shows as
        // connected again.
        activity.start().resume();
        waitFor(() -> events.isConnected(me.getUserId()));
    }
}
