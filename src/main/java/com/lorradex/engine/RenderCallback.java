package com.lorradex.engine;

/** Receives the render events of a template's views. */
public interface RenderCallback {

    void onRenderEvent(RenderEvent event, Source source, Callback callback);

    /** Where an event comes from. */
    interface Source {
    }

    /** Answers an event. */
    interface Callback {
    }
}
