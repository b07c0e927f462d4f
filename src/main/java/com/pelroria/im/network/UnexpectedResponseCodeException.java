package com.pelroria.im.network;

/**
 * The gateway answered with an HTTP status other than 200 (410: the session is unknown or expired).
 */
public class UnexpectedResponseCodeException extends Exception {
    public static final int SESSION_GONE = 410;

    private final int responseCode;

    public UnexpectedResponseCodeException(int responseCode) {
        super("Unexpected response code " + responseCode);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
