/*
 * Carries RemoteListService calls across a Function boundary as SparseArray messages, with slot 0
 * holding an integer command code. A proxy built on a local delegate answers incoming apply calls
 * by calling that delegate. A proxy built on a Function sends each interface call as a command to
 * it and unpacks the reply. Both constructors register the new proxy with the wrapped object
 * through command -6 when that object is a Function. Codes 1 to 5 map to getRecords, getSummaries,
 * isActive, isEnabled and isReady, and both sides must keep the same mapping.
 */
package com.lorradex.ipc;

import android.util.SparseArray;

import java.util.List;
import java.util.function.Function;

@com.lorradex.annotation.Tag(value = {0, 1, 947, 124})
public class RemoteListProxy implements RemoteListService, Function 
{
    public RemoteListProxy(RemoteListService delegate) 
    {
        this.delegate = delegate;
        init(delegate);
    }
    public RemoteListProxy(Function function) 
    {
        this.remoteFunction = function;
        init(function);
    }
    /** 向对端登记本代理（命令 -6） */
    private void init(Object o)
    {
        // Slot 0 = -6 and slot 1 = this proxy. The receiving proxy keeps slot 1 in proxyRef.
        if(o != null && (o instanceof Function)) {
            SparseArray args = new SparseArray();
            args.put(0, -6);
            args.put(1, this);
            ((Function) o).apply(args);
        }
    }
    // Set from slot 1 of a -6 message; it holds the peer proxy that registered with this one.
    public Object proxyRef;
    // Set by the Function constructor; while null, each interface method returns null or false
    // without sending anything.
    public volatile Function remoteFunction;
    public volatile RemoteListService delegate;

    @Override
    public Object apply(Object object) {
        SparseArray params = (SparseArray) object;
        // Slot 0 must hold an Integer; the cast unboxes it for the switch.
        int command = (int) params.get(0);
        switch (command) 
        {
            case 1:
                return delegate.getRecords();
            case 2:
                return delegate.getSummaries();
            case 3:
                return delegate.isActive();
            case 4:
                return delegate.isEnabled();
            case 5:
                return delegate.isReady();
            case -6:
                proxyRef = params.get(1);
                return null;
            default:
                return null;
        }
    }

    @Override
    public List getSummaries() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 2);
        if(remoteFunction != null) 
        {
            return (List) remoteFunction.apply(args);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Equality and hash follow the remote function if present, else the delegate, else
        // identity, so two proxies around the same target compare equal.
        Object o = remoteFunction == null ? delegate : remoteFunction;
        return (o == null) ? super.equals(obj) : obj.equals(o);
    }

    @Override
    public int hashCode() {
        Object o = remoteFunction == null ? delegate : remoteFunction;
        return (o == null) ? super.hashCode() : o.hashCode();
    }

    @Override
    public List getRecords() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 1);
        if(remoteFunction != null) 
        {
            return (List) remoteFunction.apply(args);
        }
        return null;
    }

    @Override
    public boolean isEnabled() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 4);
        if(remoteFunction != null) 
        {
            Object o = remoteFunction.apply(args);
            // A null reply becomes false rather than failing to unbox.
            return o == null ? false : (boolean) o;
        }
        return false;
    }

    @Override
    public boolean isActive() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 3);
        if(remoteFunction != null) 
        {
            Object o = remoteFunction.apply(args);
            return o == null ? false : (boolean) o;
        }
        return false;
    }

    @Override
    public boolean isReady() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 5);
        if(remoteFunction != null) 
        {
            Object o = remoteFunction.apply(args);
            return o == null ? false : (boolean) o;
        }
        return false;
    }

}
