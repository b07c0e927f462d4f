/*
 * Checks core app behaviour under Robolectric: the database schema on a fresh install and after
 * upgrades, how notifications are delivered, the single background worker, build flags, the
 * OK/Cancel and wait dialogs, and alert sounds. Every test reaches app services through the shared
 * app singleton. Tests that register listeners with the shared NotificationCenter unregister them
 * at the end, so later posts in the same test class reach no stale receivers. The schema helper
 * reads table and column definitions straight from SQLite, so a fresh database and an upgraded one
 * can be compared as plain maps.
 */
package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.pelroria.im.provider.DatabaseHelper;
import com.pelroria.im.util.AlertUtils;
import com.pelroria.im.util.GUIUtil;

/** Rules of the core: schema, notifications, the serial worker, build flags, dialogs, alerts. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest
{
	/**
	 * The one application object; database, background worker, dialogs and activity state all come
	 * from it.
	 */
	private final PelroriaIM app = PelroriaIM.getInstance();

	/**
	 * Maps each table name to its sorted list of "name type" column strings, so two databases are
	 * equal exactly when they have the same tables with the same declared columns. Names starting
	 * with android or sqlite are skipped, since those are library bookkeeping tables rather than
	 * app tables.
	 */
	private static TreeMap<String, List<String>> schema(SQLiteDatabase db)
	{
		TreeMap<String, List<String>> tables = new TreeMap<String, List<String>>();
		Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null);
		while (t.moveToNext())
		{
			List<String> cols = new ArrayList<String>();
			Cursor c = db.rawQuery("SELECT name, type FROM pragma_table_info(?)", new String[] { t.getString(0) });
			while (c.moveToNext())
				cols.add(c.getString(0) + " " + c.getString(1));
			c.close();
			// Sorting drops column order, because a column added by ALTER TABLE lands last while a
			// fresh CREATE may declare it earlier; without this an upgraded schema would never
			// match a fresh one.
			Collections.sort(cols);
			tables.put(t.getString(0), cols);
		}
		t.close();
		return tables;
	}

	/**
	 * Reads a private static String of DatabaseHelper by reflection, so the old database is built
	 * from the helper's own creation scripts; get(null) only works because the field is static.
	 */
	private static String script(String name) throws Exception
	{
		java.lang.reflect.Field f = DatabaseHelper.class.getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(null);
	}

	@Test
	public void newInstallAndUpgradeFromVersion1EndAtTheSameSchema() throws Exception
	{
		DatabaseHelper helper = app.getDatabaseHelper();
		TreeMap<String, List<String>> fresh = schema(helper.getWritableDatabase());
		// The helper is closed before the file is deleted below, so no open handle outlives the
		// file.
		helper.close();
		assertTrue(fresh.get("Message").contains("ServerThreadID TEXT"));
		assertTrue(fresh.get("Message").contains("FileMimeType TEXT"));
		assertTrue(fresh.get("Chat").contains("IsThread INTEGER"));
		assertTrue(fresh.containsKey("ChatRoomEvent"));

		app.deleteDatabase(DatabaseHelper.DATABASE_NAME);
		// Opening the file directly bypasses DatabaseHelper, so its create step does not run and
		// only the three scripted tables exist.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DatabaseHelper.DATABASE_NAME), null);
		old.execSQL(script("CREATE_CHAT_SQL"));
		old.execSQL(script("CREATE_MESSAGE_SQL"));
		old.execSQL(script("CREATE_VARIABLES_SQL"));
		// Version 1 makes the helper run its upgrade path from 1 up to DATABASE_VERSION on the
		// next open.
		old.setVersion(1);
		old.close();

		SQLiteDatabase upgraded = new DatabaseHelper(app).getWritableDatabase();
		assertEquals(DatabaseHelper.DATABASE_VERSION, upgraded.getVersion());
		// The upgraded schema must equal the fresh one table by table and column by column, which
		// also covers the columns asserted on the fresh install above.
		assertEquals(fresh, schema(upgraded));
		upgraded.close();

		// A failing step (no Chat table to alter) keeps the old version, so the next open retries.
		app.deleteDatabase(DatabaseHelper.DATABASE_NAME);
		old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DatabaseHelper.DATABASE_NAME), null);
		// An empty file marked version 2 makes the upgrade start at the step after 2 with nothing
		// to alter.
		old.setVersion(2);
		old.close();
		try
		{
			new DatabaseHelper(app).getWritableDatabase();
			fail("upgrade without a Chat table");
		}
		catch (SQLException e)
		{
		}
		// SQLiteOpenHelper sets the new version only when the upgrade completes, so after the
		// failure the raw file still reads 2.
		old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DatabaseHelper.DATABASE_NAME), null);
		assertEquals(2, old.getVersion());
		old.close();
	}

	/**
	 * Records the sender of every delivered notification and the thread of the latest delivery;
	 * thread is overwritten on each call.
	 */
	static class Recorder implements Notifiable
	{
		final List<Object> senders = new ArrayList<Object>();
		Thread thread;

		public void notificationReceived(LocalNotification n)
		{
			senders.add(n.getSender());
			thread = Thread.currentThread();
		}
	}

	@Test
	public void deliveryWithAndWithoutSenderFilter()
	{
		NotificationCenter center = NotificationCenter.sharedCenter();
		Notifiable.Type type = Notifiable.Type.NOTIFICATION_CHAT_ROOM_EVENT;
		// A new String that is equal to, but not the same object as, the one posted later as new
		// String("room"); the test relies on the two being distinct objects.
		String chat = new String("room");
		Recorder any = new Recorder(), filtered = new Recorder();
		center.registerNotification(type, null, any);
		center.registerNotification(type, chat, filtered);
		// The same listener registered twice for one type and sender is still called once per
		// post, as the count of 1 below shows.
		center.registerNotification(type, chat, filtered);

		// Posting from the test's main thread delivers at once, so the counts can be checked
		// without idling the looper.
		center.postNotification(type, chat, "data");
		center.postNotification(type, new String("room"));
		center.postNotification(Notifiable.Type.NOTIFICATION_CHAT_ROOM_STATE_CHANGE, chat);

		// Trace: the first post reaches both recorders; the second, whose sender is equal but not
		// the same object, reaches only the unfiltered one, so the sender filter compares by
		// identity; the third post is of another type and reaches neither.
		assertEquals(2, any.senders.size());
		assertEquals(1, filtered.senders.size());
		assertTrue(filtered.senders.get(0) == chat);

		// One unregister removes the doubly registered listener; after it, only the unfiltered
		// recorder counts the next post.
		NotificationCenter.unregister(type, chat, filtered);
		center.postNotification(type, chat);
		assertEquals(1, filtered.senders.size());
		assertEquals(3, any.senders.size());
		NotificationCenter.unregister(type, null, any);
	}

	@Test
	public void postFromBackgroundThreadIsDeliveredOnMainThread() throws Exception
	{
		final Recorder r = new Recorder();
		NotificationCenter.register(Notifiable.Type.NOTIFICATION_SETTINGS_CHANGED, null, r);
		Thread poster = new Thread()
		{
			public void run()
			{
				NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_SETTINGS_CHANGED, null, "k");
			}
		};
		poster.start();
		poster.join();
		// A post from another thread is queued to the main looper rather than delivered on the
		// posting thread, so nothing is recorded until the looper idles.
		assertTrue(r.senders.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, r.senders.size());
		assertTrue(r.thread == Looper.getMainLooper().getThread());
		NotificationCenter.unregister(Notifiable.Type.NOTIFICATION_SETTINGS_CHANGED, null, r);
	}

	@Test
	public void backgroundTasksRunOneAtATimeInOrder() throws Exception
	{
		final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
		final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
		// One count per task; await returns true only after all 20 have run.
		final CountDownLatch done = new CountDownLatch(20);
		for (int i = 0; i < 20; i++)
		{
			final int n = i;
			app.runOnBackgroundThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Sleeps of 0, 1 or 2 ms vary task lengths, so a worker running tasks in
						// parallel would be likely to finish them out of order.
						Thread.sleep(n % 3);
					}
					catch (InterruptedException e)
					{
					}
					order.add(n);
					threads.add(Thread.currentThread());
					done.countDown();
				}
			});
		}
		assertTrue(done.await(10, TimeUnit.SECONDS));
		for (int i = 0; i < 20; i++)
		{
			assertEquals(i, (int) order.get(i));
			// Each task must run on the same thread as the first, and the order check above proves
			// first-in first-out.
			assertTrue(threads.get(i) == threads.get(0));
		}
		assertFalse(threads.get(0) == Looper.getMainLooper().getThread());
	}

	/** Sets a manifest meta-data value, as a build variant's manifest does. */
	static void setBuild(String key, String value)
	{
		// Robolectric serves this mutable package info to the app, so meta-data written here is
		// what the app reads.
		PelroriaIM app = PelroriaIM.getInstance();
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// Without manifest meta-data, metaData is null and must be created before keys are put.
		if (info.metaData == null)
			info.metaData = new Bundle();
		info.metaData.putString(key, value);
	}

	@Test
	public void buildVariantComesFromManifestMetaData() throws Exception
	{
		// Both flags are false before any meta-data is set, and true after, so they are read from
		// meta-data at call time rather than fixed at start.
		assertFalse(PelroriaIM.isPaidApp());
		assertFalse(PelroriaIM.isSingleServiceApp());

		setBuild(PelroriaIM.META_PAID, "true");
		setBuild(PelroriaIM.META_SINGLE_SERVICE, "msn");

		assertTrue(PelroriaIM.isPaidApp());
		assertFalse(PelroriaIM.isLiteApp());
		// A single service of "msn" makes isWLMApp true and isYahooApp false; a paid build makes
		// isLiteApp false.
		assertTrue(PelroriaIM.isWLMApp());
		assertFalse(PelroriaIM.isYahooApp());
		assertEquals("msn", PelroriaIM.getSingleService());
	}

	@Test
	public void okCancelDialogRunsTheTaskOnOkOnly()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] runs = { 0 };
		Runnable task = new Runnable()
		{
			public void run()
			{
				runs[0]++;
			}
		};

		GUIUtil.showOkCancelDialog("", "Log out?", activity, task);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets any work the button click posted to the main looper run before the count is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel closes the dialog without running the task.
		assertEquals(0, runs[0]);

		GUIUtil.showOkCancelDialog("", "Log out?", activity, task);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK runs the task exactly once.
		assertEquals(1, runs[0]);
	}

	@Test
	public void waitDialogShowsOverTheForegroundActivityAndClosesFromAnyThread() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The wait dialog attaches to the activity resumed just above.
		app.showWaitDialog("", "Loading Image...");
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.getOwnerActivity() == activity);
		Thread t = new Thread(() -> app.cancelWaitDialogIfPresent());
		t.start();
		t.join();
		// Cancelling from another thread takes effect on the main looper, so the dialog is still
		// showing until the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void receivedAlertUsesTheForegroundSoundOnlyWhileTheAppIsActive()
	{
		// Foreground theme vibrates, background theme is silent and the sent sound vibrates, so a
		// vibration shows which choice the alert code made.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(Constants.PREF_SOUND_THEME, "vibrate")
				.putString(Constants.PREF_SOUND_THEME_BACKGROUND, "none")
				.putString(Constants.PREF_SOUND_SENT, "vibrate").commit();
		// One settings-changed post per key, so any listener holding these preferences rereads the
		// new values.
		for (String key : new String[] { Constants.PREF_SOUND_THEME, Constants.PREF_SOUND_THEME_BACKGROUND, Constants.PREF_SOUND_SENT })
			NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_SETTINGS_CHANGED, null, key);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		assertFalse(app.isAppActive());
		AlertUtils.playReceivedAlert();
		AlertUtils.sentMessageAlert();
		// Without a resumed activity the app is inactive, so the silent background theme applies
		// and neither alert vibrates, including the sent alert whose own preference is vibrate.
		assertFalse(shadowOf(vibrator).isVibrating());

		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		// setup() resumes the activity, which marks the app active, so the received alert now uses
		// the vibrating foreground theme.
		assertTrue(app.isAppActive());
		AlertUtils.playReceivedAlert();
		assertTrue(shadowOf(vibrator).isVibrating());
		controller.pause();
		// Pausing the only activity makes the app inactive again.
		assertFalse(app.isAppActive());
	}
}
