/*
 * Small shared helpers: a string key-value store over the default SharedPreferences, a date
 * formatter, and readers that drain an InputStream. On Android N and later, setProperty and
 * getProperty both use device-protected storage. The first such call moves the existing default
 * preferences there and records a Y marker so the move is not repeated. Both methods are
 * synchronized on the class so the migration and the read or write do not interleave across
 * threads.
 */
package io.obnovex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtil {
    /**
     * Chunk size in bytes for each read in toByteArray.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * A null context makes this a silent no-op, and any exception during the migration or the
     * write is swallowed, so a failed save leaves no trace.
     */
    public synchronized static void setProperty(Context context, String key, String value) {

        if(context == null) {
            return;
        }

        try {
            Context defaultContext;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context deviceContext = context.createDeviceProtectedStorageContext();
                // The marker lives in the device-protected preferences and defaults to N, so the
                // migration runs only while it has not yet been set to Y.
                if (PreferenceManager.getDefaultSharedPreferences(deviceContext).getString("moveSharedPreferencesFrom", "N").equals("N")) {
                    deviceContext.moveSharedPreferencesFrom(
                            context,
                            PreferenceManager.getDefaultSharedPreferencesName(context));
                    SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(deviceContext).edit();
                    preferencesEditor.putString("moveSharedPreferencesFrom", "Y");
                    preferencesEditor.commit();
                }
                defaultContext = deviceContext;
            } else {
                defaultContext = context;
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(defaultContext).edit();
            editor.putString(key, value);
            // commit writes synchronously, so a following getProperty sees the value.
            editor.commit();
        } catch (Exception e) {
            // ignore
        }
    }

    public synchronized static String getProperty(Context context, String key, String def) {
        // A null key or null default gives an empty string before the context is checked, whereas
        // a null context returns the default.
        if (key == null || def == null) {
            return "";
        }

        if(context == null) {
            return def;
        }

        try {
            Context defaultContext;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context deviceContext = context.createDeviceProtectedStorageContext();
                if (PreferenceManager.getDefaultSharedPreferences(deviceContext).getString("moveSharedPreferencesFrom", "N").equals("N")) {
                    deviceContext.moveSharedPreferencesFrom(
                            context,
                            PreferenceManager.getDefaultSharedPreferencesName(context));
                    SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(deviceContext).edit();
                    preferencesEditor.putString("moveSharedPreferencesFrom", "Y");
                    preferencesEditor.commit();
                }
                defaultContext = deviceContext;
            } else {
                defaultContext = context;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(defaultContext);
            return prefs.getString(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static String getFormattedTime(long createdAt) {
        // Uses the device default time zone and locale; e.g. createdAt 0 in a UTC zone gives
        // 1970/01/01 00:00.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return formatter.format(new Date(createdAt));
    }


    /**
     * Reads until read returns -1 and collects every chunk; the input stream itself is left open
     * for the caller to close.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                int len = inputStream.read(buffer);
                if(len == -1) { break; }

                baos.write(buffer,0,len);
            }
            return baos.toByteArray();
        } finally {
            baos.close();
        }
    }

    /**
     * Decodes the whole stream as UTF-8 in one go.
     */
    public static String toString(InputStream inputStream) throws IOException {
        return new String(toByteArray(inputStream), StandardCharsets.UTF_8);
    }

}
