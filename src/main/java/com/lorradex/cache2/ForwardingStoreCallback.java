/*
 * Carries a StoreCallback, which declares no methods, across a Function boundary, so the -6
 * handshake is the whole protocol: each constructor sends -6 with itself to a peer that is a
 * Function, and apply keeps the sender of a -6 in proxyRef and returns null for every message.
 */
package com.lorradex.cache2;

import android.util.SparseArray;

import java.util.function.Function;

/** Bridges a StoreCallback across the Function message protocol; it only registers peers (-6). */
public class ForwardingStoreCallback implements StoreCallback, Function {

    public Object proxyRef;
    @Override
    public Object apply(Object message) {
        SparseArray messages = (SparseArray) message;
        if((int) messages.get(0) == -6)
            this.proxyRef = messages.get(1);
        return null;
    }

    /**
     * The target itself is not stored; only the handshake reaches it.
     */
    public ForwardingStoreCallback(StoreCallback target) {
        if(target instanceof Function) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            ((Function) target).apply(message);
        }
    }

    public ForwardingStoreCallback(Function handler) {
        if(handler != null) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            handler.apply(message);
        }
    }
}
