/*
 * Base class for the screen tests. Before each test it starts a GatewayServer on a free port,
 * points "pelroria.gateway" at it and sends plain HTTP through it as a proxy. After each test it
 * tears down the activities started through launch(), stops Server and the gateway, and restores
 * the system properties. It then waits for the app's background thread. Subclasses sign accounts
 * in with signIn, follow screens with launch and started, poll conditions with await and play
 * another client with Peer.
 */
package com.pelroria.im.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.AdUtils;

import gateway.GatewayServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Screens and the gateway client against the gateway replacement, started on a free port; accounts sign in through Server. */
public abstract class GatewayScreenTest {
    /**
     * Static and shared across tests, but emptied after each one; only activities built by
     * launch() are listed.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Snapshot taken when JUnit creates the test instance, once per test method, and put back
     * after the test.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    protected GatewayServer gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = GatewayServer.start(0);
        System.setProperty("pelroria.gateway", "http://127.0.0.1:" + gateway.getPort() + "/");
        // AdUtils' fixed ad addresses, fetched once the gateway turns ads on, reach only this machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // With the gateway's own port as proxy, plain http requests to any host end up at the
        // gateway.
        System.setProperty("http.proxyPort", String.valueOf(gateway.getPort()));
    }

    /** Android pauses and destroys every screen started here once the test is over. */
    @After
    public void stopGateway() {
        for (ActivityController<?> c : screens) {
            // Each screen goes through pause, stop and destroy, in the order it was launched.
            c.pause().stop().destroy();
        }
        screens.clear();
        Server.getInstance().stopServer(null);
        gateway.stop();
        System.setProperties(saved);
        // A static flag, reset here so one test's ads setting cannot carry into the next.
        AdUtils.adsEnabled = false;
        // the sign-outs that stopping queues are handled now, not in the next test's model (same keys)
        CountDownLatch drained = new CountDownLatch(1);
        // The countdown runs when the background thread reaches this task. The wait ends then or
        // after 10 seconds, and a timeout is not reported.
        PelroriaIM.getInstance().runOnBackgroundThread(drained::countDown);
        try {
            drained.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    protected static void idle() {
        // Runs main-looper tasks that are already due, without advancing the simulated clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits in real time up to 15 seconds, idling the main looper every 20 ms. Results posted
        // from background threads get handled in between, and the final idle runs anything posted
        // by the last change.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        idle();
    }

    protected static UserAccount[] signIn(String service, String... users) throws Exception {
        List<UserAccount> accts = new ArrayList<UserAccount>();
        for (String u : users) {
            // Existing accounts are reused; each gets password "pw" before the single login call
            // for all of them.
            accts.add(User.getInstance().getOrCreateUserIMAccountFromService(service, u));
            accts.get(accts.size() - 1).setPassword("pw");
        }
        // All accounts sign in together as available with message "hello all"; then each is
        // awaited in turn. An empty user list yields an empty array.
        Server.getInstance().loginAccounts(accts, Mode.MODE_AVAILABLE, "hello all");
        for (UserAccount a : accts) {
            await(a.getKey() + " online", a::isOnline);
        }
        return accts.toArray(new UserAccount[0]);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setClass overwrites the component of the intent passed in, so an intent taken from
        // started() can be relaunched as is.
        ActivityController<T> c = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        screens.add(c);
        return c.get();
    }

    /** Starts the manifest's launcher activity as Android does, and lets its fade-ins run. */
    protected static WelcomeActivity launchWelcome() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(WelcomeActivity.class.getName(), i.getComponent().getClassName());
        WelcomeActivity a = launch(WelcomeActivity.class, i);
        // Two seconds of simulated time let the welcome screen's fade-ins finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return a;
    }

    /** The next activity the app started, which must be of this type. */
    protected static Intent started(Class<?> type) {
        // The intent is consumed from the application's queue; if nothing was started, i is null
        // and the next line throws.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    protected static String dialogMessage() {
        // Message of the latest alert dialog, which throws if no dialog was shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The texts of the TextViews with this id under view, in order. */
    protected static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<String>();
        // Checked parent first, then children in order; a view with this id that is not a TextView
        // makes the cast throw.
        if (view.getId() == id) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return out;
    }

    /** Another client's session (the buddy's side), speaking the wire protocol straight to the gateway. */
    protected static class Peer {
        /**
         * Read at construction, so a Peer must be created after startGateway has set the property.
         */
        private final String base = System.getProperty("pelroria.gateway");
        private final String sid;
        private String account;
        /** All that this session's polls got so far. */
        public final StringBuilder seen = new StringBuilder();

        public Peer(String device) throws Exception {
            // The constructor's own request sends "s=null", since sid is not assigned yet. The
            // regex keeps the value of the s="..." attribute; if it does not match, the whole
            // response stays as sid.
            sid = post("session", "device", device).replaceAll(".* s=\"([^\"]+)\".*", "$1");
        }

        /**
         * Posts s=sid&key=value... as a form body; values are URL-encoded but keys are not. The
         * response body is read as UTF-8, and an HTTP error status makes getInputStream throw.
         */
        private String post(String method, String... kv) throws Exception {
            StringBuilder b = new StringBuilder("s=" + sid);
            for (int i = 0; i < kv.length; i += 2) {
                b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(base + method).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(b.toString().getBytes("UTF-8"));
            }
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        }

        /** Signs in service:user from this session; the next calls are made for it. Mode 1 is available. */
        public Peer login(String service, String user, String password, int mode, String msg) throws Exception {
            account = service + ":" + user;
            String r = call("login", "service", service, "user", user, "password", password, "mode", "" + mode, "msg", msg);
            // A reply starting with <body r="0" counts as success; otherwise the reply becomes the
            // failure message.
            assertTrue(r, r.startsWith("<body r=\"0\""));
            return this;
        }

        /** A method for the account last signed in. */
        public String call(String method, String... kv) throws Exception {
            // Prepends account=service:user; before login the value sent is "null".
            String[] all = new String[kv.length + 2];
            all[0] = "account";
            all[1] = account;
            System.arraycopy(kv, 0, all, 2, kv.length);
            return post(method, all);
        }

        public void status(int mode, String msg) throws Exception {
            call("status", "mode", "" + mode, "msg", msg);
        }

        public void message(String to, String text) throws Exception {
            call("message", "to", to, "text", text);
        }

        /** Polls until what this session got so far matches regex. */
        public void await(String regex) throws Exception {
            Pattern p = Pattern.compile(regex);
            long end = System.currentTimeMillis() + 15000;
            // seen keeps everything polled so far, so a pattern already matched by an earlier
            // await matches again at once.
            while (!p.matcher(seen).find()) {
                if (System.currentTimeMillis() > end) {
                    fail("the peer never got " + regex + " in " + seen);
                }
                // Each poll's reply is appended; idle lets the app side answer between polls.
                seen.append(post("poll", "w", "1"));
                idle();
            }
        }
    }
}
