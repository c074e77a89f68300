package io.obnovex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import io.obnovex.stubs.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSharedPreferenceTest {
    private SharedPreferences raw;
    private SecureSharedPreference prefs;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        raw = RuntimeEnvironment.getApplication().getSharedPreferences("secure", Context.MODE_PRIVATE);
        prefs = SecureSharedPreference.wrap(raw);
    }

    @Test
    public void eachTypeIsStoredEncryptedAndReadBack() {
        prefs.put("b", true);
        prefs.put("i", 42);
        prefs.put("l", 1700000000123L);
        prefs.put("s", "plain text");

        assertNotEquals("true", raw.getString("b", null));
        assertNotEquals("42", raw.getString("i", null));
        assertFalse(raw.getString("s", "").contains("plain text"));
        assertEquals(true, prefs.get("b", false));
        assertEquals(42, prefs.get("i", 0));
        assertEquals(1700000000123L, prefs.get("l", 0L));
        assertEquals("plain text", prefs.get("s", ""));
    }

    @Test
    public void aSessionTokenLengthStringRoundTrips() {
        StringBuilder token = new StringBuilder("eyJhbGciOiJIUzI1NiJ9.");
        while (token.length() < 700) {
            token.append("eyJzdWIiOiJ1c2VyIiwiZXhwIjoxNzAwMDAwMDAwfQ");
        }
        token.append(".c2lnbmF0dXJl");
        prefs.put("sessionToken", token.toString());

        assertEquals(token.toString(), prefs.get("sessionToken", ""));
    }

    @Test
    public void aValueThatCannotBeDecryptedGivesTheDefault() {
        raw.edit().putString("s", "bm90IGNpcGhlciB0ZXh0").commit();

        assertEquals("fallback", prefs.get("s", "fallback"));
        assertEquals(7, prefs.get("s", 7));
    }
}
