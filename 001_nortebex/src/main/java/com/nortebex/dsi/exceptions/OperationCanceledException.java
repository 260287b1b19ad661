/*
 * Reports a cancellation through ErrorException, passing the caller's SQLState and message
 * unchanged so the converter can map them.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.ErrorException;

/**
 * An operation was canceled.
 */
public class OperationCanceledException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public OperationCanceledException(String sqlState, String message)
    {
        super(sqlState, message);
    }
}
