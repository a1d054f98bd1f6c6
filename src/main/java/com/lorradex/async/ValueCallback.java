package com.lorradex.async;

/** Receives a value produced later. */
public interface ValueCallback<T> {

    void onValue(T value);
}
