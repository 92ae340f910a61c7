package com.garmevel.common.exceptions;

/**
 * An Exception that can be thrown when a tone payload is invalid.
 */
public class InvalidTonePayloadException extends Exception
{
    /**
     * Initialize an InvalidTonePayloadException.
     */
    public InvalidTonePayloadException()
    {
        // Call the base Exception class's constructor.
        super();
    }
    /**
     * Initialize an InvalidTonePayloadException.
     * @param msg The detailed description about the specific reason for the exception.
     */
    public InvalidTonePayloadException(String msg)
    {
        // Call the base Exception class's constructor.
        super(msg);
    }
}
