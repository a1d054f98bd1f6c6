/*
 * Stands in for a CacheSource on either side of a message boundary. When it holds a target, it
 * runs open, remove, purge and clearAll directly on that target and answers incoming SparseArray
 * messages by calling those same methods. When it holds only a handler, it encodes each call as a
 * message with opcodes 1 to 4 and turns a reply from open into a ForwardingCacheEditor. The
 * constructors register this object with the peer through a -6 message. A -4 message can later
 * move it from a target to a handler.
 */
package com.lorradex.cache2;

import android.util.SparseArray;

import com.lorradex.meta.ClassInfo;

import java.util.function.Function;

@ClassInfo(tag = {0, 1, 1948, 93})
public class ForwardingCache implements CacheSource , Function{

    // Only one delegate is used at a time: every method checks target first, and -4 clears target
    // when it installs a handler.
    public volatile CacheSource target;
    public volatile Function handler;

    public ForwardingCache(CacheSource target) {
        this.target = target;
        if(target != null && target instanceof Function) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            ((Function) target).apply(message);
        }
    }

    public ForwardingCache(Function handler) {
        this.handler = handler;
        if(handler != null) {
            SparseArray message = new SparseArray();
            message.put(0, -6);
            message.put(1, this);
            handler.apply(message);
        }
    }


    public Object proxyRef;
    // -5 returns the current delegate, -4 switches to a new function handler.
    @Override
    public Object apply(Object message) {
        // When there is no target, every incoming message is ignored and gets a null reply,
        // including -6 and -4, so an instance built with only a handler never acts on messages.
        if(target == null)
            return null;
        if(message instanceof SparseArray) {
            SparseArray messages = (SparseArray) message;
            Object opcode = messages.get(0);
            if(opcode instanceof Integer) {
                switch ((int) opcode) {
                    case -6:
                        this.proxyRef = messages.get(1);
                        break;
                    case -5:
                        // Target is non-null at this point, so -5 always returns the target.
                        return target == null ? handler : target;
                    case -4:
                        Function f = (Function) messages.get(1);
                        // A null function in slot 1 leaves both delegates unchanged. Otherwise the
                        // handler replaces the target, and from then on apply returns null for
                        // every message because target is null.
                        if(f != null) {
                            handler = f;
                            target = null;
                        }
                        break;
                    case 1:
                        Function f1 = (Function) messages.get(1);
                        CacheEditor editor = open(f1 == null ? null : new ForwardingCacheRequest(f1));
                        // Replies null when open yields no editor.
                        return editor == null ? null : new ForwardingCacheEditor(editor);
                    case 2:
                        Function f2 = (Function) messages.get(1);
                        remove(f2 == null ? null : new ForwardingCacheRequest(f2));
                        break;
                    case 3:
                        Function f3 = (Function) messages.get(1);
                        purge(f3 == null ? null : new ForwardingCacheRequest(f3));
                        break;
                    case 4:
                        clearAll();
                        break;
                    default:
                        break;
                }
            }
        }
        return null;
    }
    @Override
    public boolean equals(Object o) {
        // Equality is passed on to the delegate. For wrappers a and b around the same handler h,
        // a.equals(b) calls b.equals(h), which becomes h.equals(h) and is true. A wrapper also
        // equals its bare delegate whenever the delegate equals itself.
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
    public CacheEditor open(CacheRequest request) {
        // Reads the volatile field once into a local, so a concurrent -4 switch cannot change the
        // delegate partway through this call.
        CacheSource target = this.target;
        if(target != null)
            return target.open(request);
        // With no target, the request is wrapped in ForwardingCacheRequest so the peer can query
        // it as a Function.
        SparseArray message = new SparseArray();
        message.put(0,1);
        message.put(1,request == null ? null : new ForwardingCacheRequest(request));
        Function handler = this.handler;
        if(handler == null)
            return null;
        Object result = handler.apply(message);
        // The reply must be a Function and is wrapped in ForwardingCacheEditor; a null reply stays
        // null.
        return result == null ? null : new ForwardingCacheEditor((Function) result);
    }

    @Override
    public void remove(CacheRequest request) {
        CacheSource target = this.target;
        // remove and purge return right after the target call, so the handler never sees a call
        // while a target is set. ForwardingAsyncStore differs: it notifies both.
        if(target != null) {
            target.remove(request);
            return;
        }
        SparseArray message = new SparseArray();
        message.put(0,2);
        message.put(1,request == null ? null : new ForwardingCacheRequest(request));
        Function handler = this.handler;
        if(handler != null)
            handler.apply(message);
    }

    @Override
    public void purge(CacheRequest request) {
        CacheSource target = this.target;
        if(target != null) {
            target.purge(request);
            return;
        }
        SparseArray message = new SparseArray();
        message.put(0,3);
        message.put(1,request == null ? null : new ForwardingCacheRequest(request));
        Function handler = this.handler;
        if(handler != null)
            handler.apply(message);
    }

    @Override
    public void clearAll() {
        CacheSource target = this.target;
        if(target != null)
            target.clearAll();
        else {
            // Opcode 4 carries no arguments, and any reply is discarded.
            SparseArray message = new SparseArray();
            message.put(0, 4);
            Function handler = this.handler;
            if (handler != null)
                handler.apply(message);
        }
    }
}
