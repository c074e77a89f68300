package io.obnovex.stubs;

import static io.obnovex.stubs.ChatServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.obnovex.stubs.ChannelRoutes.Channel;
import io.obnovex.stubs.ChatServer.ApiError;
import io.obnovex.stubs.ChatServer.Req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the chat server's message routes (/channels/{id}/messages/...): sending text, links
 * and files, reading and paging, reactions, deletion, read state, and the translation stand-in (the
 * translation of text T into language L is "[L] T").
 */
final class MessageRoutes {
    private final ChatServer server;

    MessageRoutes(ChatServer server) {
        this.server = server;
    }

    JsonObject handle(Req req) {
        if (req.segments.size() < 3 || !req.segments.get(0).equals("channels") || !req.segments.get(2).equals("messages")) {
            return null;
        }
        String me = req.auth();
        ChannelRoutes channels = server.channelRoutes;
        Channel channel = channels.channel(req.segments.get(1));
        JsonObject state = channels.memberState(channel, me);
        if (req.is("POST", "channels/*/messages/send")) {
            return obj("message", send(req, channel, me));
        }
        if (req.is("GET", "channels/*/messages") || req.is("GET", "channels/*/messages/files")) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject message : visible(channel, state)) {
                if (!req.path.endsWith("/files") || message.get("contentType").getAsString().equals("file")) {
                    found.add(message);
                }
            }
            if (!"oldest".equals(req.query("order"))) {
                Collections.reverse(found);
            }
            JsonObject response = new JsonObject();
            JsonArray list = new JsonArray();
            server.page(found, m -> m.get("messageId").getAsString(), req.query("lastMessageId"), response)
                    .forEach(m -> list.add(translated(m, languages(req.query("translationTargetLanguage")))));
            response.add("messages", list);
            return response;
        }
        JsonObject message = null;
        for (JsonObject candidate : visible(channel, state)) {
            if (req.segments.size() > 3 && candidate.get("messageId").getAsString().equals(req.segments.get(3))) {
                message = candidate;
            }
        }
        if (message == null) {
            throw new ApiError(404, "message not found");
        }
        if (req.is("GET", "channels/*/messages/*")) {
            return obj("message", translated(message, languages(req.query("translationTargetLanguage"))));
        }
        if (req.is("DELETE", "channels/*/messages/*")) {
            if (!message.get("userId").getAsString().equals(me) && !channel.owner().equals(me)) {
                throw new ApiError(403, "only the sender or the owner may delete a message");
            }
            channel.messages.remove(message);
            tell(channel, me, "messageDeleted", message);
            return new JsonObject();
        }
        JsonObject reactions = message.getAsJsonObject("reactions");
        if (req.is("POST", "channels/*/messages/*/reactions")) {
            String reaction = req.str("reaction");
            if (!reactions.has(reaction)) {
                reactions.add(reaction, new JsonArray());
            }
            reactions.getAsJsonArray(reaction).remove(new JsonPrimitive(me));
            reactions.getAsJsonArray(reaction).add(me);
            return obj("message", message);
        }
        if (req.is("DELETE", "channels/*/messages/*/reactions/*")) {
            if (reactions.has(req.arg(2))) {
                reactions.getAsJsonArray(req.arg(2)).remove(new JsonPrimitive(me));
                if (reactions.getAsJsonArray(req.arg(2)).isEmpty()) {
                    reactions.remove(req.arg(2));
                }
            }
            return obj("message", message);
        }
        if (req.is("POST", "channels/*/messages/*/translate")) {
            return translated(message, req.list("targetLanguages"));
        }
        return null;
    }

    private JsonObject send(Req req, Channel channel, String me) {
        if (channel.info.get("frozen").getAsBoolean() && !channel.owner().equals(me)) {
            throw new ApiError(403, "the channel is frozen");
        }
        if (server.channelRoutes.muted(channel.mutes, me)) {
            throw new ApiError(403, "muted in the channel");
        }
        String fileUrl = req.file != null ? server.storeFile(req.fileName, req.file) : req.str("fileUrl");
        JsonObject message = obj("messageId", UUID.randomUUID().toString(), "channelId", channel.id(),
                "userId", me, "user", server.user(me), "text", req.str("text"), "type", req.str("type"),
                "contentType", req.file != null ? "file" : "text", "fileUrl", fileUrl,
                "fileName", req.fileName, "mentions", req.list("mentions"),
                "parentMessageId", req.str("parentMessageId"), "data", req.object("data"),
                "reactions", new JsonObject(), "createdAt", server.now());
        channel.messages.add(message);
        channel.members.get(me).addProperty("lastReadAt", message.get("createdAt").getAsLong());
        tell(channel, me, "message", message);
        return translated(message, req.list("translationTargetLanguages"));
    }

    /** Tells the other members, except those who blocked or peer-muted the sender. */
    private void tell(Channel channel, String sender, String type, JsonObject message) {
        for (Map.Entry<String, JsonObject> entry : channel.members.entrySet()) {
            String to = entry.getKey();
            if (to.equals(sender) || server.userRoutes.blockedBy(to).contains(sender)
                    || server.channelRoutes.muted(server.channelRoutes.peerMutes(channel, to), sender)) {
                continue;
            }
            JsonObject data = server.channelRoutes.eventData(channel, to, null);
            data.add("message", message);
            server.events.send(to, type, data, entry.getValue().get("pushEnabled").getAsBoolean(),
                    ChannelRoutes.text(entry.getValue(), "pushNotificationSoundAos"));
        }
    }

    /** Messages the member may see: all, or with hideMessagesBeforeJoin only those after joining. */
    private List<JsonObject> visible(Channel channel, JsonObject state) {
        long since = channel.info.get("hideMessagesBeforeJoin").getAsBoolean() ? state.get("joinedAt").getAsLong() : 0;
        List<JsonObject> messages = new ArrayList<>();
        for (JsonObject message : channel.messages) {
            if (message.get("createdAt").getAsLong() >= since) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** Messages from others after the member's last read. */
    int unread(Channel channel, String userId) {
        JsonObject state = channel.members.get(userId);
        int count = 0;
        for (JsonObject message : visible(channel, state)) {
            if (!message.get("userId").getAsString().equals(userId)
                    && message.get("createdAt").getAsLong() > state.get("lastReadAt").getAsLong()) {
                count++;
            }
        }
        return count;
    }

    private static List<String> languages(String language) {
        return language == null ? List.of() : List.of(language);
    }

    private static JsonObject translated(JsonObject message, List<String> languages) {
        JsonObject copy = message.deepCopy();
        JsonObject translations = new JsonObject();
        String text = ChannelRoutes.text(message, "text");
        languages.forEach(language -> translations.addProperty(language, "[" + language + "] " + text));
        copy.add("translations", translations);
        return copy;
    }
}
