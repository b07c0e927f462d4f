/* Stand-in for the Facebook SDK's Util: Graph JSON parsing and the login cookies. */
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    /** The answer as JSON; a Graph error object is thrown as a FacebookError. */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        if (response == null || "false".equals(response)) {
            throw new FacebookError("request failed");
        }
        JSONObject json = new JSONObject(response);
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            throw new FacebookError(error.optString("message"));
        }
        return json;
    }

    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
