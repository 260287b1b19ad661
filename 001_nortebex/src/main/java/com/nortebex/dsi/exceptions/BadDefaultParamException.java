/*
 * Passes its SQLState and message up to ErrorException unchanged; ExceptionConverter keeps that
 * state when mapping it to a SQLException.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.ErrorException;

/**
 * A parameter has no value and no default.
 */
public class BadDefaultParamException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public BadDefaultParamException(String sqlState, String message)
    {
        super(sqlState, message);
    }
}
