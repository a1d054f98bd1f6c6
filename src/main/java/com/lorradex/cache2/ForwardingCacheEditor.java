/*
 * Lets a CacheEditor be driven across a boundary where only java.util.function.Function is shared,
 * using SparseArray messages with the opcode at index 0 and the argument at 1. Built around a
 * target, it calls the target directly and answers incoming messages by calling it; built around a
 * handler, it turns each setter call into a message to the handler. Either constructor sends -6
 * with itself to a peer that is a Function, and apply keeps the sender of a -6 in proxyRef.
 */
package com.lorradex.cache2;

import android.util.SparseArray;

import java.util.function.Function;

/**
 * Bridges a CacheEditor across the Function message protocol: 1 setCacheKey, 2 setPath,
 * 3 setEntryInfo (the entry crosses as a Function and is rewrapped in ForwardingEntryInfo).
 */
public class ForwardingCacheEditor implements CacheEditor, Function {

    public volatile CacheEditor target;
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
                target.setCacheKey((String) messages.get(1));
                break;
            case 2:
                target.setPath((String) messages.get(1));
                break;
            case 3:
                Function f = (Function) messages.get(1);
                target.setEntryInfo(f == null ? null : new ForwardingEntryInfo(f));
                break;
            default:
                break;
        }
        return null;
    }

    public ForwardingCacheEditor(CacheEditor target) {
        this.target = target;
        if(target instanceof Function) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            ((Function) target).apply(message);
        }
    }

    public ForwardingCacheEditor(Function handler) {
        this.handler = handler;
        if(handler != null) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            handler.apply(message);
        }
    }

    private void send(int opcode, Object argument) {
        SparseArray message = new SparseArray();
        message.put(0, opcode);
        message.put(1, argument);
        // With no handler set, the message is dropped without notice.
        if(handler != null)
            handler.apply(message);
    }

    @Override
    public void setCacheKey(String cacheKey) {
        if(target != null)
            target.setCacheKey(cacheKey);
        else
            send(1, cacheKey);
    }

    @Override
    public void setPath(String path) {
        if(target != null)
            target.setPath(path);
        else
            send(2, path);
    }

    @Override
    public void setEntryInfo(EntryInfo entryInfo) {
        // On the target path the EntryInfo passes unchanged; only the message path wraps it in
        // ForwardingEntryInfo before sending, and null stays null.
        if(target != null)
            target.setEntryInfo(entryInfo);
        else
            send(3, entryInfo == null ? null : new ForwardingEntryInfo(entryInfo));
    }
}
