package com.pelroria.im.network;

/**
 * The device has no network connection.
 */
public class OutOfCoverageException extends Exception {

    public OutOfCoverageException(String message) {
        super(message);
    }
}
