/*
 * Turns the stored wallpaper id into a subclass: the custom picture, a bitmap drawable if its
 * resource exists, or a colour. Any other id, including null or a bitmap_ id with no drawable,
 * falls back to light grey. The current wallpaper is rebuilt from the preference on every call.
 */
package com.pelroria.im.model;

import android.graphics.Color;
import android.preference.PreferenceManager;

import com.pelroria.im.Constants;
import com.pelroria.im.PelroriaIM;

/**
 * A chat background. The wallpaper preference holds its id: "color_&lt;name&gt;" (a plain colour),
 * "bitmap_&lt;name&gt;" (the drawable wallpaper_&lt;name&gt;) or "custom" (the user's own picture).
 */
public abstract class Wallpaper {
    public static final String COLOR_LIGHTGRAY = "color_lightgray";
    public static final String COLOR_WHITE = "color_white";
    public static final String COLOR_BLACK = "color_black";
    public static final String CUSTOM = "custom";

    private final String id;

    protected Wallpaper(String id) {
        this.id = id;
    }

    public String getWallpaperId() {
        return id;
    }

    public abstract boolean isDark();

    public static String getCurrentWallpaperId() {
        return PreferenceManager.getDefaultSharedPreferences(PelroriaIM.getInstance())
                .getString(Constants.PREF_CHATS_WALLPAPER, COLOR_LIGHTGRAY);
    }

    public static Wallpaper getCurrentWallpaper() {
        return getWallpaperFromId(getCurrentWallpaperId());
    }

    public static boolean isDarkWallpaper() {
        return getCurrentWallpaper().isDark();
    }

    /** The wallpaper of an id; an unknown id gives light grey. */
    public static Wallpaper getWallpaperFromId(String id) {
        // equals on the constant makes a null id safe here.
        if (CUSTOM.equals(id)) return new CustomWallpaper();
        if (id != null && id.startsWith("bitmap_")) {
            PelroriaIM app = PelroriaIM.getInstance();
            // "bitmap_" is 7 characters, so "bitmap_x" looks up the drawable wallpaper_x, and
            // getIdentifier returns 0 when it is missing.
            int res = app.getResources().getIdentifier("wallpaper_" + id.substring(7), "drawable", app.getPackageName());
            if (res != 0) return new BitmapWallpaper(id, res);
        }
        if (COLOR_WHITE.equals(id)) return new ColorWallpaper(id, Color.WHITE);
        if (COLOR_BLACK.equals(id)) return new ColorWallpaper(id, Color.BLACK);
        // The fallback carries the id COLOR_LIGHTGRAY, so getWallpaperId can differ from the id
        // that was asked for.
        return new ColorWallpaper(COLOR_LIGHTGRAY, Color.LTGRAY);
    }
}
