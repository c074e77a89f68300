/*
 * Logs in, then checks that the session token was stored in encrypted form along with its expiry.
 * It then calls init again and shows that the SDK starts with no token in memory, yet brings back
 * the same token when an authenticated call needs it.
 */
package io.obnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.obnovex.Sdk.Result;
import io.obnovex.entity.user.TPRtcConfiguration;
import io.obnovex.entity.user.TPUser;
import io.obnovex.internal.http.OkHttpUtil;
import io.obnovex.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alone in its class: the SDK keeps the context of its first session for the life of the process. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void theSessionIsKeptEncryptedAndReadBackAfterANewInit() {
        TPUser user = Sdk.loggedIn("sam");
        Context app = RuntimeEnvironment.getApplication();
        String token = OkHttpUtil.getSessionToken();
        // The token's second dot-separated part is base64url JSON; its exp claim must equal the
        // stored expiresTime property.
        JsonObject claims = new Gson().fromJson(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)), JsonObject.class);
        assertEquals(claims.get("exp").getAsString(), CommonUtil.getProperty(app, "expiresTime", ""));
        String stored = app.getSharedPreferences("encryptToken", Context.MODE_PRIVATE).getString("sessionToken", "");
        // The stored value must be non-empty and must not contain the raw token.
        assertFalse(stored.isEmpty() || stored.contains(token));

        assertTrue(ObnoVex.init(app, "test-app"));
        assertNull(OkHttpUtil.getSessionToken());
        Result<TPRtcConfiguration> rtc = new Result<>();
        // An authenticated call after the second init; its success for the same user, and the
        // token reappearing afterwards, show the stored copy was read back and used.
        ObnoVex.getWebRtcConfiguration(rtc);

        assertTrue(rtc.get().getTurnUsername().endsWith(":" + user.getUserId()));
        assertEquals(token, OkHttpUtil.getSessionToken());
    }
}
