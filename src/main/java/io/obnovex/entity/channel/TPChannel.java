/*
 * Channel view whose id is read from channelId; every other field goes through the generic
 * readers.
 */
package io.obnovex.entity.channel;

import com.google.gson.JsonObject;

import io.obnovex.entity.TPEntity;

public class TPChannel extends TPEntity {
    public TPChannel(JsonObject jsonObject) {
        super(jsonObject);
    }

    public String getChannelId() {
        return getProperty("channelId");
    }
}
