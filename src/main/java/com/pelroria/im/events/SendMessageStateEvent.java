/*
 * Pairs one outgoing message with its send state and an exception, as passed to the constructor.
 * All three are final and exposed only through getters.
 */
package com.pelroria.im.events;

import com.pelroria.im.model.InstantMessage;

/**
 * The outcome of sending one message; the exception is set when sending failed.
 */
public class SendMessageStateEvent {

    private final InstantMessage message;
    private final InstantMessage.OutgoingMessageState state;
    private final Exception exception;

    public SendMessageStateEvent(InstantMessage message, InstantMessage.OutgoingMessageState state, Exception exception) {
        this.message = message;
        this.state = state;
        this.exception = exception;
    }

    public InstantMessage getMessage() {
        return message;
    }

    public InstantMessage.OutgoingMessageState getState() {
        return state;
    }

    public Exception getException() {
        return exception;
    }
}
