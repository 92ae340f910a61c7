package com.garmevel.common.exceptions;

/**
 * An Exception that can be thrown when the user has denied permissions to perform certain
 * functions.
 */
public class AuthorizationDeniedException extends Exception
{
    /**
     * Initialize an AuthorizationDeniedException.
     */
    public AuthorizationDeniedException()
    {
        // Call the base Exception class's constructor.
        super();
    }
    /**
     * Initialize an AuthorizationDeniedException.
     * @param msg The detailed description about the specific reason for the exception.
     */
    public AuthorizationDeniedException(String msg)
    {
        // Call the base Exception class's constructor.
        super(msg);
    }
}
