/*
 * Keeps the user's chosen background as one file in the app's files directory and reads it back in
 * full as raw bytes; it always reports itself as light.
 */
package com.pelroria.im.model;

import com.pelroria.im.PelroriaIM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** The user's own picture, kept in the app's files as custom_wallpaper. */
public class CustomWallpaper extends Wallpaper {
    private static final String FILE_NAME = "custom_wallpaper";

    public CustomWallpaper() {
        super(CUSTOM);
    }

    private static File file() {
        return new File(PelroriaIM.getInstance().getFilesDir(), FILE_NAME);
    }

    /** The encoded picture, or null if none was set. */
    public byte[] getImageData() {
        File f = file();
        if (!f.exists()) return null;
        byte[] data = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int n = 0;
            while (n < data.length) {
                // A single read may return fewer bytes than asked for, so the loop repeats; a
                // negative count means end of stream.
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            return data;
        } catch (IOException e) {
            // Any read error yields null, the same as when no picture is set.
            return null;
        }
    }

    @Override
    public boolean isDark() {
        return false;
    }
}
