/*
 * Adds nothing to TPUser, so a member reads exactly like a user built from the same JSON.
 */
package io.obnovex.entity.channel;

import com.google.gson.JsonObject;

import io.obnovex.entity.user.TPUser;

/**
 * A user as a member of a channel. The user id stays under "id".
 */
public class TPMember extends TPUser {
    public TPMember(JsonObject jsonObject) {
        super(jsonObject);
    }
}
