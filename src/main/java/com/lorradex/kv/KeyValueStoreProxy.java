/*
 * Lets a peer drive a KeyValueStore through untyped messages: apply reads the code in slot 0, the
 * key from slot 1 when it is a String, and a value or default from slot 2. It then calls the
 * matching store method. When the store is itself a Function, the constructor sends it -6 carrying
 * this proxy.
 */
package com.lorradex.kv;

import android.util.SparseArray;

import java.util.Set;
import java.util.function.Function;

/**
 * Answers a peer's messages for a KeyValueStore: slot 0 holds the code, the next slots its
 * arguments. -6 registers the peer (slot 1), -5 returns the store, 1 put(key, value) by the
 * value's type, 2 get(key, default), 3 remove(key), 4 contains(key), 5 getAll, 6 clear,
 * 7 commit, 8 apply.
 */
public class KeyValueStoreProxy implements Function {
    public final KeyValueStore target;
    public Object ats_proxy_ref;

    public KeyValueStoreProxy(KeyValueStore target) {
        this.target = target;
        // A store that answers messages learns of its proxy through -6.
        if (target instanceof Function) {
            SparseArray<Object> message = new SparseArray<>();
            message.put(0, -6);
            message.put(1, this);
            ((Function) target).apply(message);
        }
    }

    public Object apply(Object message) {
        // Anything but a SparseArray with an Integer code yields null without touching the store.
        if (!(message instanceof SparseArray) || !(((SparseArray) message).get(0) instanceof Integer)) {
            return null;
        }
        SparseArray args = (SparseArray) message;
        // A non-String slot 1 gives a null key, which is passed to the store as is.
        String key = args.get(1) instanceof String ? (String) args.get(1) : null;
        Object value = args.get(2);
        switch ((Integer) args.get(0)) {
            case -6:
                ats_proxy_ref = args.get(1);
                break;
            case -5:
                return target;
            // The put overload is chosen by slot 2's runtime class. Anything unmatched is cast to
            // String, so null stores a null String while e.g. a Double throws ClassCastException.
            case 1:
                if (value instanceof Integer) {
                    target.put(key, (Integer) value);
                } else if (value instanceof Long) {
                    target.put(key, (Long) value);
                } else if (value instanceof Float) {
                    target.put(key, (Float) value);
                } else if (value instanceof Boolean) {
                    target.put(key, (Boolean) value);
                } else if (value instanceof Set) {
                    target.put(key, (Set<String>) value);
                } else {
                    target.put(key, (String) value);
                }
                break;
            case 2: {
                // Reads through getAll rather than a typed get, so the stored value returns with
                // its own type. Only a missing or null entry falls back to slot 2, e.g. a stored 5
                // with default "x" gives 5.
                Object stored = target.getAll().get(key);
                return stored != null ? stored : value;
            }
            case 3:
                target.remove(key);
                break;
            case 4:
                return target.contains(key);
            case 5:
                return target.getAll();
            case 6:
                target.clear();
                break;
            case 7:
                target.commit();
                break;
            case 8:
                target.apply();
                break;
        }
        // Write codes, -6 and unknown codes all answer null.
        return null;
    }
}
