/*
 * Runs the channel calls of ObnoVex end to end against the stub ChatServer. Each test logs in as
 * me, then drives calls through the Sdk helpers, which turn a callback into a returned value or
 * failure, and checks the JSON the server returns. Other users are Peer objects that post straight
 * to server paths, so they can set up state that me did not create. The page size is 2, so any
 * list of three or more items spans pages, and the all helper follows them to the end.
 */
package io.obnovex;

import static io.obnovex.Sdk.failed;
import static io.obnovex.Sdk.ok;
import static io.obnovex.Sdk.pair;
import static io.obnovex.Sdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.obnovex.Sdk.Pair;
import io.obnovex.Sdk.Peer;
import io.obnovex.entity.channel.TPChannel;
import io.obnovex.entity.channel.TPMember;
import io.obnovex.entity.channel.TPMessage;
import io.obnovex.entity.user.TPUser;
import io.obnovex.stubs.ChatServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    private ChatServer server;
    private TPUser me;

    @Before
    public void setUp() {
        server = Sdk.server();
        // Two items per page makes three channels span two pages, so the paging checks below see a
        // cursor in use.
        server.setPageSize(2);
        // Logging in after the server is set up means every ObnoVex call below runs as me.
        me = Sdk.loggedIn("me");
    }

    /** createChannel as an app calls it, its legacy-named arguments in their places. */
    private static TPChannel create(List<String> members, String type, String name, String category, String subcategory) {
        // The fixed nulls and falses fill the slots this helper never varies; the member list goes
        // first and the callback last.
        return ok(r -> ObnoVex.createChannel(members, null, false, 0, false, type, name, null, category, subcategory,
                null, null, r));
    }

    /**
     * Channels map to their channelId and everything else to its user id, which covers members
     * because TPMember extends TPUser. Any other item type throws ClassCastException.
     */
    private static List<String> ids(Object items) {
        return ((List<?>) items).stream().map(item -> item instanceof TPChannel ? ((TPChannel) item).getChannelId()
                : ((TPUser) item).getUserId()).collect(Collectors.toList());
    }

    /** Every page of a paged list, following hasNext with the last item as the cursor. */
    private static <E> List<E> all(BiConsumer<E, Pair<List<E>, Boolean>> call) {
        List<E> items = new ArrayList<>();
        E cursor = null;
        // At most 100 pages are fetched, so a server that always reports another page ends in an
        // AssertionError rather than a hang.
        for (int pages = 0; pages < 100; pages++) {
            // Copied into an effectively final local because the lambda cannot capture cursor,
            // which changes every round.
            E last = cursor;
            Pair<List<E>, Boolean> page = pair(r -> call.accept(last, r));
            items.addAll(page.value);
            if (!page.second) {
                return items;
            }
            // The last item of a page is the cursor for the next page, and the first call passes
            // null. With page size 2 and channels a, b, c, the calls return [a, b] with more to
            // come, then [c] with none, so the helper returns [a, b, c].
            cursor = page.value.get(page.value.size() - 1);
        }
        throw new AssertionError("paging does not end");
    }

    private static String channelOf(JsonObject response) {
        // A peer's raw create response nests the channel under "channel", so the id is read one
        // level down.
        return response.getAsJsonObject("channel").get("channelId").getAsString();
    }

    @Test
    public void channelsAreCreatedReadListedSearchedAndPaged() {
        Peer peer = new Peer("pal");
        String alphaId = Sdk.unique("alpha");
        // This overload takes a single member id, a caller-chosen channel id, an image URL and
        // metadata. The other helper calls leave all of these null.
        TPChannel alpha = ok(r -> ObnoVex.createChannel(peer.id, alphaId, false, 0, false, "default", "Alpha room",
                null, "games", "chess", "https://img.test/a.png", new Gson().fromJson("{\"k\":1}", JsonObject.class), r));
        assertEquals(alphaId, alpha.getChannelId());
        assertEquals("https://img.test/a.png", alpha.getProperty("imageUrl"));
        TPChannel beta = create(List.of(peer.id), "default", "Beta room", "games", "go");
        TPChannel gamma = create(List.of(peer.id), "public", "Gamma hall", "talk", null);

        assertEquals("Alpha room", Sdk.<TPChannel>ok(r -> ObnoVex.getChannel(alphaId, r)).getProperty("name"));
        // Three channels with page size 2. The first page holds alpha and beta in creation order
        // and reports more. The second page starts after beta, holds only gamma and reports none.
        Pair<List<TPChannel>, Boolean> first = pair(r -> ObnoVex.getChannels(null, r));
        assertEquals(List.of(alphaId, beta.getChannelId()), ids(first.value));
        assertTrue(first.second);
        Pair<List<TPChannel>, Boolean> second = pair(r -> ObnoVex.getChannels(first.value.get(1), r));
        assertEquals(List.of(gamma.getChannelId()), ids(second.value));
        assertFalse(second.second);
        // The list form returns the same first page with no hasNext flag.
        assertEquals(ids(first.value), ids(ok(r -> ObnoVex.getChannelList(null, r))));

        // Checked with contains and allMatch rather than exact equality, so public channels
        // created elsewhere on the shared server cannot break it.
        List<TPChannel> publics = all(ObnoVex::getPublicChannels);
        assertTrue(ids(publics).contains(gamma.getChannelId()));
        assertTrue(publics.stream().allMatch(c -> "public".equals(c.getProperty("type"))));
        // The list form returns only one page, so it can hold no more than the page size of 2.
        assertTrue(ids(ok(r -> ObnoVex.getPublicChannelList(null, r))).size() <= 2);

        // The name matches regardless of case. The member, category and subcategory filters then
        // leave only alpha: beta shares games but has go, not chess.
        assertEquals(List.of(alphaId), ids(pair(r -> ObnoVex.searchChannels(null, "ALPHA", List.of(peer.id), "games",
                "chess", null, r)).value));
        ok(r -> ObnoVex.updateChannelPrivateTag(beta, "fav", r));
        ok(r -> ObnoVex.updateChannelPrivateTag(gamma, "fav", r));
        // The deprecated lists send their blur type as the private tag.
        assertEquals(List.of(beta.getChannelId()), ids(ok(r -> ObnoVex.searchChannelList(null, "room", null, "games",
                "fav", r))));
        String hall = gamma.getChannelId();
        // A public search on the full name, in a different case, finds gamma under its talk
        // category.
        assertEquals(List.of(hall), ids(pair(r -> ObnoVex.searchPublicChannels(null, "gamma hall", null, "talk", null,
                null, r)).value));
        // Gamma still matches when filtered by my own id, because its creator is one of its
        // members; fav matches the tag set above.
        assertEquals(List.of(hall), ids(ok(r -> ObnoVex.searchPublicChannelList(null, "Gamma", List.of(me.getUserId()),
                null, "fav", r))));
    }

    @Test
    public void channelEditsAndAnOwnersRefusal() {
        Peer peer = new Peer("ed");
        TPChannel channel = create(List.of(peer.id), "default", "Old", null, null);
        TPChannel updated = ok(r -> ObnoVex.updateChannel(channel, 5, false, "New name", null, "cat", "sub",
                "https://img.test/n.png", null, r));
        assertEquals("New name", updated.getProperty("name"));
        assertEquals("cat", updated.getProperty("category"));
        assertEquals("https://img.test/n.png", updated.getProperty("imageUrl"));
        assertEquals("fav", Sdk.<TPChannel>ok(r -> ObnoVex.updateChannelPrivateTag(channel, "fav", r))
                .getProperty("privateTag"));
        JsonObject data = new Gson().fromJson("{\"pin\":7}", JsonObject.class);
        // The data is compared by JSON equality, so the server must return the same keys and
        // values, not the same instance.
        assertEquals(data, Sdk.<TPChannel>ok(r -> ObnoVex.updateChannelPrivateData(channel, data, r))
                .getAsJsonObject("privateData"));
        // Member info belongs to my own membership, so it comes back on a member rather than on
        // the channel.
        TPMember member = ok(r -> ObnoVex.updateChannelMemberInfo(channel, data, r));
        assertEquals(data, member.getAsJsonObject("memberInfo"));
        TPChannel transferred = ok(r -> ObnoVex.transferChannelOwnership(channel, peer.id, r));
        assertEquals(peer.id, transferred.getProperty("ownerId"));

        // After the transfer the peer owns the channel, so my next edit is refused with 40300 and
        // the owner message.
        Sdk.Result<TPChannel> refused = failed(r -> ObnoVex.updateChannel(channel, 5, false, "Mine", null, null, null,
                null, null, r));
        assertEquals(40300, refused.code);
        assertEquals("only the owner may do this", refused.error.getMessage());
    }

    @Test
    public void joinLeaveAndMembers() {
        Peer owner = new Peer("own");
        // The owner creates both channels straight through the server, so me belongs to neither
        // yet; the second can only be joined with its invitation code.
        String open = channelOf(owner.post("/channels/create", "name", "open"));
        String locked = channelOf(owner.post("/channels/create", "name", "locked", "invitationCode", "sesame"));
        TPChannel joined = Sdk.<TPChannel>ok(r -> ObnoVex.joinChannel(open, r));
        // The count is read as text through getProperty, so it is "2": the owner and me.
        assertEquals("2", joined.getProperty("memberCount"));
        Sdk.Result<TPChannel> wrong = failed(r -> ObnoVex.joinChannel(locked, "guess", r));
        assertEquals(40300, wrong.code);
        assertEquals("wrong invitation code", wrong.error.getMessage());
        Sdk.<TPChannel>ok(r -> ObnoVex.joinChannel(locked, "sesame", r));
        ok(r -> ObnoVex.leaveChannel(joined, false, r));
        assertEquals(40300, Sdk.<TPChannel>failed(r -> ObnoVex.getChannel(open, r)).code);

        Peer a = new Peer("a");
        Peer b = new Peer("b");
        // Created with no other members, so the counts below start from me alone.
        TPChannel mine = create(List.of(), "default", "mine", null, null);
        ok(r -> ObnoVex.addMemberToChannel(mine, owner.id, r));
        // Adding owner, then a and b, gives 4: me, owner, a and b.
        TPChannel grown = ok(r -> ObnoVex.addMemberToChannel(mine, List.of(a.id, b.id), r));
        assertEquals("4", grown.getProperty("memberCount"));
        assertEquals(a.id, Sdk.<TPMember>ok(r -> ObnoVex.getChannelMember(mine, a.id, r)).getUserId());
        // Members are paged in join order. Me and owner fill the first page with more to come, and
        // a and b follow once owner is the cursor.
        Pair<List<TPMember>, Boolean> page = pair(r -> ObnoVex.getChannelMembers(mine, null, r));
        assertEquals(List.of(me.getUserId(), owner.id), ids(page.value));
        assertTrue(page.second);
        assertEquals(List.of(a.id, b.id), ids(ok(r -> ObnoVex.getChannelMemberList(mine, page.value.get(1), r))));
        // Removing a drops the count to 3; removing owner and b then leaves only me, at 1.
        assertEquals("3", Sdk.<TPChannel>ok(r -> ObnoVex.removeMemberToChannel(mine, a.id, r)).getProperty("memberCount"));
        assertEquals("1", Sdk.<TPChannel>ok(r -> ObnoVex.removeMemberToChannel(mine, List.of(owner.id, b.id), r))
                .getProperty("memberCount"));
    }

    @Test
    public void banMuteMutePeersAndFreeze() {
        Peer a = new Peer("a");
        Peer b = new Peer("b");
        TPChannel channel = create(List.of(a.id, b.id), "default", "modded", null, null);
        String id = channel.getChannelId();
        String send = "/channels/" + id + "/messages/send";

        ok(r -> ObnoVex.banMemberToChannel(channel, a.id, r));
        assertEquals(List.of(a.id), ids(pair(r -> ObnoVex.getBanUsersFromChannel(null, channel, r)).value));
        // A refused Peer call surfaces as an AssertionError, which is how a banned user's failed
        // join is detected here.
        assertThrows(AssertionError.class, () -> a.post("/channels/" + id + "/join"));
        ok(r -> ObnoVex.unBanMemberToChannel(channel, List.of(a.id), r));
        assertTrue(ids(pair(r -> ObnoVex.getBanUsersFromChannel(null, channel, r)).value).isEmpty());
        a.post("/channels/" + id + "/join");

        // The mute is lifted explicitly before any expiry could matter. Until then, b's send is
        // refused.
        ok(r -> ObnoVex.muteMemberToChannel(channel, b.id, 10, r));
        assertEquals(List.of(b.id), ids(pair(r -> ObnoVex.getMutedChannelMembers(null, channel, r)).value));
        assertThrows(AssertionError.class, () -> b.post(send, "text", "hi", "type", "text"));
        ok(r -> ObnoVex.unMuteMemberToChannel(channel, b.id, r));
        assertTrue(ids(pair(r -> ObnoVex.getMutedChannelMembers(null, channel, r)).value).isEmpty());
        b.post(send, "text", "hi", "type", "text");

        Pair<TPChannel, List<TPMember>> muted = pair(r -> ObnoVex.mutePeerToChannel(channel, a.id, 10, r));
        assertEquals(List.of(a.id), ids(muted.second));
        assertEquals(List.of(a.id), ids(pair(r -> ObnoVex.getMutedPeers(channel, null, r)).value));
        Pair<TPChannel, List<TPMember>> unmuted = pair(r -> ObnoVex.unMutePeerToChannel(channel, List.of(a.id), r));
        assertTrue(unmuted.second.isEmpty());

        // Freezing by id blocks b's send while I, as owner, can still post; unfreezing lets b post
        // again.
        ok(r -> ObnoVex.freezeChannel(id, r));
        assertThrows(AssertionError.class, () -> b.post(send, "text", "frozen?", "type", "text"));
        TPMessage fromOwner = ok(r -> ObnoVex.sendMessage(channel, "still here", "text", null, null, null, r));
        assertEquals("still here", fromOwner.getProperty("text"));
        ok(r -> ObnoVex.unfreezeChannel(id, r));
        b.post(send, "text", "thawed", "type", "text");
    }

    @Test
    public void hideShowAndHideAll() {
        TPChannel one = create(List.of(), "default", "one", null, null);
        TPChannel two = create(List.of(), "default", "two", null, null);
        ok(r -> ObnoVex.hideChannel(one.getChannelId(), r));
        assertEquals(List.of(one.getChannelId()), ids(pair(r -> ObnoVex.getHiddenChannels(null, r)).value));
        // A hidden channel drops out of the normal listing, which is read across every page.
        assertEquals(List.of(two.getChannelId()), ids(all(ObnoVex::getChannels)));
        ok(r -> ObnoVex.showChannel(one.getChannelId(), r));
        assertTrue(ids(ok(r -> ObnoVex.getHiddenChannelList(null, r))).isEmpty());

        // Hiding all puts both channels in the hidden list in creation order, and the normal
        // listing is then empty on every page.
        ok(r -> ObnoVex.hideAllChannel(r));
        assertEquals(List.of(one.getChannelId(), two.getChannelId()), ids(ok(r -> ObnoVex.getHiddenChannelList(null, r))));
        assertTrue(all(ObnoVex::getChannels).isEmpty());
    }

    @Test
    public void eventsFromOtherUsersReachListenersOnceAndAfterAReconnect() {
        String token = Sdk.unique("fcm");
        ok(r -> ObnoVex.registerFCMToken(token, r));
        List<String> seen = new ArrayList<>();
        // The listener is added before any peer acts, so no event from the calls below can arrive
        // unheard.
        ObnoVex.addChannelListener("events", new Recorder(seen));
        // Waiting until the server sees my socket ensures that the peers' actions happen after the
        // connection is up.
        waitFor(() -> server.events().isConnected(me.getUserId()));
        Peer peer = new Peer("peer");
        Peer other = new Peer("other");

        String room = channelOf(peer.post("/channels/create", "members", List.of(me.getUserId()), "name", "room"));
        peer.call("PUT", "/channels/" + room, new Gson().fromJson("{\"name\":\"renamed\"}", JsonObject.class));
        peer.post("/channels/" + room + "/members/add", "members", List.of(other.id));
        peer.post("/channels/" + room + "/members/mute", "members", List.of(other.id), "expireInMinutes", 5);
        peer.post("/channels/" + room + "/members/unmute", "members", List.of(other.id));
        other.post("/channels/" + room + "/leave", "deleteChannelIfEmpty", false);
        String hall = channelOf(peer.post("/channels/create", "members", List.of(me.getUserId()), "type", "public"));
        peer.post("/channels/" + hall + "/members/add", "members", List.of(other.id));
        peer.post("/channels/" + room + "/members/remove", "members", List.of(me.getUserId()));
        // One entry per callback, in the order the actions ran: channel events record the channel
        // id, and member events record the first member's id.
        List<String> expected = List.of("channelAdded " + room, "channelChanged " + room, "memberAdded " + other.id,
                "memberMuted " + other.id, "memberUnMuted " + other.id, "memberLeft " + other.id,
                "publicChannelAdded " + hall, "publicMemberAdded " + other.id, "channelRemoved " + room);
        // The wait only ensures enough callbacks have arrived; the exact equality then also
        // catches extra, missing or reordered events.
        waitFor(() -> seen.size() >= expected.size());
        assertEquals(expected, seen);

        // Feeding the last recorded push back to the SDK must not add a second callback for an
        // event already seen, which the exact count below confirms.
        ObnoVex.processFirebaseCloudMessagingData(Sdk.lastPush(token), false);
        // With my socket dropped, the next channel can only reach the listener after a reconnect,
        // and it must appear exactly once.
        server.events().dropConnections(me.getUserId());
        String missed = channelOf(peer.post("/channels/create", "members", List.of(me.getUserId())));
        waitFor(() -> seen.size() > expected.size());
        assertEquals("channelAdded " + missed, seen.get(seen.size() - 1));
        assertEquals(expected.size() + 1, seen.size());
        // Removed so this recorder gets no events from later tests.
        ObnoVex.removeAllChannelListener();
    }

    /** Writes each callback it gets as "name id". */
    static final class Recorder implements ObnoVex.ChannelListener {
        private final List<String> seen;

        Recorder(List<String> seen) {
            this.seen = seen;
        }

        private void add(String name, TPChannel channel, List<TPMember> members) {
            // Member events record only the first member's id, so an event naming several members
            // shows one; channel events record the channel id.
            seen.add(name + " " + (members == null ? channel.getChannelId() : ids(members).get(0)));
        }

        @Override
        public void onMessageReceived(TPChannel channel, TPMessage message) {
            seen.add("message " + message.getProperty("text"));
        }

        @Override
        public void onMessageDeleted(TPChannel channel, TPMessage message) {
            seen.add("messageDeleted " + message.getMessageId());
        }

        @Override
        public void onChannelAdded(TPChannel channel) {
            add("channelAdded", channel, null);
        }

        @Override
        public void onChannelChanged(TPChannel channel) {
            add("channelChanged", channel, null);
        }

        @Override
        public void onChannelRemoved(TPChannel channel) {
            add("channelRemoved", channel, null);
        }

        @Override
        public void onMemberAdded(TPChannel channel, List<TPMember> members) {
            add("memberAdded", channel, members);
        }

        @Override
        public void onMemberLeft(TPChannel channel, List<TPMember> members) {
            add("memberLeft", channel, members);
        }

        @Override
        public void onMemberMuted(TPChannel channel, List<TPMember> members) {
            add("memberMuted", channel, members);
        }

        @Override
        public void onMemberUnMuted(TPChannel channel, List<TPMember> members) {
            add("memberUnMuted", channel, members);
        }

        @Override
        public void onPublicChannelAdded(TPChannel channel) {
            add("publicChannelAdded", channel, null);
        }

        @Override
        public void onPublicMemberAdded(TPChannel channel, List<TPMember> members) {
            add("publicMemberAdded", channel, members);
        }
    }
}
