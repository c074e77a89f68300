/*
 * Exposes TURN credentials and lists of STUN and TURN server URIs from an RTC configuration JSON
 * object; each list call parses the array anew with a fresh Gson.
 */
package io.obnovex.entity.user;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.obnovex.entity.TPEntity;

import java.lang.reflect.Type;
import java.util.List;

public class TPRtcConfiguration extends TPEntity {
    public TPRtcConfiguration(JsonObject jsonObject) {
        super(jsonObject);
    }

    public String getTurnUsername() {
        return getProperty("turnUsername");
    }

    public String getTurnPassword() {
        return getProperty("turnPassword");
    }

    public List<String> getStunServerUris() {
        // The anonymous TypeToken subclass keeps the List<String> element type that erasure would
        // drop, so Gson can build a string list.
        Type listType = new TypeToken<List<String>>() {
        }.getType();

        return new Gson().fromJson(mJsonObject.get("stunServerUris").getAsJsonArray(), listType);
    }


    public List<String> getTurnServerUris() {
        Type listType = new TypeToken<List<String>>() {
        }.getType();

        return new Gson().fromJson(mJsonObject.get("turnServerUris").getAsJsonArray(), listType);
    }
}
