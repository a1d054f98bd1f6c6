/*
 * Serves RemoteCache calls from a LocalCache, both directly and as messages through apply. A
 * message is a SparseArray with an Integer method id at key 0 and arguments from key 1: -6 records
 * the peer's proxy, 1 is open, 2 is openFile and 3 is exists. Entries arriving from the peer are
 * wrapped in RemoteFileRef so their file and size are fetched back by message, and each Storage
 * returned is wrapped in RemoteStorageProxy so the peer can drive it the same way.
 */
package com.lorradex.storage.remote;

import android.util.SparseArray;

import com.lorradex.annotation.ClassInfo;
import com.lorradex.cache.LocalCache;

import java.io.File;
import java.util.function.Function;

@ClassInfo({0,1,1788,17}) 
public class RemoteCacheClient implements RemoteCache, Function  {
    
	public Object ats_proxy_ref;

    public final LocalCache delegate = new LocalCache();

    @Override
    public Storage open(CacheEntry entry) {
        return delegate.open(entry);
    }

    @Override
    public Storage openFile(File file, long size) {
        // 以本地条目包装文件与大小
        @ClassInfo({0,1,1788,128})
        class FileEntry implements CacheEntry, Function {
            public Object ats_proxy_ref;

            @Override
            public Object apply(Object message) {
                if (message instanceof SparseArray) {
                    SparseArray input = (SparseArray) message;
                    Object methodId = input.get(0);
                    // FileEntry answers only the -6 handshake; its file and size come from the
                    // captured openFile arguments, not from messages.
                    if (methodId instanceof Integer && (Integer) methodId == -6) {
                        ats_proxy_ref = input.get(1);
                    }
                }
                return null;
            }

            @Override
            public File getFile() {
                return file;
            }

            @Override
            public long getSize() {
                return size;
            }
        }
        return delegate.open(new FileEntry());
    }

    @Override
    public boolean exists(CacheEntry entry) {
        return delegate.exists(entry);
    }
    
    @Override
    public Object apply(Object message) {
    	if(! (message instanceof SparseArray)) {
    		return null;
    	}
    	SparseArray input = (SparseArray)message;
    	Object methodId = input.get(0);
    	if(! (methodId instanceof Integer)) {
    		return null;
    	}
    	switch((Integer)(methodId)) {
    		case -6:
    		    // 保存对端代理引用
    		    ats_proxy_ref = input.get(1);
                return null;
            case 3:
        		//exists
        		Object entry = input.get(1);
                // Building the RemoteFileRef also sends the peer entry a -6 message carrying the
                // wrapper; a null entry is passed on as null.
                return exists((CacheEntry)((entry != null) ? new RemoteFileRef((Function)entry) : entry));
            case 1:
		        //open
		        Object entry_0 = input.get(1);
                Storage storage = open((CacheEntry)((entry_0 != null) ? new RemoteFileRef((Function)entry_0) : entry_0));
                return (storage == null) ? storage : new RemoteStorageProxy(storage);
		    case 2:
                //openFile
		        Object file = input.get(1);
		        Object size = input.get(2);
	        	// Slot 2 must hold a Long: null throws NullPointerException and an Integer throws
	        	// ClassCastException.
	        	Storage fstorage = openFile((File)(file),((Long)size).longValue());
                return (fstorage == null) ? fstorage : new RemoteStorageProxy(fstorage);
	    	default:
	    		break;
    	}
    	return null;
    }
}
