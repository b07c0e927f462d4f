/*
 * Holds a user-facing error message, with the throwable it came from when there is one.
 */
package com.pelroria.im.network;

/**
 * An error to show the user. Deliberately not a Throwable: SetStatusActivity tells the two apart.
 */
public class JTExceptionInfo {

    private final Throwable cause;
    private final String errorMessage;

    public JTExceptionInfo(Throwable cause) {
        this.cause = cause;
        String msg = cause == null ? null : cause.getMessage();
        // The message falls back to the exception's simple class name, so a bare new IOException()
        // gives "IOException", and a null cause gives "Unknown error".
        this.errorMessage = msg != null ? msg : (cause == null ? "Unknown error" : cause.getClass().getSimpleName());
    }

    public JTExceptionInfo(String errorMessage) {
        this.cause = null;
        this.errorMessage = errorMessage;
    }

    public Throwable getCause() {
        return cause;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "JTExceptionInfo[" + errorMessage + "]";
    }
}
