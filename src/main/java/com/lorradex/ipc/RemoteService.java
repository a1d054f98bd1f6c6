package com.lorradex.ipc;

import java.util.Map;

/** A service as RemoteProxy carries it: its name, where it is, and what state it is in. */
public interface RemoteService {
    String getName();

    String getAddress();

    String getType();

    int getPort();

    String getStatus();

    String getLabel();

    Map getExtras();
}
