/*
 * Application singleton that sets the app up at start: preferences, database, a server event
 * listener, the log level and the saved ad state. It also tracks the current activity and a count
 * of resumed activities through lifecycle callbacks. It offers a main-thread Handler, one serial
 * daemon worker and a lazily made daemon Timer, and it runs wait dialogs through the main thread,
 * tying each one to the activity that owns it. Build variant flags come from manifest meta-data.
 * Custom statuses are held in memory and serialized as Base64 into a key/value Variables table,
 * while licence and ad state sit in their own preference files.
 */
package com.pelroria.im;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.licensing.BeejiveGooglePolicy;
import com.pelroria.im.billing.RemoveAdsService;
import com.pelroria.im.model.License;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.provider.DatabaseHelper;
import com.pelroria.im.util.AdUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.Util;

/**
 * The Application: main-thread and background task running, the foreground activity, the wait
 * dialog, the build variant (manifest meta-data, see Util.getPackageInfo), the database and the
 * stored custom statuses.
 */
public class PelroriaIM extends Application
{
	static final String LOG_TAG = "PelroriaIM";

	/** Meta-data keys of the build variant; a build without them is the generic free one. */
	public static final String META_LITE = "LITE_APP";
	public static final String META_PAID = "PAID_APP";
	public static final String META_SINGLE_SERVICE = "SINGLE_SERVICE";

	private static final String VAR_CUSTOM_STATUSES = "customStatuses";

	private static PelroriaIM instance;

	private Handler handler;
	private final ExecutorService background = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "PelroriaIM worker");
			// Daemon threads do not hold up JVM exit, so tasks still queued here do not keep the
			// process alive.
			t.setDaemon(true);
			return t;
		}
	});
	private Timer timer;
	private Preferences preferences;
	private DatabaseHelper databaseHelper;
	private HashMap<Integer, List<StatusRow>> customStatuses;
	private BeejiveGooglePolicy policy;

	private Activity currentActivity;
	private int resumedActivities;
	private ProgressDialog waitDialog;

	public PelroriaIM()
	{
		// Set here as well as in onCreate, so getInstance is non-null from construction on; fields
		// such as handler and preferences stay null until onCreate runs.
		instance = this;
	}

	public static PelroriaIM getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// Bound to the main looper rather than the caller's, so everything posted through handler
		// runs on the UI thread whichever thread queued it.
		handler = new Handler(Looper.getMainLooper());
		preferences = new Preferences(this);
		databaseHelper = new DatabaseHelper(this);
		com.pelroria.im.network.server.EventProcessor.registerListener(new com.pelroria.im.network.server.EventListener());
		// Reads preferences, so it must come after preferences is created.
		Log.setLevel(preferences.getLogLevel());
		// Restores ad state before any activity is created.
		loadAdPrefs();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			public void onActivityCreated(Activity a, Bundle b)
			{
				currentActivity = a;
			}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a)
			{
				currentActivity = a;
				// Paired with the decrement in onActivityPaused; isAppActive reads this count.
				resumedActivities++;
			}
			public void onActivityPaused(Activity a)
			{
				resumedActivities--;
			}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a)
			{
				// A dialog whose owner is being destroyed is dismissed first, so it is not left
				// attached to that activity's window.
				if (waitDialog != null && waitDialog.getOwnerActivity() == a)
					dismissWaitDialog();
				// Cleared only if this activity is still current, since a newer one may already
				// have replaced it.
				if (currentActivity == a)
					currentActivity = null;
			}
		});
	}

	// ---- threads

	public Handler getHandler()
	{
		return handler;
	}

	public void submitTaskOnMainThread(Runnable task)
	{
		handler.post(task);
	}

	public void submitTaskOnMainThread(Runnable task, long delayMillis)
	{
		handler.postDelayed(task, delayMillis);
	}

	public void cancelSubmittedTaskFromMainThread(Runnable task)
	{
		handler.removeCallbacks(task);
	}

	public void runOnUiThread(Activity activity, Runnable task)
	{
		activity.runOnUiThread(task);
	}

	public void runOnUiThread(Runnable task, long delayMillis)
	{
		handler.postDelayed(task, delayMillis);
	}

	/** One serial worker: tasks run one at a time, in the order submitted. */
	public void runOnBackgroundThread(Runnable task)
	{
		background.execute(task);
	}

	public synchronized Timer getTimer()
	{
		// Created on first use under the instance lock. A Timer runs all its tasks on one thread
		// in turn, so a slow task delays the rest.
		if (timer == null)
			timer = new Timer("PelroriaIM timer", true);
		return timer;
	}

	// ---- foreground state and wait dialog

	public boolean isAppActive()
	{
		// Example: two resumes and one pause leave 1, so the app counts as active.
		return resumedActivities > 0;
	}

	/** Shows a wait dialog over the foreground activity; callable from any thread. */
	public void showWaitDialog(final String title, final String message)
	{
		runOnMain(new Runnable()
		{
			public void run()
			{
				// Any earlier dialog is dismissed first, so at most one wait dialog exists at a
				// time.
				dismissWaitDialog();
				// With no usable activity nothing is shown, but the earlier dialog is still gone.
				if (currentActivity == null || currentActivity.isFinishing())
					return;
				// Indeterminate and not cancelable, so only dismissWaitDialog closes it.
				waitDialog = ProgressDialog.show(currentActivity, title, message, true, false);
				// The owner is recorded so onActivityDestroyed can dismiss the dialog together
				// with its activity.
				waitDialog.setOwnerActivity(currentActivity);
			}
		});
	}

	public void facebookAccountConnectionDialog()
	{
		showWaitDialog("Facebook", getString(R.string.fb_connecting));
	}

	public void facebookAccountDisconnectDialog()
	{
		showWaitDialog("Facebook", getString(R.string.fb_disconnecting));
	}

	/** Closes the wait dialog if one shows; callable from any thread. */
	public void cancelWaitDialogIfPresent()
	{
		runOnMain(new Runnable()
		{
			public void run()
			{
				dismissWaitDialog();
			}
		});
	}

	private void dismissWaitDialog()
	{
		if (waitDialog == null)
			return;
		// Any exception from dismiss is logged, and the field is cleared anyway so the next show
		// starts fresh.
		try
		{
			waitDialog.dismiss();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "dismiss wait dialog", e);
		}
		waitDialog = null;
	}

	private void runOnMain(Runnable r)
	{
		// On the main thread the task runs at once, before this method returns; otherwise it is
		// queued on the main Handler.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			handler.post(r);
	}

	// ---- build variant

	private static boolean metaFlag(String key)
	{
		// Case-insensitive, so "TRUE" also counts; a null value gives false.
		return "true".equalsIgnoreCase(Util.getPackageInfo(key));
	}

	public static boolean isLiteApp()
	{
		return metaFlag(META_LITE);
	}

	public static boolean isPaidApp()
	{
		return metaFlag(META_PAID);
	}

	/** The one service of a single-service build ("msn", "yahoo", "aim", "fbim"), else null. */
	public static String getSingleService()
	{
		return Util.getPackageInfo(META_SINGLE_SERVICE);
	}

	public static boolean isSingleServiceApp()
	{
		return getSingleService() != null;
	}

	public static boolean isFacebookApp()
	{
		return "fbim".equals(getSingleService());
	}

	public static boolean isWLMApp()
	{
		return "msn".equals(getSingleService());
	}

	public static boolean isYahooApp()
	{
		return "yahoo".equals(getSingleService());
	}

	public static boolean isAIMApp()
	{
		return "aim".equals(getSingleService());
	}

	// ---- preferences, database, custom statuses

	public Preferences getPreferences()
	{
		return preferences;
	}

	public DatabaseHelper getDatabaseHelper()
	{
		return databaseHelper;
	}

	/** Saved custom statuses by Mode.getMode(), in the order added. */
	@SuppressWarnings("unchecked")
	public synchronized HashMap<Integer, List<StatusRow>> getCustomStatuses()
	{
		// Loaded only once. Later calls return the same map, which addCustomStatus and
		// removeCustomStatus change in place.
		if (customStatuses == null)
		{
			customStatuses = new HashMap<Integer, List<StatusRow>>();
			String stored = getVariable(VAR_CUSTOM_STATUSES);
			if (stored != null)
			{
				try
				{
					// On any read or decode error the empty map made above is kept and the error
					// logged; the next save then writes that map.
					customStatuses = (HashMap<Integer, List<StatusRow>>) new ObjectInputStream(
							new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT))).readObject();
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "reading custom statuses", e);
				}
			}
		}
		return customStatuses;
	}

	public synchronized void addCustomStatus(StatusRow row)
	{
		int mode = row.getMode().getMode();
		List<StatusRow> rows = getCustomStatuses().get(mode);
		// customStatuses is non-null here, because getCustomStatuses has just set it.
		if (rows == null)
			customStatuses.put(mode, rows = new ArrayList<StatusRow>());
		rows.add(row);
		// Saves the whole map on each add, then notifies; observers are called on the main thread.
		saveCustomStatuses();
		NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_CUSTOM_STATUS_SAVED, this, row);
	}

	public synchronized void removeCustomStatus(StatusRow row)
	{
		List<StatusRow> rows = getCustomStatuses().get(row.getMode().getMode());
		if (rows == null)
			return;
		for (Iterator<StatusRow> it = rows.iterator(); it.hasNext();)
		{
			StatusRow r = it.next();
			// Removes this very object and any row of the same mode with an equal message.
			// Example: two "Busy" rows in one mode both go when either is removed.
			if (r == row || (r.getMode() == row.getMode() && r.getStatusMessage().equals(row.getStatusMessage())))
				it.remove();
		}
		saveCustomStatuses();
	}

	/**
	 * Writes the whole map with Java serialization, so every StatusRow must be Serializable. If
	 * that throws, the error is logged and the stored value keeps its old content.
	 */
	private void saveCustomStatuses()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(customStatuses);
			out.close();
			setVariable(VAR_CUSTOM_STATUSES, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "saving custom statuses", e);
		}
	}

	/** A value of the database's Variables table, or null. */
	public String getVariable(String key)
	{
		Cursor c = databaseHelper.getReadableDatabase().query(DatabaseHelper.VARIABLE_TABLE_NAME,
				new String[] { "Value" }, "Key = ?", new String[] { key }, null, null, null);
		try
		{
			// The finally block closes the cursor on both paths; with no matching row the result
			// is null.
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	public void setVariable(String key, String value)
	{
		ContentValues values = new ContentValues();
		values.put("Key", key);
		values.put("Value", value);
		// Inserts with replace-on-conflict, so a row that clashes with a table constraint is
		// replaced instead of the insert failing.
		databaseHelper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.VARIABLE_TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ---- licence and ads

	public synchronized BeejiveGooglePolicy getPolicy()
	{
		// Made lazily under the instance lock, so all callers share one policy.
		if (policy == null)
			policy = new BeejiveGooglePolicy(this);
		return policy;
	}

	/** The stored licence, or an empty one that does not exist; never null. */
	public License getLicense()
	{
		License license = getPolicy().getLicense();
		// Example: with nothing stored this returns License(null, null, 0), so callers need no
		// null check.
		return license != null ? license : new License(null, null, 0);
	}

	public void wipeLicense()
	{
		getPolicy().setLicense(null);
	}

	/** Base name of this build's ad config and house ad files. */
	public String getConfigFileName()
	{
		String name = isSingleServiceApp() ? getSingleService() : "im";
		// Example: a paid build whose single service is "aim" gives "aim_paid", and a build with
		// no variant meta-data gives "im". Paid wins when both flags are set.
		return name + (isPaidApp() ? "_paid" : isLiteApp() ? "_lite" : "");
	}

	public boolean hasRemoveAdsPurchase()
	{
		return RemoveAdsService.isBillingSupported();
	}

	private SharedPreferences adPrefs()
	{
		return getSharedPreferences("ads", Context.MODE_PRIVATE);
	}

	public void saveAdPrefs()
	{
		adPrefs().edit().putBoolean("adsEnabled", AdUtils.adsEnabled).putString("host", AdUtils.getAdwhirlConfigHost())
				.putString("key", AdUtils.getAdwirlKeyToSave()).commit();
	}

	/** Puts the saved ad state back; until the server or a save sets it, ads stay off. */
	private void loadAdPrefs()
	{
		SharedPreferences prefs = adPrefs();
		// Restores only after a first saveAdPrefs, which writes adsEnabled. Host and key are set
		// before ads are enabled.
		if (!prefs.contains("adsEnabled"))
			return;
		AdUtils.setAdwhirlHost(prefs.getString("host", null));
		AdUtils.setAdwhirlKey(prefs.getString("key", null));
		AdUtils.setAdsEnabled(prefs.getBoolean("adsEnabled", false));
	}

	// ---- push registration

	/** Asks the platform push service for a registration with the server's sender id. */
	public void prepareForC2DM()
	{
		String sender = PelroriaParams.getInstance().getC2DMSender();
		// With no sender, or with push turned off in preferences, no request is made.
		if (sender == null || !preferences.isPushEnabled())
			return;
		Intent reg = new Intent("com.google.android.c2dm.intent.REGISTER");
		reg.setPackage("com.google.android.gsf");
		// The "app" extra is an immutable broadcast PendingIntent, which tells the push service
		// which package is registering.
		reg.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		reg.putExtra("sender", sender);
		try
		{
			// Failures are logged and registration is skipped.
			startService(reg);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "push registration", e);
		}
	}

	public void pushTokenExpired()
	{
		PelroriaParams.getInstance().setPushToken(null);
	}

	// ---- shutdown

	/** Signs every account out if any is in, then closes the app's activities. */
	public void doLogoutAndShutdown(Activity activity)
	{
		// Dismisses any wait dialog first; this is queued when called off the main thread.
		cancelWaitDialogIfPresent();
		try
		{
			Server server = Server.getInstance();
			// Logged in means log out; otherwise only the server is stopped. Any exception is
			// logged, so the activities still close.
			if (server.isLoggedIn())
				server.logout(null);
			else
				server.stopServer(null);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "logout on shutdown", e);
		}
		// finishAffinity closes this activity and those below it in the task that share its
		// affinity.
		activity.finishAffinity();
	}
}
