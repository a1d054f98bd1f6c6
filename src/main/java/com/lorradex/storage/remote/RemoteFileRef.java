/*
 * Makes a CacheEntry usable across the message boundary in both directions. Wrapping a local
 * entry, it answers SparseArray messages 1 (getFile) and 2 (getSize) from the delegate; wrapping a
 * peer Function, its getFile and getSize send those same ids and unpack the reply. Either
 * constructor first sends a -6 message carrying this wrapper to the wrapped object when it accepts
 * messages.
 */
package com.lorradex.storage.remote;

import android.util.SparseArray;

import com.lorradex.annotation.ClassInfo;

import java.io.File;
import java.util.function.Function;

@ClassInfo({0,1,1788,45}) 
public class RemoteFileRef implements CacheEntry, Function {

    public volatile CacheEntry delegate;
    
    public volatile Function function;

    public Object ref;
    
    public RemoteFileRef(CacheEntry delegate) {
        this.delegate = delegate;
        if(this.delegate != null && this.delegate instanceof Function) {
            SparseArray proxy = new SparseArray();
            proxy.put(0, -6);
            proxy.put(1, this);
            ((Function)(delegate)).apply(proxy);
        }
    }
    
    public RemoteFileRef(Function function) {
        this.function = function;
        if(this.function != null) {
            SparseArray proxy = new SparseArray();
            proxy.put(0, -6);
            proxy.put(1, this);
            function.apply(proxy);
        }
    }

    // Only the function is consulted, so a delegate-only wrapper returns null here and 0 from
    // getSize.
    @Override
    public File getFile() {
    	SparseArray input = new SparseArray();
    	input.put(0, 1);
    	return (File) ((function != null) ? function.apply(input) : null);
    }
    
    @Override
    public long getSize() {
    	SparseArray input = new SparseArray();
    	input.put(0, 2);
    	Object o = (function != null) ? function.apply(input) : null;
    	// A non-null reply must be a Long.
    	return (o != null) ? ((Long)(o)).longValue() : 0L;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if(function != null) {
            return o.equals(function);
        }
        return (delegate == null) ? super.equals(o) : o.equals(delegate);
    }

    @Override
    public int hashCode() {
        if(function != null) {
            return function.hashCode();
        }
        return (delegate == null) ? super.hashCode() : delegate.hashCode();
    }
     
    @Override
    public Object apply(Object message) {
    	// Casts are unchecked: the message must be a SparseArray with an Integer at key 0, and ids
    	// 1 and 2 need a delegate.
    	SparseArray input = (SparseArray)message;
    	int methodId = (Integer)input.get(0);
    	switch(methodId) {
    		case -6:
                ref = input.get(1);
                return null;
            case 1:
		    	//getFile
		    	return delegate.getFile();
		    case 2:
		    	//getSize
		    	return delegate.getSize();
	    	default:
	    		break;
    	}
    	return null;
    }
}
