/*
 * Covers the first-run path. The launcher's WelcomeActivity shows a service chooser, and choosing
 * a service swaps in AddAccountFragment in R.id.container. Signing in from that form finishes the
 * welcome screen and starts HomeActivity with its buddy list and menu. A Peer session plays the
 * buddy or the already-registered account, speaking to the gateway directly. The helper type()
 * clicks the add button and only idles the looper, so local validation errors can be asserted at
 * once. Refusals from the server need await.
 */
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
import com.pelroria.im.controller.GatewayScreenTest;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.controller.InboxActivity;
import com.pelroria.im.controller.SetStatusActivity;
import com.pelroria.im.controller.WelcomeActivity;
import com.pelroria.im.fragment.AddAccountFragment;
import com.pelroria.im.fragment.ServiceChooserFragment;
import com.pelroria.im.model.User;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The start: welcome screen, adding the first account, the home screen's buddy list. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends GatewayScreenTest {

	@Test
	public void addingAnAccountOpensHomeWithItsBuddies() throws Exception {
		WelcomeActivity welcome = launchWelcome();
		ListView services = services(welcome);
		// Eight services are offered; row 0 displays "AIM" while its item, matched by choose, is
		// the id "aim".
		assertEquals(8, services.getCount());
		assertEquals("AIM", ((TextView) services.getAdapter().getView(0, null, services)).getText().toString());

		AddAccountFragment form = choose(welcome, "aim");
		type(form, "alice", "a");
		await("home", welcome::isFinishing);
		// The home intent names the signed-in account by its key, service and user joined with a
		// colon.
		Intent next = started(HomeActivity.class);
		assertEquals("aim:alice", next.getStringExtra("home_login_acct"));
		assertTrue(User.getInstance().getUserAccountFromKey("aim:alice").isOnline());

		HomeActivity home = launch(HomeActivity.class, next);
		ListView buddies = home.findViewById(R.id.buddy_list);
		assertEquals(0, buddies.getCount());
		// Mode 1 is available with an empty message, so the row shows "Available".
		Peer bob = new Peer("other").login("aim", "bob", "b", 1, "");
		// row returns "" while the list has no children, so the await polls safely until bob's row
		// appears.
		await("bob listed", () -> row(buddies, android.R.id.text1).equals("bob"));
		assertEquals("Available", row(buddies, android.R.id.text2));

		// Mode 2 with message "lunch" is rendered as "Away: lunch".
		bob.status(2, "lunch");
		await("bob away", () -> row(buddies, android.R.id.text2).equals("Away: lunch"));

		buddies.performItemClick(null, 0, 0);
		Intent chat = started(ChatActivity.class);
		// The CHAT_KEY extra resolves to a chat whose peer is bob.
		assertEquals("bob", User.getInstance().chatFromChatKey(chat.getStringExtra("CHAT_KEY"), false).getPeerAccount().getUsername());

		// The menu opens the account, status and join screens; the news feed needs a Facebook account.
		assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.newsFeed).isVisible());
		assertEquals(AccountListActivity.class.getName(), opened(home, R.id.accounts).getComponent().getClassName());
		assertEquals(SetStatusActivity.class.getName(), opened(home, R.id.setStatus).getComponent().getClassName());
		assertEquals("aim:alice", opened(home, R.id.joinGroupChat).getStringExtra("ACCTKEY"));
	}

	/**
	 * Clicks a menu item and takes the intent it started; taking it consumes it, so each call sees
	 * only its own item's intent.
	 */
	private static Intent opened(HomeActivity home, int item) {
		shadowOf(home).clickMenuItem(item);
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void badInputAndRefusedSignInShowTheErrorAndStay() throws Exception {
		WelcomeActivity welcome = launchWelcome();
		AddAccountFragment form = choose(welcome, "msn");
		// A blank " " username gives the required error and "carol" the email-format error, both
		// synchronously after the click.
		type(form, " ", "pw");
		assertError(welcome, "Email is required");
		type(form, "carol", "pw");
		assertError(welcome, "Please enter a valid email address");

		new Peer("other").login("msn", "carol@x.com", "right", 1, "");
		type(form, "carol@x.com", "wrong");
		await("error", () -> welcome.getMessageView().getVisibility() == View.VISIBLE);
		assertError(welcome, "Wrong password");
		// A refused sign-in leaves no account stored under that key.
		assertNull(User.getInstance().getUserAccountFromKey("msn:carol@x.com"));
	}

	@Test
	public void backFromTheFormReturnsToTheChooser() {
		WelcomeActivity welcome = launchWelcome();
		AddAccountFragment form = choose(welcome, "icq");
		type(form, "abc", "pw");
		assertError(welcome, "Please enter a valid ICQ number");
		// Back from the form returns to the chooser and hides the message, without finishing the
		// activity.
		welcome.onBackPressed();
		idle();
		assertTrue(fragment(welcome) instanceof ServiceChooserFragment);
		assertEquals(View.GONE, welcome.getMessageView().getVisibility());
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void aStoredAccountTakesTheLauncherStraightToHome() throws Exception {
		User.getInstance().getOrCreateUserIMAccountFromService("aim", "alice").setPassword("a");
		// Clearing the static instance makes the next getInstance load the stored account, as
		// after a restart.
		ReflectionHelpers.setStaticField(User.class, "instance", null); // a restart reloads it from storage
		WelcomeActivity welcome = launchWelcome();
		assertTrue(welcome.isFinishing());
		// Going straight home from storage sends no "home_login_acct" extra.
		assertNull(started(HomeActivity.class).getStringExtra("home_login_acct"));
	}

	@Test
	public void inboxOpens() {
		assertFalse(launch(InboxActivity.class, new Intent()).isFinishing());
	}

	// ---- helpers

	private static Fragment fragment(WelcomeActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static ListView services(WelcomeActivity a) {
		return (ListView) fragment(a).getView().findViewById(android.R.id.list);
	}

	/**
	 * Clicks every row whose item equals service, then runs one second of looper time so the
	 * fragment swap completes. If nothing matched, the cast throws ClassCastException.
	 */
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
		// getChildAt(0) is the first row laid out, which is the first item while the list is
		// unscrolled.
		return list.getChildCount() == 0 ? "" : ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}
}
