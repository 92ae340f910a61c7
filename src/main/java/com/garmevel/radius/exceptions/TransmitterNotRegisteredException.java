package com.garmevel.radius.exceptions;

/**
 * Thrown when a particular transmitter is not registered.
 */
public class TransmitterNotRegisteredException extends Exception {

    /**
     * Conventional exception without message
     */
    public TransmitterNotRegisteredException() {

    }

    /**
     * Convenience exception containing message
     *
     * @param msg String descriptor of exception
     */
    public TransmitterNotRegisteredException(String msg) {

        // Passes msg to Exception so getMessage() returns it; the no-argument form leaves it null.
        super(msg);
    }
}
