package com.garmevel.common.exceptions;

/**
 * An Exception that can be thrown when a token is invalid.
 */
public class InvalidTokenException extends Exception
{
    /**
     * Initialize an InvalidTokenException.
     */
    public InvalidTokenException()
    {
        // Call the base Exception class's constructor.
        super();
    }
    /**
     * Initialize an InvalidTokenException.
     * @param msg The detailed description about the specific reason for the exception.
     */
    public InvalidTokenException(String msg)
    {
        // Call the base Exception class's constructor.
        super(msg);
    }
}
