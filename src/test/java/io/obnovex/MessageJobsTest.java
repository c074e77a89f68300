/*
 * Exercises the SDK's message calls against the shared ChatServer. It covers sending text, link,
 * file and hidden messages, reading them by id and in pages, deleting, reactions, unread counts,
 * translation, and listener events caused by another member. setUp gives each test a fresh
 * logged-in user, a Peer, and a channel created with that peer's id. Every SDK call goes through
 * Sdk.ok, pair or failed, which pass in a callback and run the main looper until it completes, so
 * each test reads as sequential steps. Checks made through the peer's own REST calls show what the
 * server stored, not only what the SDK returned.
 */
package io.obnovex;

import static io.obnovex.Sdk.failed;
import static io.obnovex.Sdk.ok;
import static io.obnovex.Sdk.pair;
import static io.obnovex.Sdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.obnovex.Sdk.Pair;
import io.obnovex.Sdk.Peer;
import io.obnovex.entity.channel.TPChannel;
import io.obnovex.entity.channel.TPMessage;
import io.obnovex.entity.user.TPUser;
import io.obnovex.params.TPMessageRetrievalParams;
import io.obnovex.params.TPMessageSendParams;
import io.obnovex.stubs.ChatServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    /**
     * Used both to build meta-data and to turn expected lists into JSON trees, so they can be
     * compared with arrays read from the server.
     */
    private static final Gson GSON = new Gson();
    private ChatServer server;
    private TPUser me;
    private Peer peer;
    private TPChannel channel;

    @Before
    public void setUp() {
        // The same server instance is kept here so the listener test can read its connection
        // events.
        server = Sdk.server();
        // A page size of 2 keeps paging visible with few messages: with three messages, the LATEST
        // page holds "last" and "file", and a second page holds only "first".
        server.setPageSize(2);
        // The user id gets a counter suffix from Sdk.unique, so every test's "me" is a different
        // user with the same display name.
        me = Sdk.loggedIn("me");
        peer = new Peer("peer");
        // The channel is created from this user's side with the peer's id as its member; every
        // helper and test below posts to this channel.
        channel = ok(r -> ObnoVex.createChannel(peer.id, null, false, 0, false, "default", "talk", null, null, null,
                null, null, r));
    }

    /**
     * Plain text message from the logged-in user; returns the server's copy and fails the test if
     * the callback reports a failure.
     */
    private TPMessage send(String text) {
        return ok(r -> ObnoVex.sendMessage(channel, text, "text", null, null, null, r));
    }

    /**
     * Posting as the peer over REST makes the logged-in user receive the message from someone
     * else, which unread counts and listener events need; only the new message id is returned.
     */
    private String peerSends(String text) {
        return peer.post("/channels/" + channel.getChannelId() + "/messages/send", "text", text, "type", "text")
                .getAsJsonObject("message").get("messageId").getAsString();
    }

    /**
     * Takes Object because ok and pair hand back loosely typed results; each element is cast to
     * TPMessage and mapped to its text, keeping order so whole sequences can be compared.
     */
    private static List<String> texts(Object messages) {
        return ((List<?>) messages).stream().map(m -> ((TPMessage) m).getProperty("text")).collect(Collectors.toList());
    }

    @Test
    public void messagesAreSentAsTextLinksAndFiles() throws Exception {
        JsonObject meta = GSON.fromJson("{\"mood\":\"ok\"}", JsonObject.class);
        // Both message type and content type are given to the builder; mentions, meta-data and a
        // translation language travel on the same request.
        TPMessage hello = ok(r -> ObnoVex.sendMessage(new TPMessageSendParams.Builder(channel,
                TPMessageSendParams.MessageType.TEXT, TPMessageSendParams.ContentType.TEXT).setText("hello")
                .setMentions(List.of(peer.id)).setMetaData(meta).setTranslationLanguages(List.of("ko")).build(), r));
        assertEquals(channel.getChannelId(), hello.getChannelId());
        // Mentions are read back through the peer's GET, so this shows the server kept them, not
        // only the returned object.
        assertEquals(GSON.toJsonTree(List.of(peer.id)), mentions(hello));
        assertEquals(meta, hello.getAsJsonObject("data"));
        // Translations are keyed by language code; this server's translation is the text prefixed
        // with the code in brackets.
        assertEquals("[ko] hello", hello.getAsJsonObject("translations").get("ko").getAsString());

        // The string-typed overload with a parent id: "custom" is accepted as a type, unlike
        // "shout" in the failure test, and the reply points back through parentMessageId.
        TPMessage reply = ok(r -> ObnoVex.sendMessage(channel, "reply", "custom", null, hello.getMessageId(), null, r));
        assertEquals("custom", reply.getProperty("type"));
        assertEquals(hello.getMessageId(), reply.getProperty("parentMessageId"));
        // The overload with one more trailing argument carries a link, which comes back in
        // fileUrl, the same field file uploads fill.
        TPMessage link = ok(r -> ObnoVex.sendMessage(channel, "see", "text", null, null, null, "https://link.test", r));
        assertEquals("https://link.test", link.getProperty("fileUrl"));

        File picture = Sdk.file("picture bytes");
        // Two mentions here, the peer first and then the sender, and they are checked in that
        // order.
        TPMessage upload = ok(r -> ObnoVex.sendFileMessage(channel, "pic", "text", List.of(peer.id, me.getUserId()),
                null, meta, picture, r));
        // Fetching fileUrl returns the uploaded bytes, which shows the file content itself was
        // stored.
        assertEquals("picture bytes", Sdk.fetch(upload.getProperty("fileUrl")));
        assertEquals(GSON.toJsonTree(List.of(peer.id, me.getUserId())), mentions(upload));
        assertEquals(meta, upload.getAsJsonObject("data"));
        File doc = Sdk.file("doc");
        // HIDDEN type with FILE content sets a file and no text; two translation languages are
        // expected to give two entries in translations.
        TPMessage hidden = ok(r -> ObnoVex.sendMessage(new TPMessageSendParams.Builder(channel,
                TPMessageSendParams.MessageType.HIDDEN, TPMessageSendParams.ContentType.FILE).setFile(doc)
                .setTranslationLanguages(List.of("en", "ko")).build(), r));
        assertEquals("hidden", hidden.getProperty("type"));
        assertEquals("doc", Sdk.fetch(hidden.getProperty("fileUrl")));
        assertEquals(2, hidden.getAsJsonObject("translations").size());
    }

    /** The mentions the server keeps, as the other member reads them. */
    private JsonArray mentions(TPMessage message) {
        // Reads the message as the peer; peer.call throws AssertionError on any non-2xx reply, so
        // a message the server lacks fails the test here.
        return peer.call("GET", "/channels/" + channel.getChannelId() + "/messages/" + message.getMessageId(), null)
                .getAsJsonObject("message").getAsJsonArray("mentions");
    }

    @Test
    public void messagesAreReadByIdListedFilteredAndDeleted() throws Exception {
        // Send order is first, file, last; the file message sits in the middle so file filters and
        // cursors can be told apart.
        TPMessage first = send("first");
        File upload = Sdk.file("f");
        TPMessage file = ok(r -> ObnoVex.sendFileMessage(channel, "file", "text", null, null, null, upload, r));
        TPMessage last = send("last");

        // The explicit type witness is needed because ok's result is dereferenced directly,
        // leaving no assignment target to infer T from.
        assertEquals("first", Sdk.<TPMessage>ok(r -> ObnoVex.getMessage(channel, first.getMessageId(), r)).getProperty("text"));
        // One message id plus a translation language returns that single message with its "fr"
        // translation.
        TPMessage translated = ok(r -> ObnoVex.getMessage(new TPMessageRetrievalParams.Builder(channel)
                .setMessageId(first.getMessageId()).setTranslationLanguage("fr").build(), r));
        assertEquals("[fr] first", translated.getAsJsonObject("translations").get("fr").getAsString());
        // LATEST with page size 2 gives the two newest messages, "last" then "file"; pair also
        // keeps the hasNext flag in second.
        Pair<List<TPMessage>, Boolean> latest = pair(r -> ObnoVex.getMessages(new TPMessageRetrievalParams.Builder(channel)
                .setOrderBy(TPMessageRetrievalParams.OrderBy.LATEST).setTranslationLanguage("de").build(), r));
        assertEquals(List.of("last", "file"), texts(latest.value));
        assertEquals("[de] last", latest.value.get(0).getAsJsonObject("translations").get("de").getAsString());
        // Using "file", the end of that page, as the cursor yields what follows it in the same
        // order: only "first".
        assertEquals(List.of("first"), texts(pair(r -> ObnoVex.getMessages(channel, latest.value.get(1), r)).value));
        // With a null cursor, getMessageList returns the same newest-first page as LATEST, without
        // the hasNext flag.
        assertEquals(List.of("last", "file"), texts(ok(r -> ObnoVex.getMessageList(channel, null, r))));
        // The file-message filter leaves only "file"; the default builder, the string "oldest" and
        // "latest" below all give that one message.
        assertEquals(List.of("file"), texts(pair(r -> ObnoVex.getFileMessages(new TPMessageRetrievalParams.Builder(channel)
                .build(), r)).value));
        assertEquals(List.of("file"), texts(pair(r -> ObnoVex.getFileMessages(channel, null, "oldest", r)).value));
        assertEquals(file.getMessageId(), ((TPMessage) ((List<?>) ok(r -> ObnoVex.getFileMessageList(channel, null,
                "latest", r))).get(0)).getMessageId());

        ok(r -> ObnoVex.deleteMessage(channel, last, r));
        // After deleting "last", the newest-first list shows the remaining two, so the deletion
        // reached the server.
        assertEquals(List.of("file", "first"), texts(ok(r -> ObnoVex.getMessageList(channel, null, r))));
    }

    @Test
    public void getMessagesPagesEachMessageOnceInTheOrderAsked() {
        // Five messages with page size 2 come back as three pages: 2, 2 and 1.
        List<String> sent = List.of("m1", "m2", "m3", "m4", "m5");
        sent.forEach(this::send);
        for (TPMessageRetrievalParams.OrderBy order : TPMessageRetrievalParams.OrderBy.values()) {
            List<String> read = new ArrayList<>();
            TPMessage cursor = null;
            boolean hasNext = true;
            // The size bound stops the loop if hasNext never turns false; any duplicate or extra
            // message makes read longer than sent, and the final equality fails.
            while (hasNext && read.size() <= sent.size()) {
                TPMessageRetrievalParams params = new TPMessageRetrievalParams.Builder(channel).setLastMessage(cursor)
                        .setOrderBy(order).build();
                Pair<List<TPMessage>, Boolean> page = pair(r -> ObnoVex.getMessages(params, r));
                read.addAll(texts(page.value));
                // The last message of each page becomes the next cursor; an empty page throws
                // IndexOutOfBoundsException here.
                cursor = page.value.get(page.value.size() - 1);
                hasNext = page.second;
            }
            List<String> expected = new ArrayList<>(sent);
            // Only LATEST is expected reversed, for example m5 m4 | m3 m2 | m1; every other order
            // must return send order.
            if (order == TPMessageRetrievalParams.OrderBy.LATEST) {
                java.util.Collections.reverse(expected);
            }
            assertEquals(expected, read);
        }
    }

    @Test
    public void anUnknownMessageTypeOrNoContentTypeFailsWithoutSending() {
        // An unrecognised type string fails with EXCEPTION_INTERNAL_ERROR and the "MessageType is
        // required" text.
        Sdk.Result<TPMessage> type = failed(r -> ObnoVex.sendMessage(channel, "x", "shout", null, null, null, r));
        assertEquals(ObnoVex.EXCEPTION_INTERNAL_ERROR, type.code);
        assertEquals("send failed (MessageType is required)", type.error.getMessage());
        // A null content type in the builder fails with the same code and its own message.
        Sdk.Result<TPMessage> content = failed(r -> ObnoVex.sendMessage(new TPMessageSendParams.Builder(channel,
                TPMessageSendParams.MessageType.TEXT, null).setText("x").build(), r));
        assertEquals(ObnoVex.EXCEPTION_INTERNAL_ERROR, content.code);
        assertEquals("send failed (ContentType is required)", content.error.getMessage());

        // The empty list afterwards shows neither failed call created a message on the server.
        assertTrue(texts(ok(r -> ObnoVex.getMessageList(channel, null, r))).isEmpty());
    }

    @Test
    public void reactionsAreAddedAndRemoved() {
        TPMessage message = send("react to me");
        TPMessage liked = ok(r -> ObnoVex.addMessageReaction(message, "👍", r));
        // Reactions are keyed by emoji, each holding an array of user ids; the sender is the first
        // entry.
        assertEquals(me.getUserId(), liked.getAsJsonObject("reactions").getAsJsonArray("👍").get(0).getAsString());
        TPMessage unliked = ok(r -> ObnoVex.removeMessageReaction(message, "👍", r));
        // Removing the only reaction drops the emoji key altogether rather than leaving an empty
        // array.
        assertFalse(unliked.getAsJsonObject("reactions").has("👍"));
    }

    @Test
    public void unreadCountsFollowReadMarks() {
        peerSends("one");
        peerSends("two");
        assertEquals(Integer.valueOf(2), ok(r -> ObnoVex.getTotalUnreadCount(r)));
        TPChannel read = ok(r -> ObnoVex.markAsReadChannel(channel, r));
        // unreadCount comes back as the string "0", and the total falls from 2 to 0.
        assertEquals("0", read.getProperty("unreadCount"));
        assertEquals(Integer.valueOf(0), ok(r -> ObnoVex.getTotalUnreadCount(r)));

        // One more message here and one in a second channel give 1 + 1 = 2, so the total sums
        // across channels.
        peerSends("three");
        String other = peer.post("/channels/create", "members", List.of(me.getUserId()))
                .getAsJsonObject("channel").get("channelId").getAsString();
        peer.post("/channels/" + other + "/messages/send", "text", "four", "type", "text");
        assertEquals(Integer.valueOf(2), ok(r -> ObnoVex.getTotalUnreadCount(r)));
        ok(r -> ObnoVex.markAsReadAllChannel(r));
        assertEquals(Integer.valueOf(0), ok(r -> ObnoVex.getTotalUnreadCount(r)));
    }

    @Test
    public void messagesAreTranslated() {
        TPMessage message = send("good morning");
        TPMessage translated = ok(r -> ObnoVex.translateMessage(channel, message, List.of("de", "ja"), r));
        assertEquals("[de] good morning", translated.getAsJsonObject("translations").get("de").getAsString());
        assertEquals("[ja] good morning", translated.getAsJsonObject("translations").get("ja").getAsString());
    }

    @Test
    public void messagesAndDeletionsFromOthersReachListeners() {
        List<String> seen = new ArrayList<>();
        // Recorder, from ChannelJobsTest, appends each event as a string to seen; it is removed at
        // the end so later tests don't feed it.
        ObnoVex.addChannelListener("messages", new ChannelJobsTest.Recorder(seen));
        // Waits until the server sees this user connected, so the send and delete below happen
        // while the user's socket is open.
        waitFor(() -> server.events().isConnected(me.getUserId()));
        String id = peerSends("hi there");
        peer.call("DELETE", "/channels/" + channel.getChannelId() + "/messages/" + id, null);

        waitFor(() -> seen.size() >= 4);
        // Expected order: the message and a channel change for the send, then the deletion and a
        // second channel change for the delete.
        assertEquals(List.of("message hi there", "channelChanged " + channel.getChannelId(), "messageDeleted " + id,
                "channelChanged " + channel.getChannelId()), seen);
        ObnoVex.removeAllChannelListener();
    }
}
