package com.lorradex.cache2;

/** The callback handed to an AsyncStore; the library calls no method on it. */
public interface StoreCallback {
}
