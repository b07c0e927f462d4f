/*
 * Persists one licence as four entries in a private preferences file, with a stored flag that
 * tells a saved licence from none. Whether the user may ask for a key depends only on the build's
 * licensing meta-data.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelroria.im.model.License;
import com.pelroria.im.util.Util;

/**
 * Keeps the licence in the app's preferences. With Google licensing (build meta-data
 * "GOOGLE_LICENSING" = "true") keys come from the market, so the user cannot ask for one.
 */
public class BeejiveGooglePolicy implements Policy {

	private static final String PREFS = "license";
	private static final String KEY = "clientkey", TYPE = "keytype", EXPIRES = "expirationtime", STORED = "stored";

	private final SharedPreferences prefs;

	public BeejiveGooglePolicy(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean usingGoogleLicensing() {
		return "true".equals(Util.getPackageInfo("GOOGLE_LICENSING"));
	}

	public License getLicense() {
		// The flag, not the key, marks presence, so a licence saved with a null key still reads
		// back as a licence.
		if (!prefs.getBoolean(STORED, false)) {
			return null;
		}
		return new License(prefs.getString(KEY, null), prefs.getString(TYPE, null), prefs.getLong(EXPIRES, 0));
	}

	public synchronized void setLicense(License license) {
		// Clearing first means setLicense(null) leaves the file empty, and a new licence never
		// keeps fields from the old one.
		SharedPreferences.Editor editor = prefs.edit().clear();
		if (license != null) {
			editor.putBoolean(STORED, true).putString(KEY, license.getClientKey())
				.putString(TYPE, license.getLicenseType()).putLong(EXPIRES, license.getExpirationTime());
		}
		editor.commit();
	}

	public boolean canUserAskForKey() {
		return !usingGoogleLicensing();
	}
}
