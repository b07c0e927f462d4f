/* Stand-in for the Facebook SDK sample's SessionStore: keeps the access token in preferences. */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
    private static final String KEY = "facebook-session";
    private static final String TOKEN = "access_token";

    static void save(Facebook session, Context context) {
        prefs(context).edit().putString(TOKEN, session.getAccessToken()).commit();
    }

    /** Puts a saved token back on the session; true when there was one. */
    public static boolean restore(Facebook session, Context context) {
        session.setAccessToken(prefs(context).getString(TOKEN, null));
        return session.getAccessToken() != null;
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }
}
