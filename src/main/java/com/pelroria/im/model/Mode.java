package com.pelroria.im.model;

import android.content.res.Resources;

import com.pelroria.im.R;

/**
 * Presence modes. An enum, so a Mode read back from an Intent or a StatusRow is its own constant.
 * The int code is the one stored and sent on the wire.
 */
public enum Mode {
    MODE_OFFLINE(0, R.string.mode_offline),
    MODE_AVAILABLE(1, R.string.mode_available),
    MODE_AWAY(2, R.string.mode_away),
    MODE_BUSY(3, R.string.mode_busy),
    MODE_INVISIBLE(4, R.string.mode_invisible),
    MODE_IDLE(5, R.string.mode_idle);

    private final int code;
    private final int displayRes;

    Mode(int code, int displayRes) {
        this.code = code;
        this.displayRes = displayRes;
    }

    public int getMode() {
        return code;
    }

    public boolean isOnline() {
        return this != MODE_OFFLINE;
    }

    /** The mode with this code; unknown codes count as offline. */
    public static Mode fromInt(int code) {
        for (Mode m : values()) {
            if (m.code == code) return m;
        }
        return MODE_OFFLINE;
    }

    public static String convertToDisplayStringMode(Mode mode, Resources res) {
        return res.getString((mode == null ? MODE_OFFLINE : mode).displayRes);
    }
}
