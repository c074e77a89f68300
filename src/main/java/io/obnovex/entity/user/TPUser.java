/*
 * Wraps a user JSON object, giving its id, username and image URL as strings, a lastReadAt long
 * and the nested data object.
 */
package io.obnovex.entity.user;

import com.google.gson.JsonObject;

import io.obnovex.entity.TPEntity;

public class TPUser extends TPEntity {
    public TPUser(JsonObject jsonObject) {
        super(jsonObject);
    }

    public String getUserId() {
        return getProperty("id");
    }

    public String getUsername() {
        return getProperty("username");
    }

    public String getProfileImageUrl() {
        return getProperty("profileImageUrl");
    }

    /**
     * Read as a number, not a string.
     */
    public long getLastReadAt() {
        return getLong("lastReadAt");
    }

    /**
     * Hands back the nested data object for the caller to read.
     */
    public JsonObject getData() {
        return getAsJsonObject("data");
    }
}
