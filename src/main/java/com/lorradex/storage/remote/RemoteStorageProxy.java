/*
 * Lets a Storage be used through SparseArray messages, with the method id at key 0 and arguments
 * at keys 1 and 2. A function-mode instance turns each Storage call into a message to the peer and
 * unpacks the reply, substituting false, 0, an empty string or null when nothing comes back; a
 * delegate-mode instance does the reverse in apply, calling the wrapped Storage. Each id must mean
 * the same method on both sides: 1 getFile, 2 putBytes, 3 putString, 4 getBytes, 5 getString, 6
 * openStream, 7 remove, 8 contains, 9 clear, 10 setScale, 11 count, 12 getSize, with -6 reserved
 * for the handshake.
 */
package com.lorradex.storage.remote;

import android.util.SparseArray;

import com.lorradex.annotation.ClassInfo;

import java.io.File;
import java.io.InputStream;
import java.util.function.Function;

@ClassInfo({0,1,1788,3}) 
public class RemoteStorageProxy implements Storage, Function {

    // The Storage methods call through function only and apply calls through delegate only;
    // volatile makes a value written by one thread visible to others.
    public volatile Storage delegate;
    
    public volatile Function function;
    
    public Object ref;
    
    // Sends a -6 message with this proxy in slot 1 when the delegate also answers messages; the
    // message receivers here store that object in their ref field.
    public RemoteStorageProxy(Storage delegate) {
        this.delegate = delegate;
        if(this.delegate != null && this.delegate instanceof Function) {
            SparseArray proxy = new SparseArray();
            proxy.put(0, -6);
            proxy.put(1, this);
            ((Function)(delegate)).apply(proxy);
        }
    }
    
    public RemoteStorageProxy(Function function) {
        this.function = function;
        if(this.function != null) {
            SparseArray proxy = new SparseArray();
            proxy.put(0, -6);
            proxy.put(1, this);
            function.apply(proxy);
        }
    }

    @Override
    public boolean contains(String name) {
        SparseArray input = new SparseArray();
    	input.put(0, 8);
    	input.put(1, name);
    	Object o = (function != null) ? function.apply(input) : null;
    	return (o != null) ? ((Boolean)(o)).booleanValue() : false;
    }

    @Override
    public InputStream openStream(String name) {
        SparseArray input = new SparseArray();
    	input.put(0, 6);
    	input.put(1, name);
    	// A null reply, or no function, gives null; a reply that is not an InputStream throws
    	// ClassCastException.
    	return (InputStream) ((function != null) ? function.apply(input) : null);
    }

    @Override
    public boolean remove(String name) {
        SparseArray input = new SparseArray();
    	input.put(0, 7);
    	input.put(1, name);
    	Object o = (function != null) ? function.apply(input) : null;
    	return (o != null) ? ((Boolean)(o)).booleanValue() : false;
    }

    @Override
    public void clear() {
        SparseArray input = new SparseArray();
        input.put(0, 9);
        // Without a function, clear sends nothing and returns quietly.
        if(function != null) {
            function.apply(input);
        }
    }

    @Override
    public int count() {
        SparseArray input = new SparseArray();
    	input.put(0, 11);
    	Object o = (function != null) ? function.apply(input) : null;
    	return (o != null) ? ((Integer)(o)).intValue() : 0;
    }

    @Override
    public File getFile() {
        SparseArray input = new SparseArray();
    	input.put(0, 1);
    	return (File) ((function != null) ? function.apply(input) : null);
    }

    @Override
    public long getSize() {
        SparseArray input = new SparseArray();
    	// Size uses id 12 because 2 already means putBytes in this table.
    	input.put(0, 12);
    	Object o = (function != null) ? function.apply(input) : null;
    	return (o != null) ? ((Long)(o)).longValue() : 0L;
    }
    

    @Override
    public String getString(String name) {
        SparseArray input = new SparseArray();
    	input.put(0, 5);
    	input.put(1, name);
    	Object o = (function != null) ? function.apply(input) : null;
    	// Unlike getBytes and openStream, a missing reply becomes an empty string rather than
    	// null.
    	return (o != null) ? (String)(o) : "";
    }

    @Override
    public byte[] getBytes(String name) {
        SparseArray input = new SparseArray();
    	input.put(0, 4);
    	input.put(1, name);
    	return (byte[]) ((function != null) ? function.apply(input) : null);
    }

    @Override
    public void setScale(double scale) {
        SparseArray input = new SparseArray();
    	input.put(0, 10);
    	// The double is boxed as a Double, which the setScale case in apply unboxes; a different
    	// box type would throw there.
    	input.put(1, scale);
    	if(function != null) {
    	    function.apply(input);
    	}
    }

    @Override
    public boolean putString(String name, String value) {
        SparseArray input = new SparseArray();
    	input.put(0, 3);
    	input.put(1, name);
    	input.put(2, value);
    	Object o = (function != null) ? function.apply(input) : null;
    	return (o != null) ? ((Boolean)(o)).booleanValue() : false;
    }

    @Override
    public boolean putBytes(String name, byte[] value) {
        SparseArray input = new SparseArray();
    	input.put(0, 2);
    	input.put(1, name);
    	input.put(2, value);
    	Object o = (function != null) ? function.apply(input) : null;
    	return (o != null) ? ((Boolean)(o)).booleanValue() : false;
    }
    
    // Equality is decided by the other object's equals against the function, else the delegate,
    // else identity; hashCode follows the same order.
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
    	// Casts are unchecked, so a non-SparseArray message or a missing id throws; an unknown id
    	// returns null.
    	SparseArray input = (SparseArray)message;
    	int methodId = (Integer)input.get(0);

    	switch(methodId) {
    		case -6:
                ref = input.get(1);
                return null;
    		
            case 1://getFile
                // Every case except -6 calls the delegate, so these ids need a delegate-mode
                // instance.
                return delegate.getFile();
            case 12://getSize
                return delegate.getSize();
            case 5://getString
                return delegate.getString((String)input.get(1));
            case 4://getBytes
                return delegate.getBytes((String)input.get(1));
            case 10://setScale
            	// setScale and clear break out and return null, which the sending methods ignore.
            	delegate.setScale(((Double)input.get(1)).doubleValue());
            	break;
            case 3://putString
            	return delegate.putString((String)input.get(1),(String)input.get(2));
            case 2://putBytes
            	return delegate.putBytes((String)input.get(1),(byte[])input.get(2));
            case 8://contains
            	return delegate.contains((String)input.get(1));
            case 6://openStream
            	return delegate.openStream((String)input.get(1));
            case 7://remove
            	return delegate.remove((String)input.get(1));
            case 9://clear
            	delegate.clear();
            	break;
            case 11://count
            	return delegate.count();
	    	default:
	    		break;
    	}
    	return null;
    }
}
