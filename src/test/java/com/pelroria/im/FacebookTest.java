package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.controller.AccountActivity;
import com.pelroria.im.controller.AccountFBActivity;
import com.pelroria.im.controller.FeedActivity;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.controller.ServiceSelectionActivity;
import com.pelroria.im.controller.SetStatusActivity;
import com.pelroria.im.controller.WelcomeActivity;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;

import gateway.GatewayServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Facebook: sign-in from the welcome and account screens, the Facebook account screen, the news feed. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	private GatewayServer gateway;
	private String base;

	@Before
	public void setUp() throws Exception {
		gateway = GatewayServer.start(0);
		base = "http://127.0.0.1:" + gateway.getPort() + "/";
		System.setProperty("pelroria.gateway", base);
	}

	/** Android pauses and destroys every screen started here once the test is over. */
	@After
	public void tearDown() {
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
		Server.getInstance().stopServer(null);
		gateway.stop();
	}

	@Test
	public void welcomeFacebookChoiceSignsInOnceAfterACancelAndOpensHomeWithTheFbimAccount() {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		welcome.serviceSelected("fbim");
		idle();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(welcome.isFinishing());
		welcome.serviceSelected("fbim");
		logIn("Alice Smith");
		waitUntil(welcome::isFinishing);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("fbim:100001", next.getStringExtra("home_login_acct"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(welcome).getNextStartedActivity());
		UserAccount alice = User.getInstance().getUserAccountFromKey("fbim:100001");
		assertEquals("Alice Smith", alice.getDisplay());
		assertNotNull(alice.getExtendedProperty("fbaccessToken"));

		start(HomeActivity.class, next);
		waitUntil(alice::isOnline);
	}

	@Test
	public void accountScreenFacebookChoiceGoesThroughFBConnectToTheStatusScreen_cancelCloses() {
		AccountActivity add = chooseFacebook();
		logIn("Bob");
		waitUntil(add::isFinishing);
		Intent status = shadowOf(add).getNextStartedActivity();
		assertEquals(SetStatusActivity.class.getName(), status.getComponent().getClassName());
		assertEquals("fbim:100001", status.getStringExtra("ACCOUNT_SELECTED"));

		AccountActivity again = chooseFacebook();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Facebook sign-in cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());
	}

	@Test
	public void offlineNetworkShowsItsMessage() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		WelcomeActivity welcome = start(WelcomeActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		welcome.serviceSelected("fbim");
		idle();
		assertEquals("Could not authorize with Facebook: No network connection", welcome.getMessageView().getText().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AccountFBActivity screen = start(AccountFBActivity.class);
		idle();
		assertEquals("Could not authorize with Facebook: No network connection", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.noAccount).getVisibility());
	}

	@Test
	public void accountScreenConnectsGoesOfflineAndOnlineOpensItsLinksAndRemovesTheAccount() throws Exception {
		AccountFBActivity connect = start(AccountFBActivity.class);
		logIn("Carol");
		// signed in right after connecting: the screen leaves for the buddy list
		waitUntil(connect::isFinishing);
		UserAccount carol = User.getInstance().getUserAccountFromKey("fbim:100001");
		assertTrue(carol.isOnline());
		assertTrue(HomeActivity.justLoggedInShowBuddyListTab);

		AccountFBActivity screen = start(AccountFBActivity.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.hasAccount).getVisibility());
		assertEquals("Carol", text(screen, R.id.header_accountName));
		assertEquals("Online", text(screen, R.id.header_statusMessage));
		assertEquals("Logout & Shutdown", text(screen, R.id.shutdown_button));
		click(screen, R.id.tglLoginLogoff);
		waitUntil(() -> text(screen, R.id.header_statusMessage).equals("Offline"));
		assertEquals("Go Online", text(screen, R.id.tglLoginLogoff));
		assertFalse(screen.isFinishing());
		click(screen, R.id.tglLoginLogoff);
		waitUntil(screen::isFinishing);
		assertTrue(carol.isOnline());

		AccountFBActivity links = start(AccountFBActivity.class);
		assertEquals("https://m.facebook.com/profile.php?id=100001", opened(links, R.id.btnFacebookProfile).getDataString());
		assertEquals("https://m.facebook.com/", opened(links, R.id.btnFacebookApp).getDataString());
		assertEquals(Intent.ACTION_VIEW, opened(links, R.id.review).getAction());
		assertEquals(Intent.ACTION_VIEW, opened(links, R.id.support).getAction());
		assertEquals(Intent.ACTION_SENDTO, opened(links, R.id.email).getAction());

		shadowOf(links).clickMenuItem(R.id.removeAccount);
		String buddy = otherClient("Erin", "100002", "");
		StringBuilder seen = new StringBuilder();
		waitUntil(() -> seen.append(post("poll", "s", buddy, "w", "0")).indexOf("u=\"100001\" n=\"Carol\" m=\"0\"") >= 0);
		assertNull(User.getInstance().getFacebookAppUserAccount());
		assertEquals(View.VISIBLE, links.findViewById(R.id.noAccount).getVisibility());
	}

	@Test
	public void feedListsWhatTheUsersFacebookBuddiesPost() throws Exception {
		AccountFBActivity connect = start(AccountFBActivity.class);
		logIn("Dave");
		waitUntil(connect::isFinishing);
		UserAccount dave = User.getInstance().getFacebookAppUserAccount();
		Server.getInstance().setStatusForAccounts(Collections.singletonList(dave), dave.getMode(), "my own post");
		waitUntil(() -> "my own post".equals(dave.getStatusMessage()));

		// Erin signs in from another client with a status message, then posts another
		String erin = otherClient("Erin", "100002", "Hello");
		post("status", "s", erin, "account", "x", "mode", "1", "msg", "At the beach");

		FeedActivity feed = start(FeedActivity.class);
		ListView list = feed.getListView();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("Erin", row(list, 0, android.R.id.text1));
		assertEquals("At the beach", row(list, 0, android.R.id.text2));
		assertEquals("Hello", row(list, 1, android.R.id.text2));
	}

	// ---- helpers

	private <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	private AccountActivity chooseFacebook() {
		AccountActivity add = start(AccountActivity.class);
		Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(ServiceSelectionActivity.class.getName(), chooser.getComponent().getClassName());
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SELECTED_SERVICE", "fbim"));
		idle();
		return add;
	}

	private static AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	/** Types the user name into the stand-in's login dialog and logs in. */
	private static void logIn(String name) {
		idle();
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static Intent opened(Activity a, int id) {
		click(a, id);
		return shadowOf(a).getNextStartedActivity();
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Another client signs in as a Facebook user with a status message; gives its session. */
	private String otherClient(String name, String uid, String message) throws Exception {
		String token = new JSONObject(new String(new URL(base + "graph/oauth/access_token?user=" + name).openStream().readAllBytes(), "UTF-8"))
				.getString("access_token");
		Matcher m = Pattern.compile(" s=\"([^\"]+)\"").matcher(post("session", "device", "other"));
		assertTrue(m.find());
		post("login", "s", m.group(1), "account", "x", "service", "fbim", "user", uid, "password", token, "mode", "1", "msg", message);
		return m.group(1);
	}

	private String post(String method, String... kv) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(base + method).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(b.toString().getBytes("UTF-8"));
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
