package com.lorradex.event;

import java.util.Collections;
import java.util.Set;

/** The event types allowed while the config gives no whitelist: none, until it does. */
public class EventWhitelists {

    public static final Set<String> defaultCreativeEvents = Collections.emptySet();

    public static final Set<String> defaultAdEvents = Collections.emptySet();
}
