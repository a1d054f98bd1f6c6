package com.lorradex.ipc;

import java.util.List;

/** A list service as RemoteListProxy carries it: its records and summaries, and its state. */
public interface RemoteListService {
    List getRecords();

    List getSummaries();

    boolean isActive();

    boolean isEnabled();

    boolean isReady();
}
