package com.lorradex.event;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Collects the analytics events the library reports, in the order given. */
public class EventCenter {

    private static final EventCenter INSTANCE = new EventCenter();

    private final List<JSONObject> events = new ArrayList<>();

    public static EventCenter getInstance() {
        return INSTANCE;
    }

    public synchronized void addEvent(JSONObject event) {
        events.add(event);
    }

    /** The events collected so far. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }
}
