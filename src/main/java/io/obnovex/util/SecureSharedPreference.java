/*
 * Wraps a SharedPreferences so every value is stored as a string passed through
 * AndroidRsaCipherHelper.encrypt and read back through decrypt. The typed get and put overloads
 * funnel into one generic read and one generic write. The type of defaultValue chooses how the
 * decrypted text is parsed. Reads fall back to defaultValue when the entry is missing or anything
 * fails.
 */
package io.obnovex.util;

import android.content.SharedPreferences;
import android.util.Log;

public class SecureSharedPreference {

    private SharedPreferences sharedPref;

    public SecureSharedPreference(SharedPreferences sharedPref) {
        this.sharedPref = sharedPref;
    }

    public boolean contains(String key) {
        return sharedPref.contains(key);
    }

    public boolean get(String key, boolean defaultValue) {
        return getInternal(key, defaultValue);
    }

    public int get(String key, int defaultValue) {
        return getInternal(key, defaultValue);
    }

    public long get(String key, long defaultValue) {
        return getInternal(key, defaultValue);
    }

    public String get(String key, String defaultValue) {
        return getInternal(key, defaultValue);
    }

    /**
     * Get value of key
     * @param defaultValue Default value in preference if it's not found in SharedPreferences
     * @param <T> Boolean, Int, Long, String
     */
    private <T> T getInternal(String key, T defaultValue) {
        // A missing key and a stored empty string both fall back to the default without
        // decrypting.
        String value = sharedPref.getString(key, "");
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }

        try {
            String decrypted = AndroidRsaCipherHelper.decrypt(value);
            if (defaultValue instanceof Boolean) {
                // Boolean.valueOf yields true only for text equal to true ignoring case, so any
                // other decrypted text reads as false rather than failing.
                return (T) Boolean.valueOf(decrypted);
            } else if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(decrypted);
            } else if (defaultValue instanceof Long) {
                return (T) Long.valueOf(decrypted);
            } else if (defaultValue instanceof String) {
                return (T) decrypted;
            } else {
                // Also reached when defaultValue is null, as with get(key, (String) null); the
                // catch below then logs it and returns that null.
                throw new IllegalArgumentException("defaultValue only could be one of these types: Boolean, Int, Long, String");
            }
        } catch (Exception e) {
            // A decrypt failure or a parse failure, such as decrypted text abc read as an int,
            // lands here and returns defaultValue.
            Log.e("SecureSharedPreferences", "Type cast exception in getInternal", e);
            return defaultValue;
        }
    }

    public void put(String key, boolean value) {
        putInternal(key, value);
    }

    public void put(String key, int value) {
        putInternal(key, value);
    }

    public void put(String key, long value) {
        putInternal(key, value);
    }

    public void put(String key, String value) {
        putInternal(key, value);
    }

    /**
     * Internal function to save value in SharedPreferences
     * @param value null value will remove from SharedPreferences
     */
    private void putInternal(String key, Object value) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            // Only the String overload can pass null, which removes the key instead of storing it.
            if (value == null) {
                editor.remove(key);
            } else {
                String convertedValue = AndroidRsaCipherHelper.encrypt(String.valueOf(value));
                editor.putString(key, convertedValue);
            }
            // apply writes in the background; errors from encrypt are caught and logged before any
            // edit is applied, leaving the old stored value in place.
            editor.apply();
        } catch (Throwable e) {
            Log.e("SecureSharedPreferences", "Error in putInternal", e);
        }
    }

    public static SecureSharedPreference wrap(SharedPreferences sharedPref) {
        return new SecureSharedPreference(sharedPref);
    }
}
