package com.lorradex.engine;

/** An event of a rendered template. */
public interface RenderEvent {

    int getType();
}
