/*
 * Stand-in for the Facebook SDK sample's SessionEvents: tells the registered listeners of a
 * sign-in's result. A listener may remove itself (or another) while being told; one removed
 * before its turn is not told.
 */
package com.facebook.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionEvents {
    private static final List<AuthListener> authListeners = new CopyOnWriteArrayList<AuthListener>();
    private static final List<LogoutListener> logoutListeners = new CopyOnWriteArrayList<LogoutListener>();

    public interface AuthListener {
        void onAuthSucceed();
        void onAuthFail(String error);
    }

    public interface LogoutListener {
        void onLogoutBegin();
        void onLogoutFinish();
    }

    public static void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public static void removeAuthListener(AuthListener listener) {
        authListeners.remove(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public static void removeLogoutListener(LogoutListener listener) {
        logoutListeners.remove(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener l : authListeners) {
            if (authListeners.contains(l)) {
                l.onAuthSucceed();
            }
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener l : authListeners) {
            if (authListeners.contains(l)) {
                l.onAuthFail(error);
            }
        }
    }
}
