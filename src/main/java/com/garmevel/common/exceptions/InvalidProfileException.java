package com.garmevel.common.exceptions;

/**
 * An Exception that can be thrown when a profile is invalid.
 */
public class InvalidProfileException extends Exception
{
    /**
     * Initialize an InvalidProfileException.
     */
    public InvalidProfileException()
    {
        // Call the base Exception class's constructor.
        super();
    }
    /**
     * Initialize an InvalidProfileException.
     * @param msg The detailed description about the specific reason for the exception.
     */
    public InvalidProfileException(String msg)
    {
        // Call the base Exception class's constructor.
        super(msg);
    }
}
