/*
 * Stand-in for the Android Market in-app billing service (a store that cannot be had here).
 * It answers every purchase unpaid; only a test's own call to setPurchased makes one paid.
 */
package com.android.vending.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class MarketBilling {

	private static final Set<String> paid = new HashSet<String>();

	public static boolean isBillingSupported() {
		return true;
	}

	/** Asks the store, over the activity, to buy the product; true when it reports it paid. */
	public static synchronized boolean requestPurchase(Activity activity, String productId) {
		return paid.contains(productId);
	}

	/** What the store reports as bought earlier (restore transactions). */
	public static synchronized boolean isPurchased(String productId) {
		return paid.contains(productId);
	}

	/** For tests only: the store reports this product paid (true) or unpaid (false). */
	public static synchronized void setPurchased(String productId, boolean isPaid) {
		if (isPaid) {
			paid.add(productId);
		} else {
			paid.remove(productId);
		}
	}
}
