package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelroria.im.controller.AddCustomStatusActivity;
import com.pelroria.im.controller.SetStatusActivity;
import com.pelroria.im.model.License;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;

import gateway.GatewayServer;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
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
public class StatusTest {

	private GatewayServer gateway;
	private UserAccount alice, bob;
	private final java.util.Properties saved = (java.util.Properties) System.getProperties().clone();

	@Before
	public void setUp() throws Exception {
		gateway = GatewayServer.start(0);
		System.setProperty("pelroria.gateway", "http://127.0.0.1:" + gateway.getPort() + "/");
		// AdUtils' fixed ad addresses, fetched once the gateway turns ads on, reach only this machine.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.getPort()));
		alice = account("alice");
		bob = account("bob");
	}

	@After
	public void tearDown() {
		Server.getInstance().stopServer(null);
		gateway.stop();
		System.setProperties(saved);
	}

	private static UserAccount account(String user) {
		UserAccount a = User.getInstance().getOrCreateUserIMAccountFromService("aim", user);
		a.setPassword("pw");
		return a;
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
		}
	}

	private ActivityController<SetStatusActivity> screen;

	private SetStatusActivity open(UserAccount acct) {
		if (screen != null) screen.pause().stop();
		Intent intent = new Intent(PelroriaIM.getInstance(), SetStatusActivity.class);
		if (acct != null) intent.putExtra("ACCOUNT_SELECTED", acct.getKey());
		return (screen = Robolectric.buildActivity(SetStatusActivity.class, intent).setup()).get();
	}

	private static View row(View v, Predicate<StatusRow> which) {
		if (v.getTag() instanceof StatusRow && which.test((StatusRow) v.getTag())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = row(((ViewGroup) v).getChildAt(i), which);
			if (found != null) return found;
		}
		return null;
	}

	private static View modeRow(Activity a, Mode mode) {
		return row(a.getWindow().getDecorView(), r -> r.getMode() == mode && !r.isCustom());
	}

	private static AlertDialog awaitAlert(String message) throws InterruptedException {
		await(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void setPaidBuild() {
		Bundle meta = new Bundle();
		meta.putString(PelroriaIM.META_PAID, "true");
		shadowOf(PelroriaIM.getInstance().getPackageManager())
				.getInternalMutablePackageInfo(PelroriaIM.getInstance().getPackageName()).applicationInfo.metaData = meta;
	}

	@Test
	public void availableSignsAllInAndCloses_offlineSignsOneThenAllOut() throws Exception {
		SetStatusActivity all = open(null);
		modeRow(all, Mode.MODE_AVAILABLE).performClick();
		await("all online, screen closed", () -> alice.isOnline() && bob.isOnline() && all.isFinishing());

		SetStatusActivity one = open(alice);
		modeRow(one, Mode.MODE_OFFLINE).performClick();
		await("alice offline", () -> !alice.isOnline() && one.isFinishing());
		assertTrue(bob.isOnline());

		SetStatusActivity again = open(null);
		modeRow(again, Mode.MODE_OFFLINE).performClick();
		await("all offline", () -> !bob.isOnline() && again.isFinishing());
	}

	@Test
	public void customAwayMessageIsAddedSeenByTheBuddyShownAndDeleted() throws Exception {
		Server.getInstance().loginAccounts(Arrays.asList(alice, bob), Mode.MODE_AVAILABLE, null);
		await("online", () -> alice.isOnline() && bob.isOnline());

		SetStatusActivity ss = open(alice);
		row(ss.getWindow().getDecorView(), r -> r.isCustomMessagePlaceHolder() && r.getMode() == Mode.MODE_AWAY).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(ss).getNextStartedActivityForResult();
		assertEquals(Mode.MODE_AWAY.getMode(), asked.intent.getIntExtra("Mode", -1));
		AddCustomStatusActivity add = Robolectric.buildActivity(AddCustomStatusActivity.class, asked.intent).setup().get();
		((EditText) add.findViewById(R.id.customStatus)).setText("out to lunch");
		add.save(null);
		shadowOf(ss).receiveResult(asked.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		await("bob sees alice away", () -> bob.getBuddy("alice") != null && bob.getBuddy("alice").getMode() == Mode.MODE_AWAY
				&& "out to lunch".equals(bob.getBuddy("alice").getStatusMessage()) && ss.isFinishing());

		SetStatusActivity shown = open(alice);
		Predicate<StatusRow> custom = r -> r.isCustom() && "out to lunch".equals(r.getStatusMessage());
		View customRow = row(shown.getWindow().getDecorView(), custom);
		assertEquals(View.VISIBLE, customRow.findViewById(R.id.checkmark).getVisibility());
		ContextMenuBuilder menu = new ContextMenuBuilder(shown);
		shown.onCreateContextMenu(menu, customRow, null);
		menu.performIdentifierAction(SetStatusActivity.DELETE_CUSTOM_STATUS, 0);
		assertNull(row(shown.getWindow().getDecorView(), custom));
		assertTrue(PelroriaIM.getInstance().getCustomStatuses().get(Mode.MODE_AWAY.getMode()).isEmpty());
	}

	@Test
	public void paidBuildWithoutKeyOffersTrialKey_whichIsRefused() throws Exception {
		setPaidBuild();
		SetStatusActivity ss = open(alice);
		modeRow(ss, Mode.MODE_AVAILABLE).performClick();
		AlertDialog emptyKey = awaitAlert(ss.getString(R.string.alert_dialog_nolicense_msg));
		emptyKey.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitAlert("No licence key can be issued");
		assertTrue(!alice.isOnline() && !ss.isFinishing());
	}

	@Test
	public void keyMismatchWipesKey_registerDialogRefusesTypedAndEmptyKey() throws Exception {
		setPaidBuild();
		PelroriaIM.getInstance().getPolicy().setLicense(new License("stale-key", "full", 0));
		SetStatusActivity ss = open(alice);
		modeRow(ss, Mode.MODE_AVAILABLE).performClick();
		awaitAlert("This licence key is not valid").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(PelroriaIM.getInstance().getPolicy().getLicense());

		AlertDialog register = awaitAlert(ss.getString(R.string.alert_dialog_nolicense_msg));
		register.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitAlert(ss.getString(R.string.alert_dialog_empty_license_warn));

		register.show();
		((EditText) shadowOf(register).getView()).setText(" Typed-Key-123 ");
		register.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitAlert("This licence key is not valid");
		assertNull(PelroriaIM.getInstance().getPolicy().getLicense());
	}
}
