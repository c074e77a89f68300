package io.obnovex.example;

import static io.obnovex.Sdk.ok;
import static io.obnovex.Sdk.pair;
import static io.obnovex.Sdk.waitFor;

import io.obnovex.ObnoVex;
import io.obnovex.Sdk;
import io.obnovex.entity.channel.TPChannel;
import io.obnovex.entity.channel.TPMessage;
import io.obnovex.entity.user.TPUser;
import io.obnovex.params.TPLoginParams;
import io.obnovex.params.TPMessageRetrievalParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: what an app does with the SDK, against the replacement server, printing
 * each result. Run it alone with: mvn -B test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    @Test
    public void chat() {
        // Starts the replacement server and points the SDK's base URL setting at it.
        Sdk.server();
        ObnoVex.init(RuntimeEnvironment.getApplication(), "example-app");

        TPUser alice = ok(r -> ObnoVex.login(new TPLoginParams.Builder("alice", TPLoginParams.LoginType.ANONYMOUS)
                .setUserName("Alice").build(), r));
        System.out.println("logged in: " + alice.getUserId());

        List<TPMessage> received = new ArrayList<>();
        ObnoVex.addChannelListener("example", new ObnoVex.ChannelListener() {
            @Override
            public void onMessageReceived(TPChannel channel, TPMessage message) {
                received.add(message);
            }
        });

        // Bob is a second user, acting through the server as his own app would.
        Sdk.Peer bob = new Sdk.Peer("bob");
        TPChannel channel = ok(r -> ObnoVex.createChannel(bob.id, null, false, 0, false, "default", "Alice and Bob",
                null, null, null, null, null, r));
        System.out.println("channel: " + channel.getChannelId() + " \"" + channel.getProperty("name") + "\"");

        TPMessage sent = ok(r -> ObnoVex.sendMessage(channel, "Hi Bob!", "text", null, null, null, r));
        System.out.println("sent: " + sent.getProperty("text"));

        Sdk.Pair<List<TPMessage>, Boolean> page = pair(r -> ObnoVex.getMessages(
                new TPMessageRetrievalParams.Builder(channel).build(), r));
        page.value.forEach(message -> System.out.println("read back: " + message.getProperty("text")));

        waitFor(() -> Sdk.server().events().isConnected(alice.getUserId()));
        bob.post("/channels/" + channel.getChannelId() + "/messages/send", "text", "Hi Alice!", "type", "text");
        waitFor(() -> !received.isEmpty());
        System.out.println("received: " + received.get(0).getProperty("text"));
    }
}
