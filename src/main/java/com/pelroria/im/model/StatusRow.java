/*
 * One status screen row: a fixed mode and message plus a settable placeholder flag. It is
 * Serializable so it can travel in an Intent.
 */
package com.pelroria.im.model;

import java.io.Serializable;

/** One row of the status screen: a mode with its message; travels in an Intent. */
public class StatusRow implements Serializable {
    /**
     * A fixed id keeps a serialized row readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final Mode mode;
    private final String statusMessage;
    private final boolean custom;
    private boolean customMessagePlaceHolder;

    public StatusRow(Mode mode, String statusMessage, boolean custom) {
        this.mode = mode;
        this.statusMessage = statusMessage;
        this.custom = custom;
    }

    public Mode getMode() {
        return mode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isCustomMessagePlaceHolder() {
        return customMessagePlaceHolder;
    }

    public void setCustomMessagePlaceHolder(boolean placeHolder) {
        customMessagePlaceHolder = placeHolder;
    }
}
