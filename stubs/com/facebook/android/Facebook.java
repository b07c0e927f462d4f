/*
 * Stand-in for the Facebook SDK's Facebook session (a sign-in service that cannot be had here).
 * Its own plain login dialog asks for the user name the real login page would; the access token
 * and every Graph request come from the gateway replacement, at B + "graph/" + path, where B is
 * the address in system property pelroria.gateway.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
    private final String appId;
    private volatile String accessToken;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /** Shows the login dialog; there is no single sign-on here, so the activity code is unused. */
    public void authorize(final Activity activity, final String[] permissions, int activityCode, final DialogListener listener) {
        final EditText userName = new EditText(activity);
        userName.setHint("Email or user name");
        new AlertDialog.Builder(activity).setTitle("Log in to Facebook").setView(userName)
                .setPositiveButton("Log In", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logIn(activity, userName.getText().toString(), permissions, listener);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                }).show();
    }

    /** Asks for the user's token off the UI thread; the listener is told on the UI thread. */
    private void logIn(final Activity activity, final String user, final String[] permissions, final DialogListener listener) {
        new Thread(new Runnable() {
            public void run() {
                Runnable result;
                try {
                    String scope = permissions == null ? "" : String.join(",", permissions);
                    JSONObject json = Util.parseJson(request("oauth/access_token",
                            "client_id=" + encode(appId) + "&user=" + encode(user) + "&scope=" + encode(scope)));
                    setAccessToken(json.getString("access_token"));
                    SessionStore.save(Facebook.this, activity);
                    final Bundle values = new Bundle();
                    values.putString("access_token", accessToken);
                    result = new Runnable() {
                        public void run() {
                            listener.onComplete(values);
                        }
                    };
                } catch (final FacebookError e) {
                    result = new Runnable() {
                        public void run() {
                            listener.onFacebookError(e);
                        }
                    };
                } catch (final Exception e) {
                    result = new Runnable() {
                        public void run() {
                            listener.onError(new DialogError(String.valueOf(e.getMessage()), e));
                        }
                    };
                }
                activity.runOnUiThread(result);
            }
        }, "facebook-login").start();
    }

    /**
     * GETs a Graph path with this session's token. A Graph error answer is thrown as a
     * FacebookError, an unknown path as FileNotFoundException.
     */
    String request(String graphPath, String query) throws IOException {
        String base = System.getProperty("pelroria.gateway");
        if (base == null || base.isEmpty()) {
            throw new MalformedURLException("No Graph address: system property pelroria.gateway is not set");
        }
        String url = (base.endsWith("/") ? base : base + "/") + "graph/" + graphPath + "?access_token="
                + encode(accessToken) + (query == null ? "" : "&" + query);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException(url);
            }
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(out);
                in.close();
            }
            String body = out.toString("UTF-8");
            if (code >= 400) {
                try {
                    Util.parseJson(body);
                } catch (JSONException e) {
                    // not a Graph error object
                }
                throw new IOException("HTTP " + code);
            }
            return body;
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(String s) throws IOException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }
}
