/*
 * Ad tests that route the app's HTTP through a local HttpServer by way of the JVM proxy
 * properties. The server logs every requested URL and answers ".json" paths with the config field
 * and other paths with the houseAd bytes, or with 404 when the chosen body is null. setUp clears
 * AdUtils' daily guard and the static ad state. tearDown restores the system properties, the
 * billing flag and adsEnabled, because these statics outlive each test.
 */
package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.android.vending.billing.MarketBilling;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.billing.RemoveAdsService;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.License;
import com.pelroria.im.util.AdUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ads against a local stand-in for AdUtils' fixed config and house-ad addresses: the JVM's HTTP
 * proxy setting points them at a server in this test, which answers with the test's files.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Image bytes the server returns as the house ad.
	 */
	static final byte[] PNG = Base64.decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

	private HttpServer proxy;
	/**
	 * Written by the server's thread and read by the test thread, hence a thread-safe list.
	 */
	private final List<String> requested = new CopyOnWriteArrayList<String>();
	/**
	 * Volatile, since the test thread sets these while the server thread reads them.
	 */
	private volatile String config;
	private volatile byte[] houseAd;
	private Activity activity;
	/**
	 * Cloned when the test object is built, before setUp changes the proxy properties.
	 */
	private final java.util.Properties saved = (java.util.Properties) System.getProperties().clone();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back for http.proxyPort.
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			String url = exchange.getRequestURI().toString();
			requested.add(url);
			byte[] body = url.endsWith(".json") ? config.getBytes("UTF-8") : houseAd;
			// A length of -1 sends no body, which goes with the 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		// Ads start off, so only the server flag, billing or licence in each test turn them on or
		// off.
		AdUtils.adsEnabled = false;
		nextDay();
		ExternalImage.houseAd = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		proxy.stop(0);
		System.setProperties(saved);
		// Static state outlives the test: the next tests start with the store unpaid and ads off.
		MarketBilling.setPurchased(RemoveAdsService.PRODUCT_ID, false);
		AdUtils.adsEnabled = false;
	}

	/** The ad tasks run once a day; this lets them run again. */
	private static void nextDay() throws Exception {
		// The field is private and static, so reflection writes it with a null target.
		java.lang.reflect.Field last = AdUtils.class.getDeclaredField("adTasksLastRun");
		last.setAccessible(true);
		last.setLong(null, -1);
	}

	/** Waits until n requests were answered and the config reader is done. */
	private void awaitFetches(int n) throws Exception {
		// Waits up to 500 times 20 ms, about ten seconds, and then asserts the exact count, so
		// extra requests fail the test as well.
		for (int i = 0; i < 500 && requested.size() < n; i++) Thread.sleep(20);
		assertEquals(n, requested.size());
		// Joins every thread named "HttpConnection" for up to 5 s each, so parsing of the fetched
		// config has ended before the asserts run.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("HttpConnection")) t.join(5000);
		}
	}

	private static String interstitialText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's text is the first child of its content view.
		return ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void serverFlagReadsConfigAndChoosesInterstitial_malformedConfigKeepsChoice() throws Exception {
		// Odds of 100 with all the weight on the second network, so the interstitial shown is that
		// network's.
		config = "{\"odds\":100,\"networks\":[{\"name\":\"admob\",\"weight\":0},{\"name\":\"inmobi\",\"weight\":100}]}";
		AdManager.getInstance().setServerFlagShowAds(true);
		// Two fetches: the config file and the house-ad image.
		awaitFetches(2);
		assertTrue(requested.contains("http://203.0.113.10/_ads_config/android/im.json"));
		assertTrue(requested.contains("http://203.0.113.10/android/_app/im.png"));

		AdUtils.checkShowInterstitial(activity);
		assertTrue(interstitialText().startsWith("InMobi"));

		// Malformed JSON. After the next day's fetch, the interstitial still uses the earlier
		// choice.
		config = "{\"odds\": 0, \"networks\": [";
		nextDay();
		AdUtils.checkShowInterstitial(activity);
		// The check after nextDay started the daily tasks again, giving two more requests.
		awaitFetches(4);
		// Clears the last dialog, so the check below must show a new one.
		ShadowDialog.reset();
		AdUtils.checkShowInterstitial(activity);
		assertTrue(interstitialText().startsWith("InMobi"));
	}

	private ImageView showHouseAd() {
		AdWhirlLayout layout = new AdWhirlLayout(activity, null);
		AdUtils.showHouseAd(layout);
		shadowOf(Looper.getMainLooper()).idle();
		// The house ad's image is the first child of the layout's first child.
		return (ImageView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void houseAdFetchedAndShown_bundledOneWithout() throws Exception {
		config = "{}";
		houseAd = PNG;
		AdManager.getInstance().setServerFlagShowAds(true);
		// Polls until the background fetch has set ExternalImage.houseAd.
		for (int i = 0; i < 500 && ExternalImage.houseAd == null; i++) Thread.sleep(20);
		ImageView shown = showHouseAd();
		// The shown drawable is the fetched one held by houseAd, and it carries no tag.
		assertSame(ExternalImage.houseAd.get(), shown.getDrawable());
		assertNull(shown.getTag());

		// With no body the server answers 404, so the rerun clears houseAd and the bundled
		// R.drawable.ha is shown, tagged "animation".
		houseAd = null;
		nextDay();
		AdUtils.runAdTasks();
		for (int i = 0; i < 500 && ExternalImage.houseAd != null; i++) Thread.sleep(20);
		shown = showHouseAd();
		assertEquals("animation", shown.getTag());
		assertEquals(R.drawable.ha, shadowOf(shown.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappingHouseAdStartsPurchase_unpaidKeepsAds_paidRemovesThem() {
		AdUtils.adsEnabled = true;
		ImageView ad = showHouseAd();
		// Without a purchase, tapping the ad leaves ads on.
		ad.performClick();
		assertTrue(AdUtils.areAdsEnabled());

		// Once the product is purchased, a tap turns ads off, and the server flag can no longer
		// turn them back on.
		MarketBilling.setPurchased(RemoveAdsService.PRODUCT_ID, true);
		ad.performClick();
		assertFalse(AdUtils.areAdsEnabled());
		AdManager.getInstance().setServerFlagShowAds(true);
		assertFalse(AdUtils.areAdsEnabled());
	}

	@Test
	public void paidBuildShowsNoAdsWithFullLicence_butDoesWithTrial() throws Exception {
		// In a paid build, ads still follow the server flag until a licence says otherwise.
		CoreTest.setBuild(PelroriaIM.META_PAID, "true");
		config = "{\"odds\":100,\"networks\":[{\"name\":\"greystripe\",\"weight\":100}]}";
		AdManager.getInstance().setServerFlagShowAds(true);
		awaitFetches(2);
		assertTrue(AdUtils.areAdsEnabled());

		// A "full" licence turns ads off, and no interstitial dialog is shown.
		PelroriaIM.getInstance().getPolicy().setLicense(new License("k", "full", 0));
		assertFalse(AdUtils.areAdsEnabled());
		AdUtils.checkShowInterstitial(activity);
		assertNull(ShadowDialog.getLatestDialog());

		// A "trial" licence turns them back on.
		PelroriaIM.getInstance().getPolicy().setLicense(new License("k", "trial", 0));
		assertTrue(AdUtils.areAdsEnabled());
		AdUtils.checkShowInterstitial(activity);
		assertTrue(interstitialText().startsWith("Greystripe"));
	}
}
