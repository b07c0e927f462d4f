package com.pelroria.im.network;

import com.pelroria.im.util.Log;

/**
 * Hands the answer of one named request to its Callback.OnResponse. A failed transport, or an
 * exception from call(Packet), reaches call(JTExceptionInfo) instead.
 */
public class InvocationBasedPacketHandler {

    private final Callback.OnResponse onResponse;
    private final String name;

    public InvocationBasedPacketHandler(Callback.OnResponse onResponse, String name) {
        this.onResponse = onResponse;
        this.name = name;
    }

    public void handle(Packet packet) {
        try {
            onResponse.call(packet);
        } catch (Exception e) {
            if (Log.errorEnabled()) {
                Log.e("InvocationBasedPacketHandler", name + " failed", e);
            }
            onResponse.call(new JTExceptionInfo(e));
        }
    }

    public void handleError(Exception e) {
        onResponse.call(new JTExceptionInfo(e));
    }
}
