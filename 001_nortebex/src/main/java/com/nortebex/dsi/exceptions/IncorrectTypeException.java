/*
 * Raised by DataWrapper conversions, with SQLState 22018 for unparsable values and 22003 for
 * numbers out of range.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.ErrorException;

/**
 * A value cannot be read or stored as the requested type.
 */
public class IncorrectTypeException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public IncorrectTypeException(String sqlState, String message)
    {
        super(sqlState, message);
    }
}
