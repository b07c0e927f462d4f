/*
 * Builds each text colour's resource name from the current theme preference on every call, so a
 * theme change applies at once. For theme x, "primary" reads theme_x_text_primary, and a missing
 * resource gives id 0 and the hard-coded fallback.
 */
package com.pelroria.im.model;

import android.graphics.Color;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.preference.Preferences;

/** The text colours of the current theme (the theme preference): theme_&lt;theme&gt;_text_* colours. */
public class Theme {

    private static int color(String name, int fallback) {
        PelroriaIM app = PelroriaIM.getInstance();
        int res = app.getResources().getIdentifier("theme_" + Preferences.getTheme() + "_text_" + name,
                "color", app.getPackageName());
        return res == 0 ? fallback : app.getResources().getColor(res);
    }

    public static int getPrimaryTextColor() {
        return color("primary", Color.BLACK);
    }

    public static int getSecondaryTextColor() {
        return color("secondary", Color.DKGRAY);
    }

    public static int getBlueTextColor() {
        return color("blue", Color.rgb(0x1a, 0x4f, 0x9c));
    }
}
