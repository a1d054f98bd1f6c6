/*
 * Carries RemoteService calls across a Function boundary as SparseArray messages whose slot 0 is
 * an integer command. When it wraps a local delegate, the proxy serves incoming apply calls from
 * that delegate. When it wraps a Function, it turns each getter into a command sent there and
 * converts the reply. Construction registers the proxy with a Function target via command -6.
 * Codes 1 to 7 select getName, getAddress, getType, getPort, getStatus, getLabel and getExtras,
 * and both ends must use the same table.
 */
package com.lorradex.ipc;

import android.util.SparseArray;

import java.util.Map;
import java.util.function.Function;

@com.lorradex.annotation.Tag(value = {0, 1, 947, 63})
public class RemoteProxy implements RemoteService, Function 
{
    public RemoteProxy(RemoteService delegate) 
    {
        this.delegate = delegate;
        init(delegate);
    }
    public RemoteProxy(Function function) 
    {
        this.remoteFunction = function;
        init(function);
    }
    /** 向对端登记本代理（命令 -6） */
    private void init(Object o)
    {
        // Registration puts -6 in slot 0 and this proxy in slot 1. A peer proxy stores slot 1 in
        // its proxyRef field.
        if(o != null && (o instanceof Function)) {
            SparseArray args = new SparseArray();
            args.put(0, -6);
            args.put(1, this);
            ((Function) o).apply(args);
        }
    }
    // Peer proxy received in slot 1 of a -6 registration.
    public Object proxyRef;
    public volatile Function remoteFunction;
    // Set by the delegate constructor; apply reads it for commands 1 to 7.
    public volatile RemoteService delegate;

    @Override
    public Object apply(Object object) {
        SparseArray params = (SparseArray) object;
        // Slot 0 must hold an Integer command; the cast unboxes it.
        int command = (int) params.get(0);
        switch (command) 
        {
            case 1:
                return delegate.getName();
            case 2:
                return delegate.getAddress();
            case 3:
                return delegate.getType();
            case 4:
                return delegate.getPort();
            case 5:
                return delegate.getStatus();
            case 6:
                return delegate.getLabel();
            case 7:
                return delegate.getExtras();
            case -6:
                // Registration stores the sender and returns null, which the sender's init
                // ignores.
                proxyRef = params.get(1);
                return null;
            default:
                return null;
        }
    }

    @Override
    public String getAddress() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 2);
        if(remoteFunction != null) 
        {
            Object o = remoteFunction.apply(args);
            // Text getters turn a missing reply or a missing function into "" instead of null.
            return o == null ? "" : (String) o;
        }
        return "";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        Object o = remoteFunction == null ? delegate : remoteFunction;
        // Compares against the wrapped function, else the delegate, else by identity; hashCode
        // picks the same object, so equal proxies hash alike.
        return (o == null) ? super.equals(obj) : obj.equals(o);
    }

    @Override
    public int hashCode() {
        Object o = remoteFunction == null ? delegate : remoteFunction;
        return (o == null) ? super.hashCode() : o.hashCode();
    }

    @Override
    public String getName() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 1);
        if(remoteFunction != null) 
        {
            Object o = remoteFunction.apply(args);
            return o == null ? "" : (String) o;
        }
        return "";
    }

    @Override
    public int getPort() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 4);
        if(remoteFunction != null) 
        {
            Object o = remoteFunction.apply(args);
            // A null reply becomes 0 rather than failing to unbox; a reply that is not an Integer
            // would throw ClassCastException.
            return o == null ? 0 : (int) o;
        }
        return 0;
    }

    @Override
    public String getType() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 3);
        if(remoteFunction != null) 
        {
            Object o = remoteFunction.apply(args);
            return o == null ? "" : (String) o;
        }
        return "";
    }

    @Override
    public String getStatus() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 5);
        if(remoteFunction != null) 
        {
            Object o = remoteFunction.apply(args);
            return o == null ? "" : (String) o;
        }
        return "";
    }

    @Override
    public String getLabel() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 6);
        if(remoteFunction != null) 
        {
            Object o = remoteFunction.apply(args);
            return o == null ? "" : (String) o;
        }
        return "";
    }

    @Override
    public Map getExtras() 
    {
        SparseArray args = new SparseArray();
        args.put(0, 7);
        if(remoteFunction != null) 
        {
            // Unlike the text getters, extras stay null when the reply or the function is missing.
            return (Map) remoteFunction.apply(args);
        }
        return null;
    }

}
