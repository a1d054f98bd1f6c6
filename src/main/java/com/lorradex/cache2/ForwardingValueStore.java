/*
 * Relays ValueStore.put across a message boundary. On the handler side, put becomes a message with
 * opcode 1, the index in slot 1 and the value in slot 2. On the target side, an incoming opcode-1
 * message is unpacked into target.put. The constructors announce the wrapper to the peer with -6.
 */
package com.lorradex.cache2;

import android.util.SparseArray;

import com.lorradex.meta.ClassInfo;

import java.util.function.Function;

/**
 * Put calls go to the target, or to the handler as messages; incoming messages go to the target.
 */
@ClassInfo(tag = {0, 1, 1948, 62})
public class ForwardingValueStore implements ValueStore,Function {


    public volatile ValueStore target;
    public volatile Function handler;

    public Object proxyRef;
    @Override
    public Object apply(Object message) {
        SparseArray messages  = (SparseArray) message;
        switch ((int) messages.get(0)) {
            case -6:
                this.proxyRef = messages.get(1);
                break;
            case 1:
                // Slot 1 must hold a boxed Integer and the target must be non-null. The value in
                // slot 2 is passed on as it is, null included.
                target.put((int)messages.get(1), messages.get(2));
                break;
            default:
                break;
        }
        return null;
    }



    public ForwardingValueStore(ValueStore target) {
        this.target = target;
        // The -6 registration goes only to a target that is itself a Function.
        if(target != null && target instanceof Function) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            ((Function) target).apply(message);
        }
    }

    public ForwardingValueStore(Function handler) {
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
        return (handler != null ? handler : (target != null ? target : super.hashCode())).hashCode();
    }

    @Override
    public void put(int index, Object value) {
        // If both delegates are set, both receive the put. The index is boxed into slot 1 of the
        // message.
        if(target != null)
            target.put(index, value);
        SparseArray message;
        if(handler != null) {
            message = new SparseArray();
            message.put(0,1);
            message.put(1,index);
            message.put(2,value);
            handler.apply(message);
        }
    }
}
