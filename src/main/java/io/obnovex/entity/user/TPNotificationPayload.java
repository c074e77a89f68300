/*
 * Wraps a notification JSON object, exposing caller, callee, channel and uuid as top-level string
 * properties, plus an SDP string read from a nested payload object.
 */
package io.obnovex.entity.user;

import com.google.gson.JsonObject;

import io.obnovex.entity.TPEntity;

public class TPNotificationPayload extends TPEntity {
    public TPNotificationPayload(JsonObject jsonObject) {
        super(jsonObject);
    }

    public String getCallerId() {
        return getProperty("callerId");
    }

    public String getCalleeId() {
        return getProperty("calleeId");
    }

    public String getChannelId() {
        return getProperty("channelId");
    }

    /**
     * Reads payload.sdp directly, so a missing payload or sdp throws.
     */
    public String getSdp() {
        return mJsonObject.getAsJsonObject("payload").getAsJsonPrimitive("sdp").getAsString();
    }

    public String getUUID() {
        return getProperty("uuid");
    }
}
