/*
 * Bridges AsyncStore calls across a message boundary. Built around a local target, it relays
 * incoming SparseArray messages to that target's fetch and delete. Built around a handler
 * Function, it encodes fetch and delete as messages with opcodes 1 and 2, and wraps the callback
 * in ForwardingStoreCallback. Either constructor announces this object to the other side with a -6
 * message, so the peer can record it in its proxyRef.
 */
package com.lorradex.cache2;

import android.util.SparseArray;

import com.lorradex.meta.ClassInfo;

import java.util.function.Function;

/**
 * Fetch and delete calls go to the target, or to the handler as messages; incoming messages go
 * to the target.
 */
@ClassInfo(tag = {0, 1, 1948, 125})
public class ForwardingAsyncStore implements AsyncStore,Function {

    // Each constructor sets only one of these fields; volatile makes later writes visible to all
    // threads.
    public volatile AsyncStore target;
    public volatile Function handler;


    public Object proxyRef;
    @Override
    public Object apply(Object message) {
        // The cast is unchecked. The message must be a SparseArray with an Integer in slot 0. For
        // opcodes 1 and 2 it also needs a String key in slot 1 and a callback Function or null in
        // slot 2, and the target must be non-null.
        SparseArray messages  = (SparseArray) message;
        switch ((int) messages.get(0)) {
            case -6:
                this.proxyRef = messages.get(1);
                break;
            case 1:
                target.fetch((String) messages.get(1),messages.get(2) == null ? null : new ForwardingStoreCallback((Function) messages.get(2)));
                break;
            case 2:
                target.delete((String) messages.get(1),messages.get(2) == null ? null : new ForwardingStoreCallback((Function) messages.get(2)));
                break;
            default:
                break;
        }
        return null;
    }

    public ForwardingAsyncStore(AsyncStore target) {
        this.target = target;
        // The -6 registration goes only to a target that is itself a Function.
        if(target != null && target instanceof Function) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            ((Function) target).apply(message);
        }
    }

    public ForwardingAsyncStore(Function handler) {
        this.handler = handler;
        if(handler != null) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            handler.apply(message);
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o == null)
            return false;
        if(handler == null && target == null)
            return super.equals(o);
        return o.equals(handler != null ? handler : target);
    }

    @Override
    public int hashCode() {
        // Hashes as the handler, else the target, else its own identity, which keeps it consistent
        // with equals.
        return (handler != null ? handler : (target != null ? target : super.hashCode())).hashCode();
    }

    @Override
    public void fetch(String uuid, StoreCallback callback) {
        // Nothing returns after the target call, so if both target and handler are set, both
        // receive the fetch. The callback is wrapped only on the message path.
        if(target != null)
            target.fetch(uuid, callback);
        SparseArray message;
        if(handler != null) {
            message = new SparseArray();
            message.put(0, 1);
            message.put(1, uuid);
            message.put(2, callback == null ? null : new ForwardingStoreCallback(callback));
            handler.apply(message);
        }
    }
    @Override
    public void delete(String uuid, StoreCallback callback) {
        if(target != null)
            target.delete(uuid, callback);
        SparseArray message;
        if(handler != null) {
            message = new SparseArray();
            message.put(0,2);
            message.put(1,uuid);
            message.put(2,callback == null ? null : new ForwardingStoreCallback(callback));
            handler.apply(message);
        }
    }
}
