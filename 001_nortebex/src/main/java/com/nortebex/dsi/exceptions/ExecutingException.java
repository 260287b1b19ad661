/*
 * Reports a failed statement execution; its SQLState decides which SQLException subclass
 * JDBC4ExceptionConverter builds.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.ErrorException;

/**
 * Executing a statement failed.
 */
public class ExecutingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public ExecutingException(String sqlState, String message)
    {
        super(sqlState, message);
    }
}
