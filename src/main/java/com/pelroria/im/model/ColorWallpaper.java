/*
 * A solid-colour background whose darkness comes from its weighted brightness.
 */
package com.pelroria.im.model;

import android.graphics.Color;

public class ColorWallpaper extends Wallpaper {
    private final int color;

    public ColorWallpaper(String id, int color) {
        super(id);
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean isDark() {
        // Example: pure red gives 255*299 = 76245, under 128000, so it counts as dark.
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
    }
}
