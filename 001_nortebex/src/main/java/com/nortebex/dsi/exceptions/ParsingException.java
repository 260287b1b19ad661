/*
 * Reports a parse failure; the SQLState passed in is kept when ExceptionConverter turns it into a
 * SQLException.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.ErrorException;

/**
 * A statement could not be parsed.
 */
public class ParsingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public ParsingException(String sqlState, String message)
    {
        super(sqlState, message);
    }
}
