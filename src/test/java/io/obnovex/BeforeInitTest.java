/*
 * Checks that a login attempted before the SDK is set up fails through its callback, with the
 * internal-error code and an init message, rather than throwing.
 */
package io.obnovex;

import static org.junit.Assert.assertEquals;

import io.obnovex.Sdk.Result;
import io.obnovex.entity.user.TPUser;
import io.obnovex.params.TPLoginParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alone in its class: ObnoVex stays initialized for the life of the process. */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitTest {
    @Test
    public void aCallBeforeInitFailsWith50000() {
        Result<TPUser> login = new Result<>();
        // ANONYMOUS needs no token, so the login is complete and only the missing init is left to
        // make it fail.
        ObnoVex.login(new TPLoginParams.Builder("u", TPLoginParams.LoginType.ANONYMOUS).build(), login);

        assertEquals(ObnoVex.EXCEPTION_INTERNAL_ERROR, login.failure().code);
        assertEquals("init failed", login.error.getMessage());
    }
}
