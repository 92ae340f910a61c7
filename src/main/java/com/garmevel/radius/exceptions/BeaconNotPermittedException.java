package com.garmevel.radius.exceptions;

/**
 * Thrown when a particular beacon is not permitted to be captured by the SDK.
 */
public class BeaconNotPermittedException extends Exception {

    /**
     * Conventional exception without message
     */
    public BeaconNotPermittedException() {

    }

    /**
     * Convenience exception containing message
     *
     * @param msg String descriptor of exception
     */
    public BeaconNotPermittedException(String msg) {

        // Passes msg to Exception so getMessage() returns it; the no-argument form leaves it null.
        super(msg);
    }
}
