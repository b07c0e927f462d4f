/*
 * Holds the state shared by every kind of account: user name, nickname, presence mode, status text
 * and a string property map, plus the icon lookup. Subclasses supply getKey and getService. The
 * key also names the cached icon entry, so accounts with equal keys share one icon. The property
 * map is locked on its own monitor for each read and write, separately from any lock on the
 * account.
 */
package com.pelroria.im.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.pelroria.im.Constants;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;

import java.util.HashMap;
import java.util.Map;

/** What the user's accounts, buddies and rooms share: name, service, presence, properties, icon. */
public abstract class Account {
    protected String username;
    protected String nickname;
    protected Mode mode = Mode.MODE_OFFLINE;
    protected String statusMessage;
    /**
     * Accessed only while holding this map's monitor; BuddyAccount.update also takes the source
     * map's monitor while it copies entries.
     */
    protected final Map<String, String> properties = new HashMap<String, String>();

    public abstract String getKey();

    public abstract String getService();

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickName(String nickname) {
        this.nickname = nickname;
    }

    /** The name shown: the nickname, else the display name property, else the user name. */
    public String getDisplay() {
        // Blank strings count as absent, so a nickname of only spaces falls through to the display
        // name property, and then to the user name.
        if (nickname != null && nickname.trim().length() > 0) return nickname;
        String dn = getExtendedProperty(Constants.PROPERTY_DISPLAYNAME);
        if (dn != null && dn.trim().length() > 0) return dn;
        return username;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        // A null argument is stored as offline, so a mode set here is never null and isOnline
        // always has a value to compare.
        this.mode = mode == null ? Mode.MODE_OFFLINE : mode;
    }

    public boolean isOnline() {
        return getMode() != Mode.MODE_OFFLINE;
    }

    public String getStatusMessage() {
        // Callers get an empty string instead of null when no status is set.
        return statusMessage == null ? "" : statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getExtendedProperty(String key) {
        synchronized (properties) {
            return properties.get(key);
        }
    }

    public String getProperty(String key) {
        return getExtendedProperty(key);
    }

    public void setProperty(String key, String value) {
        synchronized (properties) {
            // A null value deletes the key, so this method never stores null values;
            // removeExtendedProperty relies on this.
            if (value == null) properties.remove(key);
            else properties.put(key, value);
        }
    }

    public void removeExtendedProperty(String key) {
        setProperty(key, null);
    }

    public String getIconCacheKey() {
        return "icon:" + getKey();
    }

    /** The cached icon, else one decoded from the base64 icon data property, else the app icon. */
    public Bitmap iconForDisplay() {
        // Lookup order is the icon cached under "icon:" plus the key, then a decode of the base64
        // property, then the shared "icon:default" entry, then the app icon decoded from
        // resources.
        Bitmap bmp = ExternalImage.getBitmapForCacheKey(getIconCacheKey());
        if (bmp == null) {
            String data = getExtendedProperty(Constants.PROPERTY_BUDDY_ICON_DATA);
            if (data != null && data.length() > 0) {
                try {
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (IllegalArgumentException e) {
                    bmp = null;
                }
                // Only a successful decode is cached, so data that fails to decode is decoded
                // again on every call.
                if (bmp != null) ExternalImage.cache(getIconCacheKey(), bmp);
            }
        }
        if (bmp == null) bmp = ExternalImage.getBitmapForCacheKey("icon:default");
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(PelroriaIM.getInstance().getResources(), R.drawable.icon);
            ExternalImage.cache("icon:default", bmp);
        }
        return bmp;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getKey() + "," + mode + "]";
    }
}
