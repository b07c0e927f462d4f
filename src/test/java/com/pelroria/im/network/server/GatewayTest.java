/*
 * Drives the gateway client through the GatewayServer replacement: sign-in, presence, messages and
 * their stored states, sign-out, errors, and recovery when the gateway forgets a session. A Peer
 * logs in as a second client and matches raw text of what its session receives, so several checks
 * compare escaped XML fragments. Some cases feed EventProcessor.runEvent hand-made packets with no
 * session behind them. accountNotices gathers the data of every ACCOUNTS_DATA_CHANGED notice,
 * registered before and unregistered after each case.
 */
package com.pelroria.im.network.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.controller.GatewayScreenTest;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.storage.MessageDataSource;

import gateway.GatewayServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway client (Server, EventProcessor, the listener) against the gateway replacement. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest extends GatewayScreenTest {
    /**
     * Holds each notice's data: the changed account on success, or a JTExceptionInfo on failure,
     * as the error cases check.
     */
    private final List<Object> accountNotices = new ArrayList<Object>();
    /**
     * Kept in a field so that the same object is passed to register and unregister.
     */
    private final Notifiable observer = n -> accountNotices.add(n.getData());

    /** A short session timeout, so that the app polls every 3 s. */
    @BeforeClass
    public static void shortTimeout() {
        // Set for the whole class and cleared in defaultTimeout, so other test classes run with
        // the default timeout.
        System.setProperty("gateway.timeout", "9");
    }

    @AfterClass
    public static void defaultTimeout() {
        System.clearProperty("gateway.timeout");
    }

    @Before
    public void observe() {
        NotificationCenter.sharedCenter().registerNotification(Notifiable.Type.ACCOUNTS_DATA_CHANGED, null, observer);
    }

    @After
    public void unobserve() {
        // JUnit makes a new instance for each case, so without this the observers of earlier
        // instances would stay registered and keep filling their own lists.
        NotificationCenter.sharedCenter().unregisterNotification(Notifiable.Type.ACCOUNTS_DATA_CHANGED, null, observer);
    }

    private static Peer bob() throws Exception {
        // Mode 2 with a status message; alice sees it as MODE_AWAY with "at my desk". bob is
        // logged in before alice signs in, so he is already there for her roster.
        return new Peer("Desk").login("aim", "bob", "pw", 2, "at my desk");
    }

    @Test
    public void signInGoesOnlineWithItsBuddies() throws Exception {
        Peer bob = bob();
        UserAccount alice = signIn("aim", "alice")[0];

        // Both checks are needed, since the buddy entry can exist before its online presence is
        // applied.
        await("bob in alice's roster", () -> alice.getBuddy("bob") != null && alice.getBuddy("bob").isOnline());
        BuddyAccount buddy = alice.getBuddy("bob");
        assertEquals(Mode.MODE_AWAY, buddy.getMode());
        assertEquals("at my desk", buddy.getStatusMessage());
        assertTrue(Server.getInstance().isLoggedIn());
        assertTrue(Server.getInstance().isConnected());
        // A successful sign-in notifies with the account object itself.
        assertTrue(accountNotices.contains(alice));
        // The buddy's session learns that alice came online, with her status message.
        bob.await("u=\"alice\" m=\"1\">hello all</c>");
    }

    @Test
    public void messageReachesTheBuddysSessionAndItsReplyIsStored() throws Exception {
        Peer bob = bob();
        UserAccount alice = signIn("aim", "alice")[0];
        await("bob in roster", () -> alice.getBuddy("bob") != null);
        Chat chat = User.getInstance().chatFromBuddyAccount(alice.getBuddy("bob"), true);

        // The text is XML-escaped on the way out: "hi & <bye>" reaches bob as "hi &amp;
        // &lt;bye&gt;".
        assertTrue(chat.generateMessage("hi & <bye>"));
        bob.await("f=\"alice\"");
        assertTrue(bob.seen.toString().contains("hi &amp; &lt;bye&gt;</m>"));
        InstantMessage sent = chat.getMessages().get(0);
        // The state turns to Sent asynchronously, after the gateway accepts the message, so it is
        // awaited and not asserted.
        await("sent state", () -> sent.getOutgoingMessageState() == InstantMessage.OutgoingMessageState.OutgoingMessageStateSent);

        bob.message("alice", "hi alice");
        await("reply in chat", () -> chat.getMessages().size() == 2);
        // Storage keeps both messages in order: index 0 is alice's outgoing message, now stored as
        // Sent, and index 1 is bob's reply.
        List<InstantMessage> stored = MessageDataSource.loadMessages(chat);
        assertEquals(2, stored.size());
        assertEquals("hi alice", stored.get(1).getText());
        assertFalse(stored.get(1).isOutgoing());
        assertEquals(InstantMessage.OutgoingMessageState.OutgoingMessageStateSent, stored.get(0).getOutgoingMessageState());
    }

    @Test
    public void messageToAnOfflineBuddyFails() throws Exception {
        UserAccount alice = signIn("aim", "alice")[0];
        // "nobody" is only created locally and is not signed in at the gateway, so the send ends
        // in SendFailed.
        Chat chat = User.getInstance().chatFromBuddyAccount(alice.getOrCreateBuddy("nobody"), true);
        chat.generateMessage("anyone?");
        InstantMessage msg = chat.getMessages().get(0);
        await("failed state", () -> msg.getOutgoingMessageState() == InstantMessage.OutgoingMessageState.OutgoingMessageStateSendFailed);
    }

    @Test
    public void signingOutOneAccountThenAllLeavesThemOffline() throws Exception {
        Peer bob = bob();
        UserAccount alice = signIn("aim", "alice")[0];
        UserAccount carol = signIn("jabber", "carol@example.org")[0];

        // Logging out one account leaves the other online, and bob's session sees alice with mode
        // 0 and an empty status.
        Server.getInstance().logout(alice);
        await("alice offline", () -> !alice.isOnline());
        assertTrue(carol.isOnline());
        bob.await("u=\"alice\" m=\"0\"></c>");

        // A null account logs out every account, and the connection closes once none is left.
        Server.getInstance().logout(null);
        await("carol offline", () -> !carol.isOnline());
        await("session ended", () -> !Server.getInstance().isConnected());
        assertFalse(Server.getInstance().isLoggedIn());
    }

    @Test
    public void unexpectedTagsAreSkippedAndTheBodyStillApplies() throws Exception {
        // The account is made directly, without signIn, so only the hand-fed packet can change it.
        UserAccount alice = User.getInstance().getOrCreateUserIMAccountFromService("aim", "alice");
        alice.setMode(Mode.MODE_AVAILABLE);
        final boolean[] parsed = {false};
        // The unknown zz element holds a c element that would otherwise add a buddy; the empty
        // buddy list proves the whole subtree is skipped, while the s element still sets mode 3
        // (MODE_BUSY) and "meeting".
        String body = "<body><zz i=\"1\"><c u=\"x\">deep<p n=\"q\">v</p></c>text</zz>\n<to/>"
                + "<s a=\"aim:alice\" m=\"3\">meeting</s></body>";
        EventProcessor.runEvent(new EventProcessor.CallbackResult(
                new Packet(200, body.getBytes(StandardCharsets.UTF_8)), () -> parsed[0] = true));

        // The callback has already run when runEvent returns, while the status change itself is
        // awaited.
        assertTrue(parsed[0]);
        await("status applied", () -> alice.getMode() == Mode.MODE_BUSY);
        assertEquals("meeting", alice.getStatusMessage());
        assertTrue(alice.getBuddies().isEmpty());
    }

    @Test
    public void malformedBodyOrBadCodeStopsWithTheErrorAndTheEndTokenSignsAllOut() throws Exception {
        UserAccount alice = User.getInstance().getOrCreateUserIMAccountFromService("aim", "alice");
        // A body cut off mid-element and an HTTP 500 with no body; each must sign alice out with
        // an error notice and never run the callback.
        for (Packet bad : new Packet[] {
                new Packet(200, "<body><s a=\"aim:alice\" m=\"2\">".getBytes(StandardCharsets.UTF_8)),
                new Packet(500, null) }) {
            // Mode and notices are reset on each pass, so the second packet is judged on its own
            // effect.
            alice.setMode(Mode.MODE_AVAILABLE);
            accountNotices.clear();
            final boolean[] parsed = {false};
            EventProcessor.runEvent(new EventProcessor.CallbackResult(bad, () -> parsed[0] = true));
            await("offline after " + bad, () -> !alice.isOnline() && !accountNotices.isEmpty());
            assertFalse(parsed[0]);
            assertTrue(accountNotices.get(0) instanceof JTExceptionInfo);
        }

        alice.setMode(Mode.MODE_AVAILABLE);
        // A well-formed body holding only the end token <e/> signs the account out.
        EventProcessor.runEvent(new EventProcessor.CallbackResult(
                new Packet(200, "<body><e/></body>".getBytes(StandardCharsets.UTF_8)), () -> { }));
        await("signed out by the end token", () -> !alice.isOnline());
    }

    @Test
    public void aForgottenSessionIsReplacedAndTheAccountsSignInAgain() throws Exception {
        UserAccount alice = signIn("aim", "alice")[0];
        // Port 0 lets a free port be chosen, which getPort then reports.
        GatewayServer restarted = GatewayServer.start(0);
        try {
            System.setProperty("pelroria.gateway", "http://127.0.0.1:" + restarted.getPort() + "/");
            // The next poll reaches a gateway that does not know the session (410).
            bob().await("u=\"alice\" m=\"1\"");
            assertTrue(alice.isOnline());
        } finally {
            // In finally, so the client is stopped and the second gateway shut down even when the
            // wait fails.
            Server.getInstance().stopServer(null);
            restarted.stop();
        }
    }

    @Test
    public void aRequestMeetingAForgottenSessionSignsTheAccountsInAgainFirst() throws Exception {
        UserAccount alice = signIn("aim", "alice")[0];
        Chat chat = User.getInstance().chatFromBuddyAccount(alice.getOrCreateBuddy("bob"), true);
        GatewayServer restarted = GatewayServer.start(0);
        try {
            System.setProperty("pelroria.gateway", "http://127.0.0.1:" + restarted.getPort() + "/");
            Peer bob = bob();
            // The message, before the next poll, meets the gateway that does not know the session (410).
            chat.generateMessage("still there?");
            // bob receiving alice's message proves the send first signed the accounts in again at
            // the new gateway.
            bob.await("f=\"alice\"");
        } finally {
            Server.getInstance().stopServer(null);
            restarted.stop();
        }
    }

    @Test
    public void anUnreachableGatewayLeavesTheAccountsOfflineWithTheError() throws Exception {
        UserAccount alice = signIn("aim", "alice")[0];
        accountNotices.clear();
        // Stopping the gateway that signIn used makes the next poll fail, and the last notice is
        // expected to carry the error.
        gateway.stop();
        await("alice offline", () -> !alice.isOnline() && !accountNotices.isEmpty());
        assertTrue(accountNotices.get(accountNotices.size() - 1) instanceof JTExceptionInfo);

        // Signing in again while it is gone fails the same way.
        accountNotices.clear();
        // Signing in again while the gateway is down fails as well, with an error notice and the
        // account still offline.
        Server.getInstance().login(alice);
        await("sign-in error", () -> !accountNotices.isEmpty());
        assertTrue(accountNotices.get(0) instanceof JTExceptionInfo);
        assertFalse(alice.isOnline());
    }
}
