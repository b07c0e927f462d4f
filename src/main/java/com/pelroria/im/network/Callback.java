package com.pelroria.im.network;

/**
 * Callbacks of a gateway request.
 */
public interface Callback {

    /** Receives the answer of one request, or the error that ended it. */
    public interface OnResponse {
        public void call(Packet packet) throws Exception;

        public void call(JTExceptionInfo exceptionInfo);
    }
}
