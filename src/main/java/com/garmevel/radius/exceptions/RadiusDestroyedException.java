package com.garmevel.radius.exceptions;

/**
 * Thrown when a Radius object is used after it has been stopped by an ON_STOP event.
 */
public class RadiusDestroyedException extends Exception {
    /**
     * Default message tells callers to create a new Radius, not reuse this one.
     */
    public RadiusDestroyedException() {
        super("This Radius object is no longer usable due to an ON_STOP event. "
                + "Please create a new Radius object.");
    }

    public RadiusDestroyedException(String msg) {
        super(msg);
    }
}
