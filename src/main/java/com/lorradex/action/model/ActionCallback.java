package com.lorradex.action.model;

/** The action a template node runs when used, e.g. "skip". */
public interface ActionCallback {

    String getType();
}
