package com.pelroria.im.network.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.Callback;
import com.pelroria.im.network.HttpConnection;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.storage.MessageDataSource;

import gateway.GatewayServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway client (Server, EventProcessor, the listener) against the gateway replacement. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    /** A second session speaking the wire protocol directly: the buddy's side. */
    static class Peer {
        final String base;
        final String sid;
        final StringBuilder seen = new StringBuilder();

        Peer(GatewayServer gw) throws Exception {
            base = "http://127.0.0.1:" + gw.getPort() + "/";
            sid = attr(call("session", "device", "Desk"), "s");
        }

        String call(String method, String... kv) throws Exception {
            Map<String, String> params = new LinkedHashMap<String, String>();
            if (sid != null) {
                params.put("s", sid);
            }
            for (int i = 0; i < kv.length; i += 2) {
                params.put(kv[i], kv[i + 1]);
            }
            Packet p = HttpConnection.call(base + method, params, false, 30000);
            return new String(p.getBody(), StandardCharsets.UTF_8);
        }

        void signIn(String service, String user) throws Exception {
            call("login", "account", service + ":" + user, "service", service, "user", user, "password", "pw",
                    "mode", "2", "msg", "at my desk");
        }

        /** Polls until the events seen contain fragment. */
        void await(String fragment) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (!seen.toString().contains(fragment)) {
                if (System.currentTimeMillis() > end) {
                    fail("peer never saw " + fragment + " in " + seen);
                }
                seen.append(call("poll", "w", "1"));
            }
        }
    }

    static String attr(String xml, String name) {
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GatewayServer gateway;
    private final List<Object> accountNotices = new ArrayList<Object>();
    private final Notifiable observer = n -> accountNotices.add(n.getData());

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field f = User.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // The gateway turns ads on, and AdUtils then fetches its fixed addresses: a proxy on this
        // machine that refuses every connection takes them.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("gateway.timeout", "9");
        gateway = GatewayServer.start(0);
        point(gateway);
        NotificationCenter.sharedCenter().registerNotification(Notifiable.Type.ACCOUNTS_DATA_CHANGED, null, observer);
    }

    @After
    public void tearDown() {
        NotificationCenter.sharedCenter().unregisterNotification(Notifiable.Type.ACCOUNTS_DATA_CHANGED, null, observer);
        Server.getInstance().stopServer(null);
        gateway.stop();
        System.clearProperty("pelroria.gateway");
        System.clearProperty("gateway.timeout");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void point(GatewayServer gw) {
        System.setProperty("pelroria.gateway", "http://127.0.0.1:" + gw.getPort() + "/");
    }

    private UserAccount signIn(String service, String user) throws Exception {
        final UserAccount acct = User.getInstance().getOrCreateUserIMAccountFromService(service, user);
        acct.setPassword("secret");
        Server.getInstance().loginAccounts(Arrays.asList(acct), Mode.MODE_AVAILABLE, "hello all");
        await(user + " online", acct::isOnline);
        return acct;
    }

    @Test
    public void signInGoesOnlineWithItsBuddies() throws Exception {
        Peer bob = new Peer(gateway);
        bob.signIn("aim", "bob");
        UserAccount alice = signIn("aim", "alice");

        await("bob in alice's roster", () -> alice.getBuddy("bob") != null && alice.getBuddy("bob").isOnline());
        BuddyAccount buddy = alice.getBuddy("bob");
        assertEquals(Mode.MODE_AWAY, buddy.getMode());
        assertEquals("at my desk", buddy.getStatusMessage());
        assertTrue(Server.getInstance().isLoggedIn());
        assertTrue(Server.getInstance().isConnected());
        assertTrue(accountNotices.contains(alice));
        // The buddy's session learns that alice came online, with her status message.
        bob.await("u=\"alice\" m=\"1\">hello all</c>");
    }

    @Test
    public void messageReachesTheBuddysSessionAndItsReplyIsStored() throws Exception {
        Peer bob = new Peer(gateway);
        bob.signIn("aim", "bob");
        UserAccount alice = signIn("aim", "alice");
        await("bob in roster", () -> alice.getBuddy("bob") != null);
        Chat chat = User.getInstance().chatFromBuddyAccount(alice.getBuddy("bob"), true);

        assertTrue(chat.generateMessage("hi & <bye>"));
        bob.await("f=\"alice\"");
        assertTrue(bob.seen.toString().contains("hi &amp; &lt;bye&gt;</m>"));
        InstantMessage sent = chat.getMessages().get(0);
        await("sent state", () -> sent.getOutgoingMessageState() == InstantMessage.OutgoingMessageState.OutgoingMessageStateSent);

        bob.call("message", "account", "aim:bob", "to", "alice", "text", "hi alice");
        await("reply in chat", () -> chat.getMessages().size() == 2);
        List<InstantMessage> stored = MessageDataSource.loadMessages(chat);
        assertEquals(2, stored.size());
        assertEquals("hi alice", stored.get(1).getText());
        assertFalse(stored.get(1).isOutgoing());
        assertEquals(InstantMessage.OutgoingMessageState.OutgoingMessageStateSent, stored.get(0).getOutgoingMessageState());
    }

    @Test
    public void messageToAnOfflineBuddyFails() throws Exception {
        UserAccount alice = signIn("aim", "alice");
        Chat chat = User.getInstance().chatFromBuddyAccount(alice.getOrCreateBuddy("nobody"), true);
        chat.generateMessage("anyone?");
        InstantMessage msg = chat.getMessages().get(0);
        await("failed state", () -> msg.getOutgoingMessageState() == InstantMessage.OutgoingMessageState.OutgoingMessageStateSendFailed);
    }

    @Test
    public void statusChangeReachesTheBuddy() throws Exception {
        Peer bob = new Peer(gateway);
        bob.signIn("aim", "bob");
        UserAccount alice = signIn("aim", "alice");

        Server.getInstance().setStatusForAccounts(Arrays.asList(alice), Mode.MODE_AWAY, "lunch");
        bob.await("u=\"alice\" m=\"2\">lunch</c>");
        await("own status", () -> alice.getMode() == Mode.MODE_AWAY && "lunch".equals(alice.getStatusMessage()));
    }

    @Test
    public void signingOutOneAccountThenAllLeavesThemOffline() throws Exception {
        Peer bob = new Peer(gateway);
        bob.signIn("aim", "bob");
        UserAccount alice = signIn("aim", "alice");
        UserAccount carol = signIn("jabber", "carol@example.org");

        Server.getInstance().logout(alice);
        await("alice offline", () -> !alice.isOnline());
        assertTrue(carol.isOnline());
        bob.await("u=\"alice\" m=\"0\"></c>");

        Server.getInstance().logout(null);
        await("carol offline", () -> !carol.isOnline());
        await("session ended", () -> !Server.getInstance().isConnected());
        assertFalse(Server.getInstance().isLoggedIn());
    }

    @Test
    public void unexpectedTagsAreSkippedAndTheBodyStillApplies() throws Exception {
        UserAccount alice = User.getInstance().getOrCreateUserIMAccountFromService("aim", "alice");
        alice.setMode(Mode.MODE_AVAILABLE);
        final boolean[] parsed = {false};
        String body = "<body><zz i=\"1\"><c u=\"x\">deep<p n=\"q\">v</p></c>text</zz>\n<to/>"
                + "<s a=\"aim:alice\" m=\"3\">meeting</s></body>";
        EventProcessor.runEvent(new EventProcessor.CallbackResult(
                new Packet(200, body.getBytes(StandardCharsets.UTF_8)), () -> parsed[0] = true));

        assertTrue(parsed[0]);
        await("status applied", () -> alice.getMode() == Mode.MODE_BUSY);
        assertEquals("meeting", alice.getStatusMessage());
        assertTrue(alice.getBuddies().isEmpty());
    }

    @Test
    public void malformedBodyOrBadCodeStopsWithTheErrorAndTheEndTokenSignsAllOut() throws Exception {
        UserAccount alice = User.getInstance().getOrCreateUserIMAccountFromService("aim", "alice");
        for (Packet bad : new Packet[] {
                new Packet(200, "<body><s a=\"aim:alice\" m=\"2\">".getBytes(StandardCharsets.UTF_8)),
                new Packet(500, null) }) {
            alice.setMode(Mode.MODE_AVAILABLE);
            accountNotices.clear();
            final boolean[] parsed = {false};
            EventProcessor.runEvent(new EventProcessor.CallbackResult(bad, () -> parsed[0] = true));
            await("offline after " + bad, () -> !alice.isOnline() && !accountNotices.isEmpty());
            assertFalse(parsed[0]);
            assertTrue(accountNotices.get(0) instanceof JTExceptionInfo);
        }

        alice.setMode(Mode.MODE_AVAILABLE);
        EventProcessor.runEvent(new EventProcessor.CallbackResult(
                new Packet(200, "<body><e/></body>".getBytes(StandardCharsets.UTF_8)), () -> { }));
        await("signed out by the end token", () -> !alice.isOnline());
    }

    @Test
    public void aForgottenSessionIsReplacedAndTheAccountsSignInAgain() throws Exception {
        UserAccount alice = signIn("aim", "alice");
        GatewayServer restarted = GatewayServer.start(0);
        try {
            point(restarted);
            // The next poll reaches a gateway that does not know the session (410).
            Peer bob = new Peer(restarted);
            bob.signIn("aim", "bob");
            bob.await("u=\"alice\" m=\"1\"");
            assertTrue(alice.isOnline());
        } finally {
            Server.getInstance().stopServer(null);
            restarted.stop();
        }
    }

    @Test
    public void anUnreachableGatewayLeavesTheAccountsOfflineWithTheError() throws Exception {
        UserAccount alice = signIn("aim", "alice");
        accountNotices.clear();
        gateway.stop();
        await("alice offline", () -> !alice.isOnline() && !accountNotices.isEmpty());
        assertTrue(accountNotices.get(accountNotices.size() - 1) instanceof JTExceptionInfo);

        // Signing in again while it is gone fails the same way.
        accountNotices.clear();
        Server.getInstance().login(alice);
        await("sign-in error", () -> !accountNotices.isEmpty());
        assertTrue(accountNotices.get(0) instanceof JTExceptionInfo);
        assertFalse(alice.isOnline());
    }

    @Test
    public void licenceKeyRequestsAndRegistrationsAreRefused() throws Exception {
        final List<String> errors = new ArrayList<String>();
        Callback.OnResponse onResponse = new LicenseResponseHandler("get") {
            public void call(JTExceptionInfo e) {
                errors.add(e.getErrorMessage());
            }
        };
        Server.getInstance().requestClientKey(new InvocationBasedPacketHandler(onResponse, "licenseResponse"), false);
        Server.getInstance().register("", new InvocationBasedPacketHandler(onResponse, "licenseResponse"), false);
        Server.getInstance().register("abcd-1234", new InvocationBasedPacketHandler(onResponse, "licenseResponse"), true);
        await("three refusals", () -> errors.size() == 3);
        assertEquals(Arrays.asList("No licence key can be issued", "Please enter a licence key",
                "This licence key is not valid"), errors);
    }
}
