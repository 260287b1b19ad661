/*
 * Adds nothing to ErrorException but a constructor that passes native error code 0 along with the
 * cause.
 */
package com.nortebex.support.exceptions;

/**
 * A general failure of the DSI layer, such as a value that cannot be decoded.
 */
public class GeneralException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public GeneralException(String sqlState, String message, Throwable cause)
    {
        super(sqlState, message, 0, cause);
    }
}
