package com.lorradex.service;

import android.content.Context;

import com.lorradex.bridge.AppScope;
import com.lorradex.config.AppConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The library's services by name, and the scopes by id. */
public class ServiceRegistry {
    private static final Map<String, Object> services = Collections.synchronizedMap(new HashMap<>());

    /** Registering null takes the name's service away. */
    public static void registerService(String name, Object service) {
        services.put(name, service);
    }

    /** The service registered under the name, or null. */
    public static Object getService(String name) {
        return services.get(name);
    }

    /** The scope of an app id, or null for no id. Any id but the host app's own is isolated. */
    public static AppScope resolveScope(String id) {
        if (id == null) {
            return null;
        }
        Context context = AppConfig.getContext();
        return new AppScope(id, context != null && !id.equals(context.getPackageName()));
    }
}
