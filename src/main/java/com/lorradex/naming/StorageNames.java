package com.lorradex.naming;

import com.lorradex.bridge.AppScope;

/**
 * The file name of a storage: the scope's app id, "_", then the name. Without a scope, or when
 * the app id prefix is turned off, the name alone. Every kind of storage derives names alike.
 */
public class StorageNames {
    public static String prefsName(AppScope scope, String name) {
        return prefsName(scope, name, true);
    }

    public static String prefsName(AppScope scope, String name, boolean appidPrefix) {
        return appidPrefix && scope != null ? scope.getId() + "_" + name : name;
    }

    public static String kvName(AppScope scope, String name) {
        return prefsName(scope, name, true);
    }

    public static String kvName(AppScope scope, String name, boolean appidPrefix) {
        return prefsName(scope, name, appidPrefix);
    }

    public static String objectName(AppScope scope, String name) {
        return prefsName(scope, name, true);
    }

    public static String objectNameWithOptions(AppScope scope, String name) {
        return prefsName(scope, name, true);
    }
}
