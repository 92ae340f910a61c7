package com.garmevel.common.exceptions;

/**
 * An Exception that can be thrown when there is a problem related to the native audio system.
 */
public class AudioSystemException extends Exception
{
    /**
     * Initialize an AudioSystemException.
     */
    public AudioSystemException()
    {
        // Call the base Exception class's constructor.
        super();
    }
    /**
     * Initialize an AudioSystemException.
     * @param msg The detailed description about the specific reason for the exception.
     */
    public AudioSystemException(String msg)
    {
        // Call the base Exception class's constructor.
        super(msg);
    }
}
