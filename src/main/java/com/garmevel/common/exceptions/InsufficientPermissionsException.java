package com.garmevel.common.exceptions;

/**
 * An Exception that can be thrown when we do not have certain permissions.
 */
public class InsufficientPermissionsException extends Exception
{
    /**
     * Initialize an InsufficientPermissionsException.
     */
    public InsufficientPermissionsException()
    {
        // Call the base Exception class's constructor.
        super();
    }
    /**
     * Initialize an InsufficientPermissionsException.
     * @param msg The detailed description about the specific reason for the exception.
     */
    public InsufficientPermissionsException(String msg)
    {
        // Call the base Exception class's constructor.
        super(msg);
    }
}
