package com.pelroria.im.billing;

import android.app.Activity;

import com.android.vending.billing.MarketBilling;
import com.pelroria.im.util.AdUtils;
import com.pelroria.im.util.Log;

/**
 * The in-app "remove ads" purchase. A paid purchase turns ads off through AdUtils; an unpaid one
 * leaves them on.
 */
public class RemoveAdsService {

	public interface RemoveAdsListener {
		void removeAdsPurchaseComplete(boolean success);
	}

	public static final String PRODUCT_ID = "remove_ads";
	private static final String LOG_TAG = "RemoveAdsService";

	private final Activity activity;
	private final RemoveAdsListener listener;

	public RemoveAdsService(Activity activity, RemoveAdsListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public static boolean isBillingSupported() {
		return MarketBilling.isBillingSupported();
	}

	/** True when the store reports the purchase made earlier. */
	public static boolean hasPurchased() {
		return MarketBilling.isPurchased(PRODUCT_ID);
	}

	public void doRemoveAdsPurchase() {
		boolean paid = MarketBilling.requestPurchase(activity, PRODUCT_ID);
		if (Log.infoEnabled()) {
			Log.i(LOG_TAG, "remove ads purchase paid: " + paid);
		}
		if (paid) {
			AdUtils.removeAdsPurchased();
		} else {
			AdUtils.removeAdsNotPurchased();
		}
		listener.removeAdsPurchaseComplete(paid);
	}
}
