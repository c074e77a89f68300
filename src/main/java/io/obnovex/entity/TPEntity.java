/*
 * Wraps one JSON object from the server and reads typed values from it on demand. Subclasses add
 * named getters that each call one of these readers with a fixed key. The constructor stores the
 * reference it is given, so later changes to that object show through every getter.
 */
package io.obnovex.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Base of the entities: a read-only view over the JSON object the server sent.
 */
public class TPEntity {
    protected final JsonObject mJsonObject;

    public TPEntity(JsonObject jsonObject) {
        mJsonObject = jsonObject;
    }

    /**
     * The string under key, or null when the key is absent or JSON null.
     */
    public String getProperty(String key) {
        JsonElement element = mJsonObject.get(key);
        // A number or boolean is returned as its text, so a memberCount of 2 reads back as "2".
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * The number under key, or 0 when the key is absent or JSON null.
     */
    public long getLong(String key) {
        JsonElement element = mJsonObject.get(key);
        // A missing key and a stored 0 both give 0, so a caller cannot tell them apart.
        return element == null || element.isJsonNull() ? 0 : element.getAsLong();
    }

    /**
     * The object under key, or null when the key is absent or not an object.
     */
    public JsonObject getAsJsonObject(String key) {
        JsonElement element = mJsonObject.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }
}
