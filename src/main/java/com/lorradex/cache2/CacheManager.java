/*
 * Serves cache requests from a LoadFactory. open builds an editor for a request, remove cancels
 * the read task that matches the request, purge cancels the matching write task, and clearAll
 * evicts every read and write task. Before any task lookup, each request is turned into an
 * EntryInfo through RequestEntryInfo. The same four operations can also be driven by SparseArray
 * messages sent to apply; there the request argument arrives as a Function and is read through
 * ForwardingCacheRequest.
 */
package com.lorradex.cache2;

import android.util.SparseArray;

import com.lorradex.loader.LoadFactory;
import com.lorradex.loader.LoaderContext;
import com.lorradex.loader.editor.EditorFactory;
import com.lorradex.meta.ClassInfo;
import com.lorradex.util.CacheKeys;

import java.io.File;
import java.util.Collection;
import java.util.function.Function;

@ClassInfo(tag = {0, 1, 1948, 136})
public class CacheManager implements CacheSource, Function {


    // Created once per manager from the shared LoaderContext, and used by open, remove, purge and
    // clearAll.
    public LoadFactory loadFactory = new LoadFactory(LoaderContext.get(),false);
    // The request must be non-null, because its path and key are read before anything else.
    // EditorFactory chooses the editor from the key. The editor then gets a combined cache key
    // built from path and key, the raw path, and an EntryInfo view of the request.
    @Override
    public CacheEditor open(final CacheRequest cacheRequest){

        final String path = cacheRequest.getPath();
        final String key = cacheRequest.getKey();

        CacheEditor result = new EditorFactory(loadFactory).create(key);
        result.setCacheKey(CacheKeys.build(path,key));
        result.setPath(path);
        result.setEntryInfo(toEntryInfo(cacheRequest));
        return result;
    }
    // Looks up the read task for a fresh EntryInfo view of the request; if no task matches,
    // nothing is cancelled.
    @Override
    public void remove(final CacheRequest cacheRequest){
        if(loadFactory != null) {
            ReadTask task = loadFactory.getReadTask(toEntryInfo(cacheRequest));
            if(task != null)
                task.cancel();
        }
    }
    // Mirrors remove, but looks up and cancels the write task instead.
    @Override
    public void purge(final CacheRequest cacheRequest){
        if(loadFactory != null) {
            WriteTask task = loadFactory.getWriteTask(toEntryInfo(cacheRequest));
            if(task != null)
                task.cancel();
        }
    }
    // Every task is evicted with priority 0, read tasks first and then write tasks.
    @Override
    public void clearAll() {
        evictAll(loadFactory.getReadTasks(),0);
        evictAll(loadFactory.getWriteTasks(),0);
    }
    // A null collection returns at once and null entries are skipped, so sparse task lists still
    // evict the rest.
    private void evictAll(final Collection<? extends Evictable> tasks,double priority) {
        if(tasks == null)
            return;
        for (Evictable task : tasks) {
            if(task != null)
                task.evict(priority);
        }
    }

    // Set only by an incoming -6 message and holds the object that registered itself.
    public Object proxyRef;
    // Slot 0 of the message holds the opcode; -6 registers the peer proxy.
    @Override
    public Object apply(Object message) {
        // A message that is not a SparseArray, or whose slot 0 is not an Integer, is ignored and
        // gets a null reply.
        if(message instanceof SparseArray) {
            SparseArray messages = (SparseArray) message;
            Object opcode = messages.get(0);
            if(opcode instanceof Integer) {
                switch ((int) opcode) {
                    case -6:
                        this.proxyRef = messages.get(1);
                        break;
                    case 1:
                        // Slot 1 carries the request as a Function; ForwardingCacheRequest lets
                        // the local methods read it as a CacheRequest.
                        Function f1 = (Function) messages.get(1);
                        CacheEditor editor = open(f1 == null ? null : new ForwardingCacheRequest(f1));
                        // The editor goes back wrapped in ForwardingCacheEditor so the peer can use it
                        // as a Function.
                        return editor == null ? null : new ForwardingCacheEditor(editor);
                    // Opcodes 2, 3 and 4 map to remove, purge and clearAll, and each replies with
                    // null.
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

    // Read-only EntryInfo view over a CacheRequest, used for task lookups. Slot, length and file
    // come from the request; the timestamp is fixed at 0, and validity and lock state are fixed at
    // false.
    @ClassInfo(tag = {0, 1, 1948, 2118})
    class RequestEntryInfo implements EntryInfo,Function {

        private CacheRequest cacheRequest;

        public RequestEntryInfo(CacheRequest cacheRequest) {
            this.cacheRequest = cacheRequest;
        }

        public Object proxyRef;
        // Only the -6 registration is handled; every other message is ignored.
        @Override
        public Object apply(Object message) {
            if(message instanceof SparseArray) {
                SparseArray messages = (SparseArray) message;
                Object opcode = messages.get(0);
                if(opcode instanceof Integer) {
                    switch ((int) opcode) {
                        case -6:
                            this.proxyRef = messages.get(1);
                            break;
                        default:
                            break;
                    }
                }
            }
            return null;
        }
        // A slot counts as present only when it is positive, so slot 0 or slot -1 gives false.
        @Override
        public boolean hasSlot() {
            return cacheRequest.getSlot() > 0;
        }

        @Override
        public int getSlot() {
            return cacheRequest.getSlot();
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        // Builds a new File from the request path on each call.
        @Override
        public File getFile() {
            return new File(cacheRequest.getPath());
        }

        // Follows the same rule as hasSlot: a length of 0 means no data.
        @Override
        public boolean hasData() {
            return cacheRequest.getLength() > 0;
        }

        @Override
        public int getLength() {
            return cacheRequest.getLength();
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public boolean isLocked() {
            return false;
        }
    }

    // Wraps the request anew on each call; no instance is kept.
    private EntryInfo toEntryInfo(final CacheRequest cacheRequest) {
        return new RequestEntryInfo(cacheRequest);
    }
}
