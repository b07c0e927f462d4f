package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelroria.im.controller.AccountActivity;
import com.pelroria.im.controller.AccountListActivity;
import com.pelroria.im.controller.ServiceSelectionActivity;
import com.pelroria.im.controller.SetStatusActivity;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.preference.AccountPreference;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.view.ContainerTableView;

import gateway.GatewayServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding and editing accounts (AccountActivity and its starters) against the gateway replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private GatewayServer gateway;
	private final Map<String, StringBuilder> polled = new HashMap<>();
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
	public void formRefusesBadNamesWithTheirMessages() {
		AccountActivity msn = form("msn");
		save(msn);
		assertDialog(ResourceUtils.getUserNameLabel("msn") + " is required");
		name(msn).setText("bob");
		save(msn);
		assertDialog("Please enter a valid email address");
		assertFalse(msn.isFinishing());
		AccountActivity icq = form("icq");
		name(icq).setText("12ab");
		save(icq);
		assertDialog("Please enter a valid ICQ number");
		assertTrue(User.getInstance().getAllUserAccountsAsList().isEmpty());
	}

	@Test
	public void newAccountsAreAddedAndMoveOnToTheStatusScreen() {
		// Jabber through the service selection, with its connection fields.
		AccountActivity jabber = start(new Intent());
		Intent selection = shadowOf(jabber).getNextStartedActivity();
		assertEquals(ServiceSelectionActivity.class.getName(), selection.getComponent().getClassName());
		ServiceSelectionActivity chooser = Robolectric.buildActivity(ServiceSelectionActivity.class).setup().get();
		chooser.serviceSelected("jabber");
		shadowOf(jabber).receiveResult(selection, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		ContainerTableView extra = jabber.findViewById(R.id.secondaryTable);
		input(extra, 1).setText("5");
		input(extra, 2).setText("talk.example.org");
		input(extra, 3).setText("5223");
		spinner(extra, 4).setSelection(1);
		UserAccount ann = add(jabber, "ann@example.org", "jabber:ann@example.org");
		assertEquals(5, ann.getPriority());
		assertEquals("talk.example.org", ann.getHost());
		assertEquals(5223, ann.getPort());
		assertTrue(ann.isLegacySSL());

		add(form("msn"), "bob@hotmail.com", "msn:bob@hotmail.com");
		add(form("icq"), "123456", "icq:123456");
		add(form("gtalk"), "carl", "gtalk:carl@gmail.com");
		assertEquals(4, User.getInstance().getAllUserAccountsAsList().size());
	}

	@Test
	public void existingAccountIsEditedAndRenamed() {
		UserAccount old = User.getInstance().getOrCreateUserIMAccountFromService("aim", "john doe");
		old.setPassword("pw");
		AccountActivity a = start(new Intent().putExtra("ACCOUNT_KEY", old.getKey()));
		ContainerTableView main = a.findViewById(R.id.mainTable);
		input(main, 1).setText("secret");
		input(main, 2).setText("Work");
		save(a);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(User.getInstance().getUserAccountFromKey("aim:john doe"));
		UserAccount renamed = User.getInstance().getUserAccountFromKey("aim:johndoe");
		assertEquals("Work", renamed.getNickname());
		assertEquals("secret", renamed.getPassword());
	}

	@Test
	public void onlinePropertiesReachTheGatewayAndComeBack() throws Exception {
		UserAccount amy = online("aim", "amy");
		AccountActivity a = start(new Intent().putExtra("ACCOUNT_KEY", amy.getKey()));
		ContainerTableView main = a.findViewById(R.id.mainTable);
		input(main, 3).setText("Hello from Amy");
		spinner(main, 4).setSelection(2);
		save(a);
		UserAccount bob = online("msn", "bob@hotmail.com");
		AccountActivity b = start(new Intent().putExtra("ACCOUNT_KEY", bob.getKey()));
		input((ContainerTableView) b.findViewById(R.id.mainTable), 3).setText("Bobby");
		save(b);
		// A second session signing in the same accounts gets the stored properties back.
		String s = session("Laptop");
		login(s, amy);
		pollUntil(s, "<ap a=\"aim:amy\" n=\"property\">Hello from Amy</ap>");
		pollUntil(s, "<ap a=\"aim:amy\" n=\"privacy\">3</ap>");
		login(s, bob);
		pollUntil(s, "<ap a=\"msn:bob@hotmail.com\" n=\"displayName\">Bobby</ap>");
	}

	@Test
	public void newIconIsSetShownAndCleared() throws Exception {
		UserAccount dan = online("jabber", "dan@example.org");
		String buddy = session("Desk");
		UserAccount eve = new UserAccount("jabber", "eve@example.org");
		eve.setPassword("pw");
		login(buddy, eve);
		AccountActivity a = start(new Intent().putExtra("ACCOUNT_KEY", dan.getKey()));
		ImageView avatar = a.findViewById(R.id.header_avatarImg);
		avatar.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, album.getAction());
		Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("data", red));
		pollUntil(buddy, "<bi a=\"jabber:eve@example.org\" u=\"dan@example.org\" h=\"[^\"]+\">");
		idle();
		Bitmap cached = ExternalImage.getBitmapForCacheKey(dan.getIconCacheKey());
		assertNotNull(cached);
		assertSame(cached, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
		avatar.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		pollUntil(buddy, "<bi a=\"jabber:eve@example.org\" u=\"dan@example.org\" h=\"\"");
		waitUntil(() -> ExternalImage.getBitmapForCacheKey(dan.getIconCacheKey()) == null);
		idle();
		assertNotSame(cached, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
	}

	@Test
	public void msnLocationsShowAndOneIsSignedOut() throws Exception {
		UserAccount bob = online("msn", "bob@hotmail.com");
		String laptop = session("Laptop");
		login(laptop, bob);
		waitUntil(() -> bob.getMSNPoP() != null && bob.getMSNPoP().contains("Laptop"));
		AccountActivity a = start(new Intent().putExtra("ACCOUNT_KEY", bob.getKey()));
		ContainerTableView locations = a.findViewById(R.id.secondaryTable);
		// This app's own location gets no row; the other one is listed alone.
		assertEquals(bob.getMSNPoP(), 1, locations.getChildCount());
		TextView row = locations.getChildAt(0).findViewById(R.id.text);
		assertEquals("Laptop", row.getText().toString());
		row.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Log out of Laptop?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pollUntil(laptop, "<cn a=\"msn:bob@hotmail.com\" c=\"0\" e=\"Signed out from another location\"/>");
		// The new locations come back from the gateway and the screen shows none left.
		waitUntil(() -> "None".equals(((TextView) locations.getChildAt(0).findViewById(R.id.text)).getText().toString()));
	}

	@Test
	public void accountPreferenceOpensTheAccountListOfItsBuild() {
		Bundle meta = new Bundle();
		meta.putString(PelroriaIM.META_SINGLE_SERVICE, "msn");
		PelroriaIM app = PelroriaIM.getInstance();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		UserAccount bob = User.getInstance().getOrCreateUserIMAccountFromService("msn", "bob@hotmail.com");
		Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
		AccountPreference pref = new AccountPreference(settings);
		pref.setKey(Constants.PREF_SS_ADDACCOUNT);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		Intent list = shadowOf(settings).getNextStartedActivity();
		assertTrue(list.getBooleanExtra("ADD_ACCOUNT", false));
		AccountListActivity accounts = Robolectric.buildActivity(AccountListActivity.class, list).setup().get();
		// The add flow opens at once; the WLM build's form is for MSN.
		AccountActivity add = start(shadowOf(accounts).getNextStartedActivity());
		TableRow first = (TableRow) ((ContainerTableView) add.findViewById(R.id.mainTable)).getChildAt(0);
		assertEquals(ResourceUtils.getUserNameLabel("msn"), ((TextView) first.getChildAt(0)).getText().toString());
		// A listed account opens its edit form.
		((View) accounts.findViewById(R.id.accountName).getParent()).performClick();
		assertEquals(bob.getKey(), shadowOf(accounts).getNextStartedActivity().getStringExtra("ACCOUNT_KEY"));
	}

	// ---- helpers

	private static AccountActivity start(Intent i) {
		return Robolectric.buildActivity(AccountActivity.class, i.setClassName("com.pelroria.im",
				AccountActivity.class.getName())).setup().get();
	}

	private static AccountActivity form(String service) {
		return start(new Intent().putExtra("SERVICE_NAME", service));
	}

	private static EditText input(ContainerTableView table, int row) {
		return table.getChildAt(row).findViewById(R.id.textInput);
	}

	private static Spinner spinner(ContainerTableView table, int row) {
		return table.getChildAt(row).findViewById(R.id.spinnerInput);
	}

	private static EditText name(AccountActivity a) {
		return input((ContainerTableView) a.findViewById(R.id.mainTable), 0);
	}

	private static void save(AccountActivity a) {
		a.findViewById(R.id.btnSave).performClick();
		idle();
	}

	/** Fills in name and password, saves, and checks the move on to the status screen. */
	private static UserAccount add(AccountActivity a, String typed, String key) {
		name(a).setText(typed);
		input((ContainerTableView) a.findViewById(R.id.mainTable), 1).setText("pw");
		save(a);
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SetStatusActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(key, next.getStringExtra("ACCOUNT_SELECTED"));
		return User.getInstance().getUserAccountFromKey(key);
	}

	private static void assertDialog(String message) {
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static UserAccount online(String service, String user) throws Exception {
		UserAccount acct = User.getInstance().getOrCreateUserIMAccountFromService(service, user);
		acct.setPassword("pw");
		Server.getInstance().login(acct);
		waitUntil(acct::isOnline);
		return acct;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	// ---- a second session of the same user, straight over the wire

	private String post(String method, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base + method).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(b.toString().getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	private String session(String device) throws Exception {
		return post("session", "paid", "0", "clientkey", "", "device", device).replaceAll(".* s=\"([^\"]+)\".*", "$1");
	}

	private void login(String s, UserAccount acct) throws Exception {
		String r = post("login", "s", s, "account", acct.getKey(), "service", acct.getService(), "user", acct.getUsername(),
				"password", acct.getPassword(), "mode", "available", "msg", "");
		assertTrue(r, r.startsWith("<body r=\"0\""));
	}

	/** Polls the session until what it got so far matches regex. */
	private void pollUntil(String s, String regex) throws Exception {
		Pattern p = Pattern.compile(regex);
		StringBuilder seen = polled.computeIfAbsent(s, k -> new StringBuilder());
		for (int i = 0; i < 10 && !p.matcher(seen).find(); i++) {
			seen.append(post("poll", "s", s, "w", "1"));
			idle();
		}
		assertTrue(seen.toString(), p.matcher(seen).find());
	}
}
