/*
 * Mirrors an EntryInfo across a message boundary, using the same eight opcodes in both directions:
 * 1 timestamp, 2 slot, 3 hasSlot, 4 isLocked, 5 file, 6 isValid, 7 length and 8 hasData. When it
 * wraps a target, it answers incoming SparseArray messages by calling the matching getter and
 * returning the boxed value. When it wraps a handler, each getter sends the matching opcode and
 * unboxes the reply. The constructors register the wrapper with the peer through a -6 message.
 */
package com.lorradex.cache2;

import android.util.SparseArray;

import com.lorradex.meta.ClassInfo;

import java.io.File;
import java.util.function.Function;

@ClassInfo(tag = {0, 1, 1948, 21})
public class ForwardingEntryInfo implements EntryInfo,Function {

    // Getters prefer target; the handler is used only while target is null.
    public volatile EntryInfo target;
    public volatile Function handler;


    public Object proxyRef;
    @Override
    public Object apply(Object message) {
        // The cast is unchecked. A message that is not a SparseArray, or has a null or non-Integer
        // slot 0, throws. Opcodes 1 to 8 need a non-null target.
        SparseArray messages  = (SparseArray) message;
        switch ((int) messages.get(0)) {
            case -6:
                this.proxyRef = messages.get(1);
                break;
            case 1:
                // Primitive results come back boxed, for example a Long for the timestamp, and the
                // handler side casts them back.
                return target.getTimestamp();
            case 2:
                return target.getSlot();
            case 3:
                return target.hasSlot();
            case 4:
                return target.isLocked();
            case 5:
                return target.getFile();
            case 6:
                return target.isValid();
            case 7:
                return target.getLength();
            case 8:
                return target.hasData();
            default:
                break;
        }
        return null;
    }



    public ForwardingEntryInfo(EntryInfo target) {
        this.target = target;
        // The -6 registration goes only to a target that is itself a Function.
        if(target != null && target instanceof Function) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            ((Function) target).apply(message);
        }
    }

    public ForwardingEntryInfo(Function handler) {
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
        // super.hashCode() is boxed to an Integer, and the hashCode of an Integer is that same
        // int, so a wrapper with no delegate keeps its identity hash.
        return (handler != null ? handler : (target != null ? target : super.hashCode())).hashCode();
    }

    @Override
    public long getTimestamp() {
        if(target != null)
            return target.getTimestamp();
        SparseArray message;
        // A target answers directly; with neither a target nor a handler, or a null reply, the
        // getters fall back to 0, false or null.
        if(handler != null) {
            message = new SparseArray();
            message.put(0,1);
            Object result = handler.apply(message);
            // The reply must be a boxed Long; a boxed Integer would fail this cast.
            return result == null ? 0 : (long) result;
        }
        return 0;
    }

    @Override
    public boolean hasSlot() {
        if(target != null)
            return target.hasSlot();
        SparseArray message;
        if(handler != null) {
            message = new SparseArray();
            message.put(0,3);
            Object result = handler.apply(message);
            // A null reply reads as false; any other reply must be a Boolean.
            return result == null ? false : (boolean) result;
        }
        return false;
    }

    @Override
    public boolean isLocked() {
        if(target != null)
            return target.isLocked();
        SparseArray message;
        if(handler != null) {
            message = new SparseArray();
            message.put(0,4);
            Object result = handler.apply(message);
            return result == null ? false : (boolean) result;
        }
        return false;
    }

    @Override
    public int getSlot() {
        if(target != null)
            return target.getSlot();
        SparseArray message;
        if(handler != null) {
            message = new SparseArray();
            message.put(0,2);
            Object result = handler.apply(message);
            // The reply must be a boxed Integer; a null reply reads as slot 0.
            return result == null ? 0 : (int) result;
        }
        return 0;
    }

    @Override
    public File getFile() {
        if(target != null)
            return target.getFile();
        SparseArray message;
        if(handler != null) {
            message = new SparseArray();
            message.put(0,5);
            // Unlike the other getters, this reply is cast directly, so a null reply is returned
            // as null and any other reply must be a File.
            return (File) handler.apply(message);
        }
        return null;
    }

    @Override
    public boolean isValid() {
        if(target != null)
            return target.isValid();
        SparseArray message;
        if(handler != null) {
            message = new SparseArray();
            message.put(0,6);
            Object result = handler.apply(message);
            return result == null ? false : (boolean) result;
        }
        return false;
    }

    @Override
    public int getLength() {
        if(target != null)
            return target.getLength();
        SparseArray message;
        if(handler != null) {
            message = new SparseArray();
            message.put(0,7);
            Object result = handler.apply(message);
            // A null reply reads as length 0, which matches hasData reporting no data.
            return result == null ? 0 : (int) result;
        }
        return 0;
    }

    @Override
    public boolean hasData() {
        if(target != null)
            return target.hasData();
        SparseArray message;
        if(handler != null) {
            message = new SparseArray();
            message.put(0,8);
            Object result = handler.apply(message);
            return result == null ? false : (boolean) result;
        }
        return false;
    }
}
