/*
 * A checked exception that always has a SQLState: a null one becomes HY000, and the two-argument
 * constructor sets native code 0 and no cause.
 */
package com.nortebex.support.exceptions;

/**
 * The checked root of the DSI layer's exceptions. It carries the SQLState and vendor code that
 * the JDBC layer puts on the SQLException it is converted into.
 */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String m_sqlState;

    private final int m_nativeErrorCode;

    public ErrorException(String sqlState, String message)
    {
        this(sqlState, message, 0, null);
    }

    public ErrorException(String sqlState, String message, int nativeErrorCode, Throwable cause)
    {
        super(message, cause);
        // HY000 is the standard SQLState for a general error, used when the caller gives none.
        m_sqlState = null == sqlState ? "HY000" : sqlState;
        m_nativeErrorCode = nativeErrorCode;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }

    public int getNativeErrorCode()
    {
        return m_nativeErrorCode;
    }
}
