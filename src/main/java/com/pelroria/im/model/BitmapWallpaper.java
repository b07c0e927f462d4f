package com.pelroria.im.model;

/** A background picture shipped with the app; ids ending in "_dark" are dark pictures. */
public class BitmapWallpaper extends Wallpaper {
    private final int resource;

    public BitmapWallpaper(String id, int resource) {
        super(id);
        this.resource = resource;
    }

    public int getResource() {
        return resource;
    }

    @Override
    public boolean isDark() {
        return getWallpaperId().endsWith("_dark");
    }
}
