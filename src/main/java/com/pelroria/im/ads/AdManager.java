package com.pelroria.im.ads;

import com.pelroria.im.billing.RemoveAdsService;
import com.pelroria.im.util.AdUtils;

/**
 * Hands the server's ad items on to AdUtils, which applies and saves them. A remove-ads purchase
 * keeps ads off whatever the server says.
 */
public class AdManager {

	private static final AdManager instance = new AdManager();

	public static AdManager getInstance() {
		return instance;
	}

	public void setServerFlagShowAds(boolean show) {
		AdUtils.updateAdsEnabled(show && !RemoveAdsService.hasPurchased());
	}

	public void setAdwhirlUrl(String url) {
		AdUtils.updateAdwhirlHost(url);
	}

	public void setAdwhirlKey(String key) {
		AdUtils.updateAdwhirlKey(key);
	}
}
