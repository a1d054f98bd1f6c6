package com.lorradex.cache;

/** A queue of cached ads. */
public class CacheQueue {
}
