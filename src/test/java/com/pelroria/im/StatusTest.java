/*
 * Tests SetStatusActivity against the gateway started by GatewayScreenTest. Each test starts with
 * two "aim" accounts that have passwords but are not signed in. A test opens the screen for one
 * account or for all, finds a status row by its StatusRow tag and clicks it. Then it polls until
 * the accounts' online state and the screen's finishing agree. Other tests cover custom away
 * messages added through AddCustomStatusActivity and deleted through the context menu, and the
 * licence dialogs of a paid build.
 */
package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelroria.im.controller.AddCustomStatusActivity;
import com.pelroria.im.controller.GatewayScreenTest;
import com.pelroria.im.controller.SetStatusActivity;
import com.pelroria.im.model.License;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The status screen against the gateway replacement, which grants no licence key. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest extends GatewayScreenTest {

	private UserAccount alice, bob;

	@Before
	public void setUp() {
		alice = account("alice");
		bob = account("bob");
	}

	/**
	 * Returns the existing account for service and user or creates one. The password is set so a
	 * later sign-in has credentials.
	 */
	private static UserAccount account(String user) {
		UserAccount a = User.getInstance().getOrCreateUserIMAccountFromService("aim", user);
		a.setPassword("pw");
		return a;
	}

	/**
	 * Controller of the most recent status screen, kept so the next open can pause and stop it
	 * first.
	 */
	private ActivityController<SetStatusActivity> screen;

	/**
	 * With a null account no "ACCOUNT_SELECTED" extra is sent, and the first test shows the screen
	 * then acts on every account. The previous screen is paused and stopped but not destroyed.
	 */
	private SetStatusActivity open(UserAccount acct) {
		if (screen != null) screen.pause().stop();
		Intent intent = new Intent(PelroriaIM.getInstance(), SetStatusActivity.class);
		if (acct != null) intent.putExtra("ACCOUNT_SELECTED", acct.getKey());
		return (screen = Robolectric.buildActivity(SetStatusActivity.class, intent).setup()).get();
	}

	/**
	 * Returns the first view, parent before children, whose tag is a StatusRow accepted by which,
	 * or null if there is none.
	 */
	private static View row(View v, Predicate<StatusRow> which) {
		if (v.getTag() instanceof StatusRow && which.test((StatusRow) v.getTag())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = row(((ViewGroup) v).getChildAt(i), which);
			if (found != null) return found;
		}
		return null;
	}

	private static View modeRow(Activity a, Mode mode) {
		// Custom rows can share a mode, so they are excluded to hit the built-in row for that
		// mode.
		return row(a.getWindow().getDecorView(), r -> r.getMode() == mode && !r.isCustom());
	}

	private static AlertDialog awaitAlert(String message) throws InterruptedException {
		// A one-element array lets the lambda hand back the dialog it found. String.valueOf turns
		// a null message into "null", which keeps equals from throwing.
		AlertDialog[] shown = new AlertDialog[1];
		await(message, () -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
				&& message.equals(String.valueOf(shadowOf(shown[0]).getMessage())));
		return shown[0];
	}

	@Test
	public void availableSignsAllInAndCloses_offlineSignsOneThenAllOut() throws Exception {
		SetStatusActivity all = open(null);
		modeRow(all, Mode.MODE_AVAILABLE).performClick();
		await("all online, screen closed", () -> alice.isOnline() && bob.isOnline() && all.isFinishing());

		SetStatusActivity one = open(alice);
		modeRow(one, Mode.MODE_OFFLINE).performClick();
		await("alice offline", () -> !alice.isOnline() && one.isFinishing());
		// Bob stays online because the screen opened for alice only changes alice.
		assertTrue(bob.isOnline());

		SetStatusActivity again = open(null);
		modeRow(again, Mode.MODE_OFFLINE).performClick();
		await("all offline", () -> !bob.isOnline() && again.isFinishing());

		// Offline again sends nothing and closes at once, with no wait for a timeout.
		SetStatusActivity still = open(null);
		modeRow(still, Mode.MODE_OFFLINE).performClick();
		// No await here: the screen must already be finishing straight after the click.
		assertTrue(still.isFinishing());
	}

	@Test
	public void customAwayMessageIsAddedSeenByTheBuddyShownAndDeleted() throws Exception {
		signIn("aim", "alice", "bob");

		SetStatusActivity ss = open(alice);
		row(ss.getWindow().getDecorView(), r -> r.isCustomMessagePlaceHolder() && r.getMode() == Mode.MODE_AWAY).performClick();
		// Clicking the away placeholder starts AddCustomStatusActivity for a result, with the away
		// mode's int in the "Mode" extra.
		ShadowActivity.IntentForResult asked = shadowOf(ss).getNextStartedActivityForResult();
		assertEquals(Mode.MODE_AWAY.getMode(), asked.intent.getIntExtra("Mode", -1));
		AddCustomStatusActivity add = Robolectric.buildActivity(AddCustomStatusActivity.class, asked.intent).setup().get();
		((EditText) add.findViewById(R.id.customStatus)).setText("out to lunch");
		add.save(null);
		// The result of the add screen is delivered to the status screen by hand with
		// receiveResult, using the request intent.
		shadowOf(ss).receiveResult(asked.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		await("bob sees alice away", () -> bob.getBuddy("alice") != null && bob.getBuddy("alice").getMode() == Mode.MODE_AWAY
				&& "out to lunch".equals(bob.getBuddy("alice").getStatusMessage()) && ss.isFinishing());

		SetStatusActivity shown = open(alice);
		Predicate<StatusRow> custom = r -> r.isCustom() && "out to lunch".equals(r.getStatusMessage());
		View customRow = row(shown.getWindow().getDecorView(), custom);
		// The checkmark marks the status currently in use, here the new custom message.
		assertEquals(View.VISIBLE, customRow.findViewById(R.id.checkmark).getVisibility());
		ContextMenuBuilder menu = new ContextMenuBuilder(shown);
		// The context menu is built and its delete item invoked directly, instead of through a
		// long-press.
		shown.onCreateContextMenu(menu, customRow, null);
		menu.performIdentifierAction(SetStatusActivity.DELETE_CUSTOM_STATUS, 0);
		assertNull(row(shown.getWindow().getDecorView(), custom));
		// Custom statuses are held per mode int; away's list must be empty after the delete.
		assertTrue(PelroriaIM.getInstance().getCustomStatuses().get(Mode.MODE_AWAY.getMode()).isEmpty());
	}

	@Test
	public void paidBuildWithoutKeyOffersTrialKey_whichIsRefused() throws Exception {
		// a free build opened the session that the paid build (installed over it) resumes
		signIn("aim", "bob");
		// Sets the META_PAID build value to "true" for this test.
		CoreTest.setBuild(PelroriaIM.META_PAID, "true");
		SetStatusActivity ss = open(alice);
		modeRow(ss, Mode.MODE_AVAILABLE).performClick();
		// With no licence stored, choosing Available shows the no-licence dialog. Its positive
		// button asks for a trial key, and the refusal leaves alice offline and the screen open.
		AlertDialog emptyKey = awaitAlert(ss.getString(R.string.alert_dialog_nolicense_msg));
		emptyKey.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitAlert("No licence key can be issued");
		assertTrue(!alice.isOnline() && !ss.isFinishing());
	}

	@Test
	public void keyMismatchWipesKey_registerDialogRefusesTypedAndEmptyKey() throws Exception {
		CoreTest.setBuild(PelroriaIM.META_PAID, "true");
		// A stored licence with key "stale-key" is rejected on sign-in; after the alert is
		// confirmed the stored licence is null.
		PelroriaIM.getInstance().getPolicy().setLicense(new License("stale-key", "full", 0));
		SetStatusActivity ss = open(alice);
		modeRow(ss, Mode.MODE_AVAILABLE).performClick();
		awaitAlert("This licence key is not valid").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(PelroriaIM.getInstance().getPolicy().getLicense());

		AlertDialog register = awaitAlert(ss.getString(R.string.alert_dialog_nolicense_msg));
		// Confirming the register dialog with nothing typed gives the empty-licence warning
		// instead of a request.
		register.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitAlert(ss.getString(R.string.alert_dialog_empty_license_warn));

		// The same dialog is shown again and a padded key is typed; it is refused too, and no
		// licence is stored.
		register.show();
		((EditText) shadowOf(register).getView()).setText(" Typed-Key-123 ");
		register.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitAlert("This licence key is not valid");
		assertNull(PelroriaIM.getInstance().getPolicy().getLicense());
	}
}
