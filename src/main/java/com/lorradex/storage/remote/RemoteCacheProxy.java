/*
 * Presents a RemoteCache that either wraps a local delegate or talks to a peer Function through
 * SparseArray messages (id at key 0: 1 open, 2 openFile, 3 exists). Both constructors first send
 * the wrapped object a -6 message carrying this proxy. In delegate mode apply also serves the same
 * ids for the peer, plus -5 to read and -4 to replace the target; after a -4 switch every call
 * goes out as a message. Equality and hashing follow the function, then the delegate, then
 * identity.
 */
package com.lorradex.storage.remote;

import android.util.SparseArray;

import com.lorradex.annotation.ClassInfo;

import java.io.File;
import java.util.function.Function;

@ClassInfo({0,1,1788,43}) 
public class RemoteCacheProxy implements RemoteCache, Function {

    // volatile so a switch made by message -4 is seen by threads calling the RemoteCache methods.
    public volatile RemoteCache delegate;
    
    public volatile Function function;
    
    public Object ref;
    
    public RemoteCacheProxy(RemoteCache delegate) {
        this.delegate = delegate;
        if(this.delegate != null && this.delegate instanceof Function) {
            SparseArray proxy = new SparseArray();
            proxy.put(0, -6);
            proxy.put(1, this);
            ((Function)(delegate)).apply(proxy);
        }
    }
    
    public RemoteCacheProxy(Function function) {
        this.function = function;
        if(this.function != null) {
            SparseArray proxy = new SparseArray();
            proxy.put(0, -6);
            proxy.put(1, this);
            function.apply(proxy);
        }
    }

    @Override
    public Storage open(CacheEntry entry) {
        if(this.delegate != null) {
        	return this.delegate.open(entry);
        }
        SparseArray input = new SparseArray();
    	input.put(0, 1);
    	// entry is already a CacheEntry, so the test only filters out null; any other entry goes
    	// out wrapped so the peer can read its file and size by message.
    	input.put(1, (entry instanceof CacheEntry) ? new RemoteFileRef(entry) : entry);
    	Object o = (function != null) ? function.apply(input) : null;
    	// A non-null reply must be a Function, the peer's side of a Storage, and is wrapped; no
    	// reply gives null.
    	return (o != null) ? new RemoteStorageProxy((Function)o) : null;
    }

    @Override
    public Storage openFile(File file, long size) {
        if(this.delegate != null) {
        	return this.delegate.openFile(file,size);
        }
        SparseArray input = new SparseArray();
    	input.put(0, 2);
    	input.put(1, file);
    	input.put(2, size);
    	Object o = (function != null) ? function.apply(input) : null;
    	return (o != null) ? new RemoteStorageProxy((Function)o) : null;
    }

    @Override
    public boolean exists(CacheEntry entry) {
        if(this.delegate != null) {
        	return this.delegate.exists(entry);
        }
        SparseArray input = new SparseArray();
    	input.put(0, 3);
    	input.put(1, (entry instanceof CacheEntry) ? new RemoteFileRef(entry) : entry);
    	Object o = (function != null) ? function.apply(input) : null;
    	// No reply, including when neither delegate nor function is set, reads as false.
    	return (o != null) ? ((Boolean)(o)).booleanValue() : false;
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
        // Only a delegate-mode proxy answers messages; in function mode every message, even -6,
        // returns null.
        if(this.delegate == null) {
    	    return null;
        }
    	if(! (message instanceof SparseArray)) {
    		return null;
    	}
    	SparseArray input = (SparseArray)message;
    	Object methodId = input.get(0);
    	if(! (methodId instanceof Integer)) {
    		return null;
    	}
    	switch((Integer)(methodId)) {
        	case -5://getDelegate
        		// Reached only with a delegate set, so this yields the delegate.
        		return (delegate != null) ? delegate : function;
        	case -4://setDelegate
        		// A null Function leaves the proxy unchanged; a non-null one also turns off
        		// message handling, per the check at the top of apply.
        		Function f = (Function)input.get(1);
        		if(f != null) {
        			this.function = f;
        			delegate = null;
        		}
	    		break;
        	
        	case -6://保存对端代理引用
    		ref = input.get(1);
    		return null;
    		
	    	case 1://open
        		// The storage goes back wrapped, as RemoteCacheClient does.
        		Storage storage = open((CacheEntry)(((input.get(1) != null) ? new RemoteFileRef((Function)input.get(1)) : input.get(1))));
        		return (storage == null) ? null : new RemoteStorageProxy(storage);
	    	case 2://openFile
	    		Object file = input.get(1);
	            Object size = input.get(2);
	            Storage fstorage = openFile((File)file,((Long)size).longValue());
	            return (fstorage == null) ? null : new RemoteStorageProxy(fstorage);
	    	case 3://exists
	    		return exists((CacheEntry)(((input.get(1) != null) ? new RemoteFileRef((Function)input.get(1)) : input.get(1))));
    	}
    	return null;
    }
    
}
