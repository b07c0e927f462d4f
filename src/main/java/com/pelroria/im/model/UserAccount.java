/*
 * Holds one service account's connection settings, properties and buddies. Each setter calls
 * saved(), which writes every account through User, but only when this object is the one User
 * holds under its key. toJson and fromJson give the stored form that User uses. The buddies map is
 * keyed by lower-cased username and guarded by its own lock.
 */
package com.pelroria.im.model;

import com.pelroria.im.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's own account on one service, keyed "service:username", with its buddies. Every
 * setting set here is saved through User at once, so it survives a restart.
 */
public class UserAccount extends Account {
    private final String service;
    private String password;
    private String resourceName;
    private int priority;
    private String host;
    private int port;
    private boolean legacySSL;
    private final Map<String, BuddyAccount> buddies = new LinkedHashMap<String, BuddyAccount>();

    public UserAccount(String service, String username) {
        this.service = service;
        // A null username is stored as "", which gives the key "service:".
        this.username = username == null ? "" : username;
    }

    /**
     * Only the username is lower-cased, so makeKey("jabber", "Bob") and makeKey("jabber", "bob")
     * both give "jabber:bob", while service names must match exactly.
     */
    public static String makeKey(String service, String username) {
        return service + ":" + (username == null ? "" : username.toLowerCase());
    }

    @Override
    public String getKey() {
        return makeKey(service, username);
    }

    @Override
    public String getService() {
        return service;
    }

    /**
     * The service strings are compared case-sensitively.
     */
    public boolean isOSCAR() { return "aim".equals(service); }
    public boolean isICQ() { return "icq".equals(service); }
    public boolean isMSN() { return "msn".equals(service); }
    public boolean isJabber() { return "jabber".equals(service); }
    public boolean isMSIM() { return "msim".equals(service); }
    public boolean isFBIM() { return "fbim".equals(service); }

    public String getUsernameForDisplay() {
        return username;
    }

    public String getPassword() { return password; }
    /**
     * Each setter rewrites the whole saved account list, so setting several fields causes several
     * writes.
     */
    public void setPassword(String password) { this.password = password; saved(); }

    @Override
    public void setNickName(String nickname) { super.setNickName(nickname); saved(); }

    public String getResourceName() { return resourceName; }
    public void setResourceName(String resourceName) { this.resourceName = resourceName; saved(); }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; saved(); }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; saved(); }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; saved(); }

    public boolean isLegacySSL() { return legacySSL; }
    public void setLegacySSL(boolean legacySSL) { this.legacySSL = legacySSL; saved(); }

    @Override
    public void setProperty(String key, String value) { super.setProperty(key, value); saved(); }

    public String getMSNPoP() {
        return getExtendedProperty(Constants.PROPERTY_POINTS_PRESENCE);
    }

    /** Facebook accounts take their picture from Facebook, MySpace ones cannot set one. */
    public boolean canSetIcon() {
        return !isFBIM() && !isMSIM();
    }

    /** Going offline takes every buddy offline with it. */
    @Override
    public void setMode(Mode mode) {
        super.setMode(mode);
        // super.setMode has already applied the new mode, so any offline mode sets every buddy
        // offline, iterating over a copy taken outside the lock.
        if (!isOnline()) {
            for (BuddyAccount b : getBuddies()) b.setMode(Mode.MODE_OFFLINE);
        }
    }

    public List<BuddyAccount> getBuddies() {
        synchronized (buddies) {
            return new ArrayList<BuddyAccount>(buddies.values());
        }
    }

    /**
     * Lookups lower-case the name, so they ignore case, and a null name gives null.
     */
    public BuddyAccount getBuddy(String buddyUsername) {
        synchronized (buddies) {
            return buddyUsername == null ? null : buddies.get(buddyUsername.toLowerCase());
        }
    }

    /**
     * The nested getBuddy takes the same reentrant lock. A buddy keeps its name as given but is
     * keyed in lower case, and the name must not be null.
     */
    public BuddyAccount getOrCreateBuddy(String buddyUsername) {
        synchronized (buddies) {
            BuddyAccount b = getBuddy(buddyUsername);
            if (b == null) {
                b = new BuddyAccount(this, buddyUsername);
                buddies.put(buddyUsername.toLowerCase(), b);
            }
            return b;
        }
    }

    public BuddyAccount removeBuddy(String buddyUsername) {
        synchronized (buddies) {
            return buddyUsername == null ? null : buddies.remove(buddyUsername.toLowerCase());
        }
    }

    private void saved() {
        // The identity check keeps an account that is not registered in User, or a second object
        // with the same key, from triggering a save.
        if (User.getInstance().getUserAccountFromKey(getKey()) == this) User.getInstance().saveAccounts();
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // org.json drops a key that is put with a null value, so unset strings are left out and
        // fromJson's null defaults restore them. Buddies are not stored.
        o.put("service", service).put("username", username).put("password", password)
                .put("nickname", nickname).put("resource", resourceName).put("priority", priority)
                .put("host", host).put("port", port).put("ssl", legacySSL);
        synchronized (properties) {
            o.put("properties", new JSONObject(properties));
        }
        return o;
    }

    static UserAccount fromJson(JSONObject o) throws JSONException {
        // The fields are set directly rather than through the setters, so loading an account
        // triggers no save. A missing username reads as "", a missing priority or port as 0, and a
        // missing ssl as false.
        UserAccount a = new UserAccount(o.getString("service"), o.optString("username"));
        a.password = o.optString("password", null);
        a.nickname = o.optString("nickname", null);
        a.resourceName = o.optString("resource", null);
        a.priority = o.optInt("priority");
        a.host = o.optString("host", null);
        a.port = o.optInt("port");
        a.legacySSL = o.optBoolean("ssl");
        JSONObject p = o.optJSONObject("properties");
        if (p != null) {
            for (Iterator<String> it = p.keys(); it.hasNext();) {
                String k = it.next();
                a.properties.put(k, p.getString(k));
            }
        }
        return a;
    }
}
