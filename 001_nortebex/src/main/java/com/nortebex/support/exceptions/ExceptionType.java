package com.nortebex.support.exceptions;

/**
 * The kind of SQLException an ExceptionConverter builds.
 */
public enum ExceptionType
{
    /** Chosen by the SQLState. */
    DEFAULT,
    /** A java.sql.SQLNonTransientException unless the SQLState names a narrower one. */
    NON_TRANSIENT,
    /** A java.sql.SQLClientInfoException. */
    CLIENT_INFO
}
