package com.lorradex.ad;

/** Something shown that holds resources until it is released. */
public interface Releasable {

    void release();
}
