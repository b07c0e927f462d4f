/*
 * Keeps process-wide usage counters in a lazily built singleton loaded from the "stats"
 * preferences file. updateStats changes only memory, and save writes the values back.
 */
package com.pelroria.im.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelroria.im.PelroriaIM;

/**
 * Usage statistics kept with the ad tasks: on how many days the app ran them, first and last.
 */
public class Stats {

	private static final String PREFS = "stats";
	private static Stats instance;

	private int daysUsed;
	private long firstUsed, lastUsed;

	/**
	 * Only the first call reads the preferences, and a key that is missing reads as 0.
	 */
	public static synchronized Stats getInstance() {
		if (instance == null) {
			SharedPreferences p = prefs();
			instance = new Stats();
			instance.daysUsed = p.getInt("daysUsed", 0);
			instance.firstUsed = p.getLong("firstUsed", 0);
			instance.lastUsed = p.getLong("lastUsed", 0);
		}
		return instance;
	}

	private static SharedPreferences prefs() {
		return PelroriaIM.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public synchronized void updateStats() {
		lastUsed = System.currentTimeMillis();
		// A firstUsed of 0 means it was never set, so it takes the first update's time and keeps
		// it afterwards.
		if (firstUsed == 0) {
			firstUsed = lastUsed;
		}
		// Each call adds one, with no check of the date.
		daysUsed++;
	}

	public static void save() {
		Stats s = getInstance();
		// Holding the instance lock means the three values written belong to one update.
		synchronized (s) {
			prefs().edit().putInt("daysUsed", s.daysUsed).putLong("firstUsed", s.firstUsed)
				.putLong("lastUsed", s.lastUsed).commit();
		}
	}
}
