package com.pelroria.im.network;

/**
 * The device has no network connection.
 */
public class OutOfCoverageException extends Exception {
    private static final long serialVersionUID = 1L;

    public OutOfCoverageException(String message) {
        super(message);
    }
}
