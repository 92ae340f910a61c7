package com.garmevel.common.exceptions;

/**
 * An Exception that can be thrown when the sample rate is invalid.
 */
public class InvalidSampleRateException extends Exception
{
    /**
     * Initialize an InvalidSampleRateException.
     */
    public InvalidSampleRateException()
    {
        // Call the base Exception class's constructor.
        super();
    }
    /**
     * Initialize an InvalidSampleRateException.
     * @param msg The detailed description about the specific reason for the exception.
     */
    public InvalidSampleRateException(String msg)
    {
        // Call the base Exception class's constructor.
        super(msg);
    }
}
