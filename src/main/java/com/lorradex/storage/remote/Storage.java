/*
 * Offers read, write, stream, remove, clear and count operations on named string and byte values.
 * Puts and remove return a boolean, and the store exposes its file and size.
 */
package com.lorradex.storage.remote;

import java.io.File;
import java.io.InputStream;

/** Named values stored in one folder. */
public interface Storage {
    File getFile();

    long getSize();

    String getString(String name);

    byte[] getBytes(String name);

    void setScale(double scale);

    boolean putString(String name, String value);

    boolean putBytes(String name, byte[] value);

    boolean contains(String name);

    InputStream openStream(String name);

    boolean remove(String name);

    void clear();

    int count();
}
