/*
 * Immutable holder of one boolean flag, with PUSH naming the two values it can take.
 */
package com.selnenia.yoneighbor.models;

public class PushEvent {
    private final boolean event;

    public PushEvent(boolean event) {
        this.event = event;
    }

    public boolean getEvent() {
        return event;
    }

    public interface PUSH {
        boolean TRUE = true;
        boolean FALSE = false;
    }
}
