/*
 * Answers connectivity questions by asking the system ConnectivityManager, reached through the
 * application instance, for the active network on every call.
 */
package com.pelroria.im.network;

import com.pelroria.im.PelroriaIM;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection, and why not.
 */
public class NetworkState {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) PelroriaIM.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNotConnected() {
        NetworkInfo info = activeNetwork();
        return info == null || !info.isConnected();
    }

    public static String getErrorMessage() {
        NetworkInfo info = activeNetwork();
        if (info == null) {
            return "No network connection";
        }
        // This is a separate lookup from isNotConnected, so it can report "Connected" if the
        // network came up between the two calls.
        return info.isConnected() ? "Connected" : "Network " + info.getTypeName() + " is not connected";
    }
}
