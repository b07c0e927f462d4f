/*
 * Robolectric tests that drive the account form through its views. Each test launches
 * AccountActivity with an intent naming a service, an account key or neither. It types into rows
 * of the main and secondary tables by index, presses save, and then checks the accounts User
 * holds, the next screen started, or what a second Peer session receives. The helpers at the end
 * find inputs by row position, so reordering the form's rows changes the index arguments
 * throughout.
 */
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelroria.im.controller.AccountActivity;
import com.pelroria.im.controller.AccountListActivity;
import com.pelroria.im.controller.GatewayScreenTest;
import com.pelroria.im.controller.ServiceSelectionActivity;
import com.pelroria.im.controller.SetStatusActivity;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.preference.AccountPreference;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.view.ContainerTableView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding and editing accounts (AccountActivity and its starters) against the gateway replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends GatewayScreenTest {

	@Test
	public void formRefusesBadNamesWithTheirMessages() {
		// Each refused save shows a dialog and leaves the form open. The checks run in this order:
		// an empty name, then "bob", which is not an email address, for "msn", then a non-numeric
		// name for "icq".
		AccountActivity msn = form("msn");
		save(msn);
		assertEquals(ResourceUtils.getUserNameLabel("msn") + " is required", dialogMessage());
		name(msn).setText("bob");
		save(msn);
		assertEquals("Please enter a valid email address", dialogMessage());
		assertFalse(msn.isFinishing());
		AccountActivity icq = form("icq");
		name(icq).setText("12ab");
		save(icq);
		assertEquals("Please enter a valid ICQ number", dialogMessage());
		// None of the refused saves stored an account.
		assertTrue(User.getInstance().getAllUserAccountsAsList().isEmpty());
	}

	@Test
	public void newAccountsAreAddedAndMoveOnToTheStatusScreen() {
		// Jabber through the service selection, with its connection fields.
		AccountActivity jabber = start(new Intent());
		// Starting with no extras opens the service chooser first. Its result intent is fed back
		// into the form, which then shows the secondary table of connection fields.
		Intent selection = started(ServiceSelectionActivity.class);
		ServiceSelectionActivity chooser = launch(ServiceSelectionActivity.class, new Intent());
		chooser.serviceSelected("jabber");
		shadowOf(jabber).receiveResult(selection, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		ContainerTableView extra = jabber.findViewById(R.id.secondaryTable);
		// Rows 1 to 3 of the secondary table end up as priority, host and port, as the assertions
		// on ann show. Position 1 of the row-4 spinner turns on legacy SSL.
		input(extra, 1).setText("5");
		input(extra, 2).setText("talk.example.org");
		input(extra, 3).setText("5223");
		assertEquals(InputType.TYPE_CLASS_NUMBER, input(extra, 3).getInputType());
		spinner(extra, 4).setSelection(1);
		UserAccount ann = add(jabber, "ann@example.org", "jabber:ann@example.org");
		assertEquals(5, ann.getPriority());
		assertEquals("talk.example.org", ann.getHost());
		assertEquals(5223, ann.getPort());
		assertTrue(ann.isLegacySSL());

		// The other services start straight from a SERVICE_NAME intent. The key is the service, a
		// colon and the name, and for "gtalk" the typed "carl" is stored with "@gmail.com" added.
		add(form("msn"), "bob@hotmail.com", "msn:bob@hotmail.com");
		add(form("icq"), "123456", "icq:123456");
		add(form("gtalk"), "carl", "gtalk:carl@gmail.com");
		// One account per add: the jabber account plus the three above.
		assertEquals(4, User.getInstance().getAllUserAccountsAsList().size());
	}

	@Test
	public void existingAccountIsEditedAndRenamed() {
		// The stored key keeps the space, "aim:john doe". After saving, only "aim:johndoe" exists,
		// so the save stores the name without the space under a new key.
		UserAccount old = User.getInstance().getOrCreateUserIMAccountFromService("aim", "john doe");
		old.setPassword("pw");
		AccountActivity a = start(new Intent().putExtra("ACCOUNT_KEY", old.getKey()));
		ContainerTableView main = a.findViewById(R.id.mainTable);
		// Rows 1 and 2 of the main table are the password and the nickname here, as the checks on
		// renamed show.
		input(main, 1).setText("secret");
		input(main, 2).setText("Work");
		save(a);
		// Unlike an add, an edit finishes without starting the status screen.
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(User.getInstance().getUserAccountFromKey("aim:john doe"));
		UserAccount renamed = User.getInstance().getUserAccountFromKey("aim:johndoe");
		assertEquals("Work", renamed.getNickname());
		assertEquals("secret", renamed.getPassword());
	}

	@Test
	public void onlinePropertiesReachTheGatewayAndComeBack() throws Exception {
		// signIn returns the signed-in accounts; only the first is used.
		UserAccount amy = signIn("aim", "amy")[0];
		AccountActivity a = start(new Intent().putExtra("ACCOUNT_KEY", amy.getKey()));
		ContainerTableView main = a.findViewById(R.id.mainTable);
		// Row 3 sets a per-service property: "property" for aim and "displayName" for msn, as the
		// awaited lines show. Spinner position 2 comes back as privacy value 3.
		input(main, 3).setText("Hello from Amy");
		spinner(main, 4).setSelection(2);
		save(a);
		UserAccount bob = signIn("msn", "bob@hotmail.com")[0];
		AccountActivity b = start(new Intent().putExtra("ACCOUNT_KEY", bob.getKey()));
		input((ContainerTableView) b.findViewById(R.id.mainTable), 3).setText("Bobby");
		save(b);
		// A second session signing in the same accounts gets the stored properties back.
		Peer s = new Peer("Laptop").login("aim", "amy", "pw", 1, "");
		// The awaited strings are the property lines this new session should receive for each
		// account it logs in, so the second login is what brings the msn line.
		s.await("<ap a=\"aim:amy\" n=\"property\">Hello from Amy</ap>");
		s.await("<ap a=\"aim:amy\" n=\"privacy\">3</ap>");
		s.login("msn", "bob@hotmail.com", "pw", 1, "");
		s.await("<ap a=\"msn:bob@hotmail.com\" n=\"displayName\">Bobby</ap>");
	}

	@Test
	public void newIconIsSetShownAndCleared() throws Exception {
		UserAccount dan = signIn("jabber", "dan@example.org")[0];
		Peer buddy = new Peer("Desk").login("jabber", "eve@example.org", "pw", 1, "");
		AccountActivity a = start(new Intent().putExtra("ACCOUNT_KEY", dan.getKey()));
		ImageView avatar = a.findViewById(R.id.header_avatarImg);
		// Tapping the avatar opens a list dialog. Item 0 starts a chooser for picking an image,
		// and item 2 clears the icon.
		avatar.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, album.getAction());
		Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The picked image comes back as a 64 by 64 red bitmap in the "data" extra.
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("data", red));
		// The buddy's session should get an icon line whose h attribute is non-empty, which the
		// [^\"]+ pattern requires. After clearing, the same line arrives with h empty.
		buddy.await("<bi a=\"jabber:eve@example.org\" u=\"dan@example.org\" h=\"[^\"]+\">");
		// Lets the main looper apply the new icon before the cache and the view are checked.
		idle();
		Bitmap cached = ExternalImage.getBitmapForCacheKey(dan.getIconCacheKey());
		assertNotNull(cached);
		// The avatar shows the very bitmap held in the cache, not a copy of it.
		assertSame(cached, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
		avatar.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		buddy.await("<bi a=\"jabber:eve@example.org\" u=\"dan@example.org\" h=\"\"");
		// Polled rather than checked once, since the cache is emptied only after the gateway round
		// trip.
		await("icon cleared", () -> ExternalImage.getBitmapForCacheKey(dan.getIconCacheKey()) == null);
		idle();
		// After clearing, the avatar shows a bitmap other than the removed one.
		assertNotSame(cached, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
	}

	@Test
	public void msnLocationsShowAndOneIsSignedOut() throws Exception {
		UserAccount bob = signIn("msn", "bob@hotmail.com")[0];
		Peer laptop = new Peer("Laptop").login("msn", "bob@hotmail.com", "pw", 1, "");
		// Polls until getMSNPoP names the second session's "Laptop".
		await("the other location", () -> bob.getMSNPoP() != null && bob.getMSNPoP().contains("Laptop"));
		AccountActivity a = start(new Intent().putExtra("ACCOUNT_KEY", bob.getKey()));
		ContainerTableView locations = a.findViewById(R.id.secondaryTable);
		// This app's own location gets no row; the other one is listed alone.
		assertEquals(bob.getMSNPoP(), 1, locations.getChildCount());
		TextView row = locations.getChildAt(0).findViewById(R.id.text);
		assertEquals("Laptop", row.getText().toString());
		row.performClick();
		assertEquals("Log out of Laptop?", dialogMessage());
		// Confirming signs the other location out; that session receives a "cn" line with c="0"
		// and the sign-out message.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		laptop.await("<cn a=\"msn:bob@hotmail.com\" c=\"0\" e=\"Signed out from another location\"/>");
		// The new locations come back from the gateway and the screen shows none left.
		await("no location left", () -> "None".equals(((TextView) locations.getChildAt(0).findViewById(R.id.text)).getText().toString()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void accountPreferenceOpensTheAccountListOfItsBuild() {
		// A single-service build for "msn", so the account screens open for that service only.
		CoreTest.setBuild(PelroriaIM.META_SINGLE_SERVICE, "msn");
		UserAccount bob = User.getInstance().getOrCreateUserIMAccountFromService("msn", "bob@hotmail.com");
		// A plain Activity is enough to host the preference.
		Activity settings = launch(Activity.class, new Intent());
		AccountPreference pref = new AccountPreference(settings);
		pref.setKey(Constants.PREF_SS_ADDACCOUNT);
		// Calls the click listener directly rather than through a preference screen.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		Intent list = shadowOf(settings).getNextStartedActivity();
		// The ADD_ACCOUNT extra is what makes the account list open the add form at once.
		assertTrue(list.getBooleanExtra("ADD_ACCOUNT", false));
		AccountListActivity accounts = launch(AccountListActivity.class, list);
		// The add flow opens at once; the WLM build's form is for MSN.
		AccountActivity add = start(shadowOf(accounts).getNextStartedActivity());
		// The first row's first child is the name label, which must be the msn user-name label.
		TableRow first = (TableRow) ((ContainerTableView) add.findViewById(R.id.mainTable)).getChildAt(0);
		assertEquals(ResourceUtils.getUserNameLabel("msn"), ((TextView) first.getChildAt(0)).getText().toString());
		// A pressed or selected row draws the highlight colour, also hardware-accelerated; others the normal one.
		View row = (View) accounts.findViewById(R.id.accountName).getParent();
		// The expected colours are read from the same resources the row's background uses.
		int highlight = row.getResources().getColor(R.color.container_row_pressed);
		assertEquals(highlight, rowColor(row, android.R.attr.state_pressed));
		assertEquals(highlight, rowColor(row, android.R.attr.state_selected));
		assertEquals(row.getResources().getColor(R.color.container_row), rowColor(row, android.R.attr.state_enabled));
		// A listed account opens its edit form.
		row.performClick();
		// The edit form is keyed by the account's key in ACCOUNT_KEY.
		assertEquals(bob.getKey(), shadowOf(accounts).getNextStartedActivity().getStringExtra("ACCOUNT_KEY"));
	}

	// ---- helpers

	/** The colour the row's background draws in this state, after the other states a view adds. */
	private static int rowColor(View row, int state) {
		// Sets the given state together with state_accelerated on the row's own background
		// drawable, draws it into a 100 by 100 bitmap, and returns the centre pixel at (50, 50).
		// This means the state change stays on the row after the call.
		Drawable background = row.getBackground();
		background.setState(new int[] { state, android.R.attr.state_accelerated });
		Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		background.setBounds(0, 0, 100, 100);
		background.draw(new Canvas(drawn));
		return drawn.getPixel(50, 50);
	}

	private static AccountActivity start(Intent i) {
		return launch(AccountActivity.class, i);
	}

	private static AccountActivity form(String service) {
		return start(new Intent().putExtra("SERVICE_NAME", service));
	}

	private static EditText input(ContainerTableView table, int row) {
		// Rows are found by position in the table, then by the input id inside the row.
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
		// Runs the work the save posted, so finishing, dialogs and stored accounts are in place
		// before the assertions.
		idle();
	}

	/** Fills in name and password, saves, and checks the move on to the status screen. */
	private static UserAccount add(AccountActivity a, String typed, String key) {
		// Rows 0 and 1 of the main table are the name and the password.
		name(a).setText(typed);
		input((ContainerTableView) a.findViewById(R.id.mainTable), 1).setText("pw");
		save(a);
		assertTrue(a.isFinishing());
		assertEquals(key, started(SetStatusActivity.class).getStringExtra("ACCOUNT_SELECTED"));
		return User.getInstance().getUserAccountFromKey(key);
	}
}
