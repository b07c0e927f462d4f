/*
 * Checks Facebook sign-in from the welcome and account screens, the Facebook account screen and
 * the news feed, against a gateway whose base URL comes from the pelroria.gateway system property.
 * Each test launches screens, answers the sign-in dialog through logIn or its Cancel button, then
 * polls with waitUntil, which advances the main looper's clock between checks. otherClient gets an
 * access token from the gateway's graph endpoint and signs in a second client, so a test can make
 * changes from outside the app and check what arrives. Helpers inherited from GatewayScreenTest,
 * such as launch, idle and await, do the launching and waiting.
 */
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
import com.pelroria.im.controller.GatewayScreenTest;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.controller.ServiceSelectionActivity;
import com.pelroria.im.controller.SetStatusActivity;
import com.pelroria.im.controller.WelcomeActivity;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;
import com.facebook.android.SessionEvents;

import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Facebook: sign-in from the welcome and account screens, the Facebook account screen, the news feed. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends GatewayScreenTest {

	@Test
	public void welcomeFacebookChoiceSignsInOnceAfterACancelAndOpensHomeWithTheFbimAccount() throws Exception {
		// Alice has a picture at Facebook, set from another client
		String picture = Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 });
		// The second client sets the picture first, so it should reach the app's account after
		// sign-in.
		otherClient("Alice Smith", "100001", "").call("icon", "data", picture);
		WelcomeActivity welcome = launchWelcome();
		welcome.serviceSelected("fbim");
		idle();
		// Cancelling the first attempt must leave the welcome screen open for a second try.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(welcome.isFinishing());
		welcome.serviceSelected("fbim");
		logIn("Alice Smith");
		waitUntil("welcome closed", welcome::isFinishing);
		Intent next = started(HomeActivity.class);
		assertEquals("fbim:100001", next.getStringExtra("home_login_acct"));
		// Two simulated seconds pass, then no second activity start may appear, so the cancelled
		// attempt never starts one of its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(welcome).getNextStartedActivity());
		// the cancelled attempt's listeners are gone too: a later sign-in's result reaches none here
		SessionEvents.onLoginError("later");
		// The late error reaches no listener, so the message view stays hidden.
		assertEquals(View.GONE, welcome.getMessageView().getVisibility());
		UserAccount alice = User.getInstance().getUserAccountFromKey("fbim:100001");
		assertEquals("Alice Smith", alice.getDisplay());
		assertNotNull(alice.getExtendedProperty("fbaccessToken"));
		// The picture arrives asynchronously, as the account's buddy icon data property, the same
		// Base64 text the second client sent.
		waitUntil("picture", () -> picture.equals(alice.getExtendedProperty(Constants.PROPERTY_BUDDY_ICON_DATA)));

		launch(HomeActivity.class, next);
		// Launching home with the intent from the welcome screen brings the signed-in account
		// online.
		waitUntil("alice online", alice::isOnline);
	}

	@Test
	public void accountScreenFacebookChoiceGoesThroughFBConnectToTheStatusScreen_cancelCloses() throws Exception {
		AccountActivity add = chooseFacebook();
		logIn("Bob");
		// From the account screen, a completed sign-in closes it and opens the status screen with
		// the account key as ACCOUNT_SELECTED.
		waitUntil("add closed", add::isFinishing);
		assertEquals("fbim:100001", started(SetStatusActivity.class).getStringExtra("ACCOUNT_SELECTED"));

		AccountActivity again = chooseFacebook();
		// Cancelling here, unlike on the welcome screen, shows a toast and closes the screen.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Facebook sign-in cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());
	}

	@Test
	public void offlineNetworkShowsItsMessage() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);

		WelcomeActivity welcome = launchWelcome();
		welcome.serviceSelected("fbim");
		idle();
		assertEquals("Could not authorize with Facebook: No network connection", welcome.getMessageView().getText().toString());
		// On the welcome screen the error is shown inline and no sign-in dialog opens.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AccountFBActivity screen = start(AccountFBActivity.class);
		idle();
		assertEquals("Could not authorize with Facebook: No network connection", ShadowToast.getTextOfLatestToast());
		// The Facebook account screen shows the same error as a toast and falls back to its
		// no-account panel.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.noAccount).getVisibility());
	}

	@Test
	public void accountScreenConnectsGoesOfflineAndOnlineOpensItsLinksAndRemovesTheAccount() throws Exception {
		connect("Carol");
		UserAccount carol = User.getInstance().getUserAccountFromKey("fbim:100001");
		assertTrue(carol.isOnline());
		// A sign-in from this screen also sets the flag that makes home open on the buddy list
		// tab.
		assertTrue(HomeActivity.justLoggedInShowBuddyListTab);

		AccountFBActivity screen = start(AccountFBActivity.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.hasAccount).getVisibility());
		assertEquals("Carol", text(screen, R.id.header_accountName));
		assertEquals("Online", text(screen, R.id.header_statusMessage));
		assertEquals("Logout & Shutdown", text(screen, R.id.shutdown_button));
		click(screen, R.id.tglLoginLogoff);
		waitUntil("offline", () -> text(screen, R.id.header_statusMessage).equals("Offline"));
		assertEquals("Go Online", text(screen, R.id.tglLoginLogoff));
		// Going offline keeps the screen open and relabels the toggle "Go Online".
		assertFalse(screen.isFinishing());
		click(screen, R.id.tglLoginLogoff);
		// Going online again closes the screen, and the account ends up online.
		waitUntil("screen closed", screen::isFinishing);
		assertTrue(carol.isOnline());

		AccountFBActivity links = start(AccountFBActivity.class);
		assertEquals("https://m.facebook.com/profile.php?id=100001", opened(links, R.id.btnFacebookProfile).getDataString());
		assertEquals("https://m.facebook.com/", opened(links, R.id.btnFacebookApp).getDataString());
		assertEquals(Intent.ACTION_VIEW, opened(links, R.id.review).getAction());
		assertEquals(Intent.ACTION_VIEW, opened(links, R.id.support).getAction());
		assertEquals(Intent.ACTION_SENDTO, opened(links, R.id.email).getAction());

		// the sign-out's answer waits, as it may: the screen stays, on its empty panel
		CompletableFuture<Void> signOutHeld = new CompletableFuture<Void>();
		// Tasks on the background worker run one at a time, so this blocking task holds back
		// whatever the remove queues there until complete is called.
		PelroriaIM.getInstance().runOnBackgroundThread(signOutHeld::join);
		shadowOf(links).clickMenuItem(R.id.removeAccount);
		signOutHeld.complete(null);
		// Waits until a second client sees a line about uid 100001, showing that the sign-out
		// reached the gateway.
		otherClient("Erin", "100002", "").await("u=\"100001\" n=\"Carol\" m=\"0\"");
		assertNull(User.getInstance().getFacebookAppUserAccount());
		assertFalse(links.isFinishing());
		assertEquals(View.VISIBLE, links.findViewById(R.id.noAccount).getVisibility());
	}

	@Test
	public void feedListsWhatTheUsersFacebookBuddiesPost() throws Exception {
		UserAccount dave = connect("Dave");
		// The account's own post is set first so the feed can be checked to leave it out: only the
		// other user's two posts are listed.
		Server.getInstance().setStatusForAccounts(Collections.singletonList(dave), dave.getMode(), "my own post");
		waitUntil("own post", () -> "my own post".equals(dave.getStatusMessage()));

		// Erin signs in from another client with a status message, then posts another
		otherClient("Erin", "100002", "Hello").status(1, "At the beach");

		FeedActivity feed = start(FeedActivity.class);
		ListView list = feed.getListView();
		// Two rows, newest first: the later status in row 0 and the sign-in message in row 1.
		waitUntil("two posts", () -> list.getAdapter().getCount() == 2);
		assertEquals("Erin", row(list, 0, android.R.id.text1));
		assertEquals("At the beach", row(list, 0, android.R.id.text2));
		assertEquals("Hello", row(list, 1, android.R.id.text2));
	}

	@Test
	public void feedThatFailsSaysSoInPlaceOfTheLoadingText() throws Exception {
		// no Facebook account, so the Graph refuses the request
		TextView empty = start(FeedActivity.class).findViewById(android.R.id.empty);
		// The error text replaces the loading text in the list's empty view.
		waitUntil("the error", () -> "Could not load News Feed: Invalid OAuth access token".equals(empty.getText().toString()));
	}

	// ---- helpers

	/** Waits with the main looper's clock running, as the sign-in's delayed steps need. */
	private static void waitUntil(String what, BooleanSupplier done) throws Exception {
		// Each poll advances the main looper by 50 ms of simulated time before checking, so
		// delayed steps get to run.
		await(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return done.getAsBoolean();
		});
	}

	private static <T extends Activity> T start(Class<T> type) {
		// Launches the screen with an empty intent.
		return launch(type, new Intent());
	}

	/** Connects from the Facebook account screen, which, signed in, leaves for the buddy list. */
	private static UserAccount connect(String name) throws Exception {
		AccountFBActivity connect = start(AccountFBActivity.class);
		logIn(name);
		waitUntil("connect closed", connect::isFinishing);
		// Returns the account the sign-in created.
		return User.getInstance().getFacebookAppUserAccount();
	}

	private static AccountActivity chooseFacebook() {
		AccountActivity add = start(AccountActivity.class);
		// AccountActivity starts ServiceSelectionActivity for a result first; the answer below
		// stands in for the user picking "fbim".
		Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(ServiceSelectionActivity.class.getName(), chooser.getComponent().getClassName());
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SELECTED_SERVICE", "fbim"));
		// Idling lets the screen act on the result and open the sign-in dialog.
		idle();
		return add;
	}

	private static AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Fails unless the latest dialog is still showing.
		assertTrue(d.isShowing());
		return d;
	}

	/** Types the user name into the stand-in's login dialog and logs in. */
	private static void logIn(String name) {
		// Idling first ensures the dialog is up; its content view is taken to be an EditText.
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
		// Returns null when the click started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	private static String row(ListView list, int position, int id) {
		// Builds the row's view from the adapter with no recycled view, so its text reflects
		// current adapter data.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Another client signs in as a Facebook user with a status message. */
	private static Peer otherClient(String name, String uid, String message) throws Exception {
		// Asks the gateway for an access token under the given name, read from the access_token
		// field of the JSON reply, then signs in a new client on service fbim with the given uid
		// and message.
		String token = new JSONObject(new String(new URL(System.getProperty("pelroria.gateway") + "graph/oauth/access_token?user=" + URLEncoder.encode(name, "UTF-8"))
				.openStream().readAllBytes(), "UTF-8")).getString("access_token");
		return new Peer("other").login("fbim", uid, token, 1, message);
	}
}
