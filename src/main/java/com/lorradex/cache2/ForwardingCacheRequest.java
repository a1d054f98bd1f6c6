/*
 * Lets a CacheRequest be read across a Function boundary with SparseArray messages, opcode at
 * index 0. A target-backed instance answers opcodes 1 to 4 by calling the matching getter and
 * returning its value; a handler-backed instance implements each getter by sending an
 * argument-less message and casting the reply. Each constructor sends -6 with itself to the peer,
 * and a received -6 is kept in proxyRef.
 */
package com.lorradex.cache2;

import android.util.SparseArray;

import java.util.function.Function;

/**
 * Bridges a CacheRequest across the Function message protocol: 1 path, 2 key, 3 slot, 4 length.
 */
public class ForwardingCacheRequest implements CacheRequest, Function {

    public volatile CacheRequest target;
    public volatile Function handler;

    public Object proxyRef;
    @Override
    public Object apply(Object message) {
        SparseArray messages = (SparseArray) message;
        switch ((int) messages.get(0)) {
            case -6:
                this.proxyRef = messages.get(1);
                break;
            case 1:
                return target.getPath();
            case 2:
                return target.getKey();
            case 3:
                return target.getSlot();
            case 4:
                return target.getLength();
            default:
                break;
        }
        return null;
    }

    public ForwardingCacheRequest(CacheRequest target) {
        this.target = target;
        if(target instanceof Function) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            ((Function) target).apply(message);
        }
    }

    public ForwardingCacheRequest(Function handler) {
        this.handler = handler;
        if(handler != null) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            handler.apply(message);
        }
    }

    private Object call(int opcode) {
        SparseArray message = new SparseArray();
        message.put(0, opcode);
        // A missing handler yields null, which getPath and getKey return as is.
        return handler == null ? null : handler.apply(message);
    }

    @Override
    public String getPath() {
        return target != null ? target.getPath() : (String) call(1);
    }

    @Override
    public String getKey() {
        return target != null ? target.getKey() : (String) call(2);
    }

    @Override
    public int getSlot() {
        Object result = target != null ? target.getSlot() : call(3);
        // A null reply becomes 0, so a handler answering null to opcode 3 gives slot 0; a reply
        // that is not an Integer fails the cast with ClassCastException.
        return result == null ? 0 : (int) result;
    }

    @Override
    public int getLength() {
        Object result = target != null ? target.getLength() : call(4);
        return result == null ? 0 : (int) result;
    }
}
