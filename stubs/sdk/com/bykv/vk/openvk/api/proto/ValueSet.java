/*
 * Stand-in for the ad SDK's typed value set (com.bykv.vk.openvk.api.proto), which no registry
 * here serves: the arguments of a callback event, read by key.
 */
package com.bykv.vk.openvk.api.proto;

public interface ValueSet {
    int intValue(int key);

    long longValue(int key);

    float floatValue(int key);

    String stringValue(int key);

    <T> T objectValue(int key, Class<T> type);
}
