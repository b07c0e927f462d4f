/*
 * Decides whether ads show, picks interstitial networks and supplies a house ad. At most once a
 * day, runAdTasks refreshes stats and downloads a JSON config of odds and weighted network names
 * into shared static fields. It also fetches a house-ad image into a soft reference on a
 * background thread. It runs when ads turn on and before each interstitial check.
 * checkShowInterstitial rolls against those fields. showHouseAd uses the bundled drawable when no
 * download is held. The key and host setters save through saveAdPrefs, and updateAdsEnabled also
 * posts an ads-updated notification.
 */
package com.pelroria.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdMobInterstitial;
import com.adwhirl.adapters.GreystripeInterstitial;
import com.adwhirl.adapters.InMobiInterstitial;
import com.adwhirl.adapters.MillenialInterstitial;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.billing.RemoveAdsService;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.License;
import com.pelroria.im.model.Stats;
import com.pelroria.im.network.HttpConnection;
import com.pelroria.im.network.OutOfCoverageException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUtils {

    private static final String LOG_TAG = "AU";
    
    public static final int AD_WIDTH = 320;
    public static final int AD_HEIGHT = 50;

    // how often to run various ad tasks (milli secs)
    private static final int AD_TASKS_RUN = Util.DAY;
    private static final String CONFIG_URL = "http://203.0.113.10/_ads_config/android/";
    private static final String HOUSE_AD_URL = "http://203.0.113.10/android/_app/";

    /**
     * Raw switch written by setAdsEnabled. Callers deciding on display should use areAdsEnabled,
     * which also applies the license check on paid builds.
     */
    public static boolean adsEnabled;
    
    // whether the ad networks are currently returning ads
    private static boolean adsAreReturning = true;

    /**
     * A key set at runtime overrides the default key; null means the default is used.
     */
    public static String adwhirlConfigHost, adwhirlKey;

    /**
     * Read once through Util.getPackageInfo on the first getAdwhirlKey call and null until then.
     * updateAdwhirlKey and getAdwirlKeyToSave compare against this field.
     */
    private static String defaultAdwhirlKey;

    private static int adWidth;
    private static int adHeight;

    static {
        AdWhirlManager.setConfigExpireTimeout(AD_TASKS_RUN);
        AdWhirlTargeting.setTestMode(false); // false is for production
        // Converts the 320x50 ad size to pixels, rounding to nearest through the added 0.5. For
        // example, density 1.5 gives 480x75, and density 1.33 gives 320*1.33+0.5 = 426.1, cast to
        // 426.
        float scale = ResourceUtils.getDisplayDensity();
        adWidth = (int) (AD_WIDTH * scale + 0.5f);
        adHeight = (int) (AD_HEIGHT * scale + 0.5f);

        if (adsEnabled) {
            AdUtils.runAdTasks();
        }
    }

    public static String getAdwhirlKey() {
        String adwhirlKey;
        // The runtime key wins. Otherwise the default is loaded lazily and cached.
        if (AdUtils.adwhirlKey != null) {
            adwhirlKey = AdUtils.adwhirlKey;
        }
        else {
            if (defaultAdwhirlKey == null) {
                defaultAdwhirlKey = Util.getPackageInfo("ADWHIRL_KEY");
            }
            adwhirlKey = defaultAdwhirlKey;
        }
        return adwhirlKey;
    }

    public static boolean areAdsEnabled() {
        boolean areAdsEnabled;
        // On paid builds ads show only when no license exists or it is a trial or beta. A full
        // license hides ads even when adsEnabled is true.
        if (PelroriaIM.isPaidApp()) {
            License license = PelroriaIM.getInstance().getLicense();
            areAdsEnabled = adsEnabled && (!license.exists() || license.isTrial() || license.isBeta());
        } else {
            areAdsEnabled = adsEnabled;
        }
        return areAdsEnabled;
    }

    public static boolean adsAreReturning() {
        return adsAreReturning;
    }
    
    public static boolean showAdView() {
        return areAdsEnabled(); 
    }

    public static void setAdsAreReturning(boolean val) {
        adsAreReturning = val;
    }

    private static Random random = new Random();
    /**
     * Starting at -1 makes the first runAdTasks call pass the interval check, because -1 plus one
     * day is far below the current time.
     */
    static long adTasksLastRun = -1;

    /**
     * Interstitial config filled by readConfig. odds is the percent chance that any interstitial
     * shows, and weights[i] is the percent share of networks[i]. Until a config arrives, odds is 0
     * and no interstitial shows.
     */
    static int[] weights = new int[0];
    static String[] networks = new String[0];
    static int odds = 0;
    
    /**
     * do some tasks periodically, no reason to run every time a panel is shown or hidden
     */
    public static void runAdTasks() {
        // The timestamp is set before the work, so an exception in any task still waits a full
        // interval before the next try.
        if (adTasksLastRun + AD_TASKS_RUN < System.currentTimeMillis()) {
            adTasksLastRun = System.currentTimeMillis();

            Stats.getInstance().updateStats();
            Stats.save();
            
            // fetchHouseAd starts its own thread, so this method does not wait for the image.
            getInterstitalConfig();
            AdUtils.fetchHouseAd();
        }
    }

    private static void getInterstitalConfig() {
        try {
            // The file name comes from the app instance, so each build reads its own config. An
            // IOException while reading the body is swallowed and leaves the previous config in
            // place.
            HttpConnection.getFromHttpUrl(CONFIG_URL + PelroriaIM.getInstance().getConfigFileName() + ".json", true, new HttpConnection.HttpResponseHandler() {
                
                public void responseReceived(HttpResponse response) {
                    try {
                        readConfig(response.getEntity().getContent());
                    }
                    catch (IOException e) {
                    }
                }
    
                public void handleError(int erroCode, Exception e) {
                }
            });
        }
        catch (OutOfCoverageException e) {
            Log.e(LOG_TAG, "getInterstitalConfig", e);
        }
    }
    

    public static String NETWORK_INMOBI ="inmobi";
    public static String NETWORK_MILLENIAL = "millenial";
    public static String NETWORK_GREYSTRIPE = "greystripe";
    public static String NETWORK_ADMOB = "admob";

    
    public static int getAdWidth() {
        return adWidth;
    }

    public static int getAdHeight() {
        return adHeight;
    }

    public static void setAdsEnabled(boolean val) {
        // Tasks run only on a false-to-true change, so repeated enables add no extra runs.
        boolean changedToEnabled = !adsEnabled && val;
        adsEnabled = val;

        if (changedToEnabled) {
            AdUtils.runAdTasks();
        }
    }

    public static void setAdwhirlHost(String val) {
        adwhirlConfigHost = val;
    }

    public static void setAdwhirlKey(String val) {
        adwhirlKey = val;
    }

    /**
     * Unlike setAdsEnabled, this also saves the ad prefs and notifies listeners. The purchase
     * callbacks below go through here.
     */
    public static void updateAdsEnabled(boolean val) {
        setAdsEnabled(val);
        PelroriaIM.getInstance().saveAdPrefs();
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_ADS_UPDATED, null);
    }

    public static void updateAdwhirlHost(String host) {
        // Empty or null hosts are ignored, so the earlier host stays.
        if (!TextUtils.isEmpty(host)) {
            setAdwhirlHost(host);
            PelroriaIM.getInstance().saveAdPrefs();
        }
    }

    public static void updateAdwhirlKey(String val) {
        if (!TextUtils.isEmpty(val)) {
            // Compares against the key in effect, runtime or default; an equal value saves
            // nothing. If no runtime key is set and the default has not been loaded yet, any
            // non-empty value is stored.
            String adwhirlKey = AdUtils.adwhirlKey != null ? AdUtils.adwhirlKey : defaultAdwhirlKey;
            if (adwhirlKey == null || !val.equals(adwhirlKey)) {
                setAdwhirlKey(val);
                PelroriaIM.getInstance().saveAdPrefs();
            }
        }
    }

    public static String getAdwirlKeyToSave() {
        // Returns null when the runtime key equals the default, so only a real override is saved.
        return adwhirlKey != null && !adwhirlKey.equals(defaultAdwhirlKey) ? adwhirlKey : null;
    }

    public static String getAdwhirlConfigHost() {
        return adwhirlConfigHost;
    }

    public static void checkShowInterstitial(Activity activity) {
        if (areAdsEnabled()) {
            runAdTasks();
            // With odds at 0, no random numbers are drawn and nothing shows.
            if (odds != 0) {
                String network = getNetwork();
                // getNetwork returns null when the first roll fails. Only the four known names
                // create an interstitial; any other name shows nothing.
                if (!TextUtils.isEmpty(network)) {
                    if (network.equals(NETWORK_MILLENIAL)) {
                        new MillenialInterstitial(activity);
                    }
                    else if (network.equals(NETWORK_INMOBI)) {
                        new InMobiInterstitial(activity);
                    }else if(network.equals(NETWORK_ADMOB)){
                        new AdMobInterstitial(activity);
                    }else if(network.equals(NETWORK_GREYSTRIPE)){
                        new GreystripeInterstitial(activity);
                    }
                }
            }
        }
    }

    private static String getNetwork() {
        // Two independent rolls of 1 to 100. Example: with odds 30 and weights {60, 40} for
        // {admob, inmobi}, a first roll of 25 passes. A second roll of 75 exceeds the running
        // total 60 but not 100, so inmobi is returned. If the weights sum below the second roll,
        // networks[0] is the fallback.
        int rand = random.nextInt(100) + 1;
        if (rand <= odds && networks.length != 0) {
            int roll = random.nextInt(100) + 1;
            int total = 0;
            for (int i = 0; i < weights.length; i++) {
                total += weights[i];
                if (roll <= total) {
                    return networks[i];
                }
            }
            return networks[0];
        }
        return null;
    }

    /**
     * Lines are joined without separators, which JSON parsing tolerates. A missing key or bad JSON
     * throws JSONException, which is logged. The stream is closed in finally whatever the outcome.
     */
    private static void readConfig(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String json = sb.toString();
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonConfig = new JSONObject(json);
                odds = jsonConfig.getInt("odds");
                JSONArray networkArr = jsonConfig.getJSONArray("networks");
                // Both arrays get the length of the networks array, so name and weight stay
                // index-aligned.
                networks = new String[networkArr.length()];
                weights = new int[networkArr.length()];
                for (int i = 0; i < networkArr.length(); ++i) {
                    JSONObject network = networkArr.getJSONObject(i);
                    networks[i] = network.getString("name");
                    weights[i] = network.getInt("weight");
                }
            }
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "runAdTasks", e);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "runAdTasks", e);
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                Log.e(LOG_TAG, "readConfig", e);
            }
        }
    }

    public static void removeAdsPurchased() {
        updateAdsEnabled(false);
    }

    public static void removeAdsNotPurchased() {
        updateAdsEnabled(true);
    }
    
    private static String getHouseAdUrl(){
        return HOUSE_AD_URL+PelroriaIM.getInstance().getConfigFileName()+".png";
    }
        
    public static void fetchHouseAd(){
        Thread t = new Thread(new Runnable(){
            public void run(){
                // try-with-resources closes the stream. Any caught failure, including
                // OutOfMemoryError while decoding, clears the cached house ad, so showHouseAd
                // falls back to the bundled image.
                try (InputStream in = new URL(AdUtils.getHouseAdUrl()).openStream()){
                    Drawable d = Drawable.createFromStream(in, "src");
                    // A soft reference lets the runtime reclaim the image under memory pressure.
                    ExternalImage.houseAd = new SoftReference<Drawable> (d)  ;
                }catch (MalformedURLException e) {
                    Log.e(LOG_TAG,"",e);
                    ExternalImage.houseAd = null;
                }catch (IOException e) {
                    Log.e(LOG_TAG,"",e);
                    ExternalImage.houseAd = null;
                }catch (OutOfMemoryError e) {
                    Log.e(LOG_TAG,"",e);
                    ExternalImage.houseAd = null;
                }                
            }            
        });        
        t.start();                
    }
   
    public static void showHouseAd(final AdWhirlLayout adWhirlLayout) {
        RelativeLayout layout = new RelativeLayout(adWhirlLayout.getContext());
        ImageView imageView = new ImageView(adWhirlLayout.getContext());
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeAdClick(v);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AdWhirlLayout.LayoutParams.FILL_PARENT, AdWhirlLayout.LayoutParams.FILL_PARENT);
        
        // A missing download and a reclaimed soft reference both give null. In that case the
        // bundled drawable is used, tagged "animation".
        Drawable downloadedHouseAd =  ExternalImage.houseAd==null ? null: ExternalImage.houseAd.get();
        if ( downloadedHouseAd ==null ) {
            imageView.setImageResource(R.drawable.ha);
            imageView.setTag("animation");
        } else {
            imageView.setImageDrawable(downloadedHouseAd);            
        }
        
        layout.addView(imageView, layoutParams);
        // The view is handed to AdWhirlLayout by posting to its handler, so it is attached on that
        // handler's thread.
        adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, layout));        
    }

    /**
     * Starts the in-app purchase when the remove-ads purchase is available, ignoring the
     * completion result. Otherwise opens the market page for com.pelroria.im.
     */
    public static void doRemoveAds(Activity activity) {
        if (PelroriaIM.getInstance().hasRemoveAdsPurchase()) {
            RemoveAdsService svc = new RemoveAdsService(activity, new RemoveAdsService.RemoveAdsListener() {
                
                public void removeAdsPurchaseComplete(boolean success) {
                }
            });
            svc.doRemoveAdsPurchase();
        } else {
            activity.startActivity(Util.getMarketIntent("com.pelroria.im"));
        }
    }
    
    public static void removeAdClick(View v) {
        // Only an Activity context can start the purchase or the market page; a tap from any other
        // context does nothing.
        if (v.getContext() instanceof Activity) {
            doRemoveAds(((Activity) v.getContext()));
        }
    }

    private static final String ADFREE_PACKAGE_NAME = "com.bigtincan.android.adfree";
    private static final String ADFREE_MAIN_ACTIVITY = "com.bigtincan.android.adfree.FreeMe";

    public static boolean isAdFreeInstalled(Context context){
        final PackageManager pm = context.getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.setClassName(ADFREE_PACKAGE_NAME, ADFREE_MAIN_ACTIVITY);        
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);       
        
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        // True only when exactly one activity resolves for that explicit launcher component.
        return apps.size()==1;
    }
    
    public static boolean isHostAltered(Context context, String hostname){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean altered = false;
        // With no connected active network the lookup is skipped and altered stays false. Any
        // lookup exception also leaves it false.
        if (cm == null || cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
        }else{
            try{
                InetAddress addr;
                if(hostname != null && hostname.length()>0){
                    addr = InetAddress.getByName(hostname);
                }else{
                    addr = InetAddress.getByName("www.adwhirl.com");
                }
                // A name that resolves to the loopback address counts as altered. When no hostname
                // is given, the AdWhirl host is checked.
                altered = addr.getHostAddress().equals("127.0.0.1");               
            } catch(Exception e){
            }
        }
        Log.d("","** ALTERED?"+altered);        
        if(altered){
            // When altered, the device ID goes out in one request whose response and errors are
            // ignored. The method still returns true.
            final String url = "http://www.im-vendor.example/android/af.php?i="+PelroriaParams.getInstance().getDeviceID();      
            try {
                HttpConnection.getFromHttpUrl(url, true, new HttpConnection.HttpResponseHandler() {                    
                    
                    public void responseReceived(HttpResponse response) {
                    }

                    public void handleError(int erroCode, Exception e) {
                    }
                });
            }catch (Exception e) {
            }
   
        }
        return altered;

    }

    public static void showHostsFile(){
        // Writes each line of /etc/hosts to the info log. Any exception is logged and ends the
        // method.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")))){
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                
                Log.i("",line);
            }
            
        }catch (Exception e) {
            Log.e("", "checAds", e);
        }

    }
    
}
