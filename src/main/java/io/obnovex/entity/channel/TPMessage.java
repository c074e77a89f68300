/*
 * Message view over server JSON that exposes its own id and its channel id, both read as strings
 * that are null when absent.
 */
package io.obnovex.entity.channel;

import com.google.gson.JsonObject;

import io.obnovex.entity.TPEntity;

public class TPMessage extends TPEntity {
    public TPMessage(JsonObject jsonObject) {
        super(jsonObject);
    }

    public String getMessageId() {
        return getProperty("messageId");
    }

    /**
     * The id of the channel the message belongs to, used to address its reactions.
     */
    public String getChannelId() {
        return getProperty("channelId");
    }
}
