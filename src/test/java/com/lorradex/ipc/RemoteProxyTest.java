/*
 * Verifies that RemoteProxy and RemoteListProxy forward every getter of RemoteService and
 * RemoteListService to the wrapped object, including when the inner layer is another proxy passed
 * as a raw Function.
 */
package com.lorradex.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class RemoteProxyTest {

    @Test
    public void proxiesCarryEveryGetter() {
        // Two proxy layers around a service that returns a fixed value for each getter.
        RemoteService service = new RemoteProxy((Function) new RemoteProxy(new RemoteService() {
            public String getName() { return "n"; }
            public String getAddress() { return "127.0.0.1"; }
            public String getType() { return "t"; }
            public int getPort() { return 8080; }
            public String getStatus() { return "up"; }
            public String getLabel() { return "l"; }
            public Map getExtras() { return Collections.singletonMap("k", "v"); }
        }));
        // Joining every getter with "|" means any dropped or swapped getter changes the string;
        // the map prints as {k=v}.
        assertEquals("n|127.0.0.1|t|8080|up|l|{k=v}", service.getName() + "|" + service.getAddress() + "|"
                + service.getType() + "|" + service.getPort() + "|" + service.getStatus() + "|"
                + service.getLabel() + "|" + service.getExtras());

        // The same two-layer setup for the list service.
        RemoteListService list = new RemoteListProxy((Function) new RemoteListProxy(new RemoteListService() {
            public List getRecords() { return List.of("r"); }
            public List getSummaries() { return List.of("s"); }
            public boolean isActive() { return true; }
            public boolean isEnabled() { return true; }
            public boolean isReady() { return true; }
        }));
        assertEquals(List.of("r"), list.getRecords());
        assertEquals(List.of("s"), list.getSummaries());
        // All three flags are true, so the && fails if any one of them is forwarded wrongly.
        assertTrue(list.isActive() && list.isEnabled() && list.isReady());
    }
}
