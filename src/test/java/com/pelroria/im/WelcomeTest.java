package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.controller.AccountListActivity;
import com.pelroria.im.controller.ChatActivity;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.controller.InboxActivity;
import com.pelroria.im.controller.SetStatusActivity;
import com.pelroria.im.controller.WelcomeActivity;
import com.pelroria.im.fragment.AddAccountFragment;
import com.pelroria.im.fragment.ServiceChooserFragment;
import com.pelroria.im.model.User;
import com.pelroria.im.network.server.Server;

import gateway.GatewayServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: welcome screen, adding the first account, the home screen's buddy list. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	private GatewayServer gateway;
	private String base;

	@Before
	public void setUp() throws Exception {
		gateway = GatewayServer.start(0);
		base = "http://127.0.0.1:" + gateway.getPort() + "/";
		System.setProperty("pelroria.gateway", base);
	}

	@After
	public void tearDown() {
		Server.getInstance().stopServer(null);
		gateway.stop();
	}

	@Test
	public void addingAnAccountOpensHomeWithItsBuddies() throws Exception {
		WelcomeActivity welcome = launch();
		ListView services = services(welcome);
		assertEquals(8, services.getCount());
		assertEquals("AIM", ((TextView) services.getAdapter().getView(0, null, services)).getText().toString());

		AddAccountFragment form = choose(welcome, "aim");
		type(form, "alice", "a");
		waitUntil(welcome::isFinishing);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("aim:alice", next.getStringExtra("home_login_acct"));
		assertTrue(User.getInstance().getUserAccountFromKey("aim:alice").isOnline());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		ListView buddies = home.findViewById(R.id.buddy_list);
		assertEquals(0, buddies.getCount());
		String other = session("other");
		post("login", "s", other, "account", "x", "service", "aim", "user", "bob", "password", "b", "mode", "1", "msg", "");
		waitUntil(() -> row(buddies, android.R.id.text1).equals("bob"));
		assertEquals("Available", row(buddies, android.R.id.text2));

		post("status", "s", other, "account", "x", "mode", "2", "msg", "lunch");
		waitUntil(() -> row(buddies, android.R.id.text2).equals("Away: lunch"));

		buddies.performItemClick(null, 0, 0);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob", User.getInstance().chatFromChatKey(chat.getStringExtra("CHAT_KEY"), false).getPeerAccount().getUsername());

		// The menu opens the account, status and join screens; the news feed needs a Facebook account.
		assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.newsFeed).isVisible());
		assertEquals(AccountListActivity.class.getName(), opened(home, R.id.accounts).getComponent().getClassName());
		assertEquals(SetStatusActivity.class.getName(), opened(home, R.id.setStatus).getComponent().getClassName());
		assertEquals("aim:alice", opened(home, R.id.joinGroupChat).getStringExtra("ACCTKEY"));
	}

	private static Intent opened(HomeActivity home, int item) {
		shadowOf(home).clickMenuItem(item);
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void badInputAndRefusedSignInShowTheErrorAndStay() throws Exception {
		WelcomeActivity welcome = launch();
		AddAccountFragment form = choose(welcome, "msn");
		type(form, " ", "pw");
		assertError(welcome, "Email is required");
		type(form, "carol", "pw");
		assertError(welcome, "Please enter a valid email address");

		String other = session("other");
		post("login", "s", other, "account", "x", "service", "msn", "user", "carol@x.com", "password", "right", "mode", "1", "msg", "");
		type(form, "carol@x.com", "wrong");
		waitUntil(() -> welcome.getMessageView().getVisibility() == View.VISIBLE);
		assertError(welcome, "Wrong password");
		assertNull(User.getInstance().getUserAccountFromKey("msn:carol@x.com"));
	}

	@Test
	public void backFromTheFormReturnsToTheChooser() {
		WelcomeActivity welcome = launch();
		AddAccountFragment form = choose(welcome, "icq");
		type(form, "abc", "pw");
		assertError(welcome, "Please enter a valid ICQ number");
		welcome.onBackPressed();
		idle();
		assertTrue(fragment(welcome) instanceof ServiceChooserFragment);
		assertEquals(View.GONE, welcome.getMessageView().getVisibility());
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void inboxOpens() {
		assertFalse(Robolectric.buildActivity(InboxActivity.class).setup().get().isFinishing());
	}

	// ---- helpers

	/** Starts the manifest's launcher activity as Android does, and lets its fade-ins run. */
	private static WelcomeActivity launch() {
		Intent i = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(WelcomeActivity.class.getName(), i.getComponent().getClassName());
		WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return a;
	}

	private static Fragment fragment(WelcomeActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static ListView services(WelcomeActivity a) {
		return (ListView) fragment(a).getView().findViewById(android.R.id.list);
	}

	private static AddAccountFragment choose(WelcomeActivity a, String service) {
		ListView services = services(a);
		for (int i = 0; i < services.getCount(); i++) {
			if (service.equals(services.getItemAtPosition(i))) services.performItemClick(null, i, i);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return (AddAccountFragment) fragment(a);
	}

	private static void type(AddAccountFragment form, String user, String password) {
		((TextView) form.getView().findViewById(R.id.username)).setText(user);
		((TextView) form.getView().findViewById(R.id.password)).setText(password);
		form.getView().findViewById(R.id.btnAddAccount).performClick();
		idle();
	}

	private static void assertError(WelcomeActivity a, String message) {
		assertEquals(View.VISIBLE, a.getMessageView().getVisibility());
		assertEquals(message, a.getMessageView().getText().toString());
		assertFalse(a.isFinishing());
		assertTrue(fragment(a) instanceof AddAccountFragment);
	}

	/** The first row as the list shows it. */
	private static String row(ListView list, int id) {
		return list.getChildCount() == 0 ? "" : ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// ---- another client's session, straight over the wire

	private String post(String method, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base + method).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(b.toString().getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	private String session(String device) throws Exception {
		Matcher m = Pattern.compile(" s=\"([^\"]+)\"").matcher(post("session", "paid", "0", "clientkey", "", "device", device));
		assertTrue(m.find());
		return m.group(1);
	}
}
