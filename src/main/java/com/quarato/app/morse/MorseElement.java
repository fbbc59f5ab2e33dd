package com.quarato.app.morse;

/**
 * MorseElement base class; parent of all types of morse-code-related item, e.g. intra-character gap,
 * dash, word gap, etc.
 */

public class MorseElement {

    /**
     * True means the flashlight is on for this element, and false means it is a gap.
     */
    protected boolean active;
    /**
     * Time in milliseconds.
     */
    protected long duration;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
