package com.android.vending.licensing;

import com.pelroria.im.model.License;

/**
 * The app's licence policy: holds the licence the server granted and decides whether the user
 * may ask for a key.
 */
public interface Policy {

	/** The stored licence, or null when there is none. */
	License getLicense();

	/** Stores and persists the licence; null drops it. */
	void setLicense(License license);

	boolean canUserAskForKey();
}
