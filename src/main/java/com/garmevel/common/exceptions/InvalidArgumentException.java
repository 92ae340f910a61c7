package com.garmevel.common.exceptions;

/**
 * An Exception that can be thrown when arguments passed to APIs are invalid.
 */
public class InvalidArgumentException extends Exception
{
    /**
     * Initialize an InvalidArgumentException.
     */
    public InvalidArgumentException()
    {
        // Call the base Exception class's constructor.
        super();
    }
    /**
     * Initialize an InvalidArgumentException.
     * @param msg The detailed description about the specific reason for the exception.
     */
    public InvalidArgumentException(String msg)
    {
        // Call the base Exception class's constructor.
        super(msg);
    }
}
