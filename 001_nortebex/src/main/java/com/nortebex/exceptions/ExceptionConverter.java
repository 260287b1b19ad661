/*
 * Converts driver errors into SQLExceptions through one JVM-wide converter held in a static field.
 * Callers fetch it with getInstance after setInstance has installed a subclass. Each
 * toSQLException overload prefixes the message through brand, then delegates to the subclass's
 * createSQLException, which picks the SQLException type. The static helpers unsupported and chain
 * build and link exceptions without needing an instance.
 */
package com.nortebex.exceptions;

import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Turns DSI exceptions and the driver's own message keys into SQLExceptions. One instance, for
 * the JDBC version running, is installed for the JVM; subclasses choose the SQLException types.
 */
public abstract class ExceptionConverter
{
    /**
     * Volatile, so an instance installed on one thread is seen by the others; getInstance returns
     * null until setInstance runs.
     */
    private static volatile ExceptionConverter s_instance;

    /** Prefixes every message, e.g. "[Name] message"; null for no prefix. */
    private static volatile String s_componentName;

    public static ExceptionConverter getInstance()
    {
        return s_instance;
    }

    public static void setInstance(ExceptionConverter converter)
    {
        s_instance = converter;
    }

    /**
     * @param name the component named at the start of each error message.
     */
    public static void setComponentName(String name)
    {
        s_componentName = name;
    }

    /**
     * Builds the SQLException for a SQLState.
     */
    protected abstract SQLException createSQLException(String sqlState, String message, int code,
        ExceptionType type, Throwable cause);

    /**
     * Converts any exception. A SQLException passes through unchanged; an ErrorException keeps
     * its SQLState and code; anything else becomes a general error (HY000).
     */
    public SQLException toSQLException(Exception e, IWarningListener warningListener, ILogger logger)
    {
        // A SQLException is returned as is, without logging or a prefix, so its existing SQLState
        // and message are kept.
        if (e instanceof SQLException)
        {
            return (SQLException) e;
        }
        // Every exception that is converted is logged before its SQLException is built.
        LogUtilities.logError(String.valueOf(e), logger);
        if (e instanceof ErrorException)
        {
            final ErrorException error = (ErrorException) e;
            return createSQLException(error.getSqlState(), brand(error.getMessage()), error.getNativeErrorCode(),
                ExceptionType.DEFAULT, e);
        }
        // Any other exception, such as an IllegalStateException, becomes HY000 with code 0 and its
        // toString as the message.
        return createSQLException("HY000", brand(String.valueOf(e)), 0, ExceptionType.DEFAULT, e);
    }

    public SQLException toSQLException(String sqlState, String message, int code, ExceptionType type)
    {
        return createSQLException(sqlState, brand(message), code, type, null);
    }

    public SQLException toSQLException(JDBCMessageKey key, IWarningListener warningListener, ExceptionType type)
    {
        return createSQLException(key.getSqlState(), brand(key.getMessage()), 0, type, null);
    }

    /**
     * @return the exception that the driver's unsupported JDBC methods throw (0A000).
     */
    public static SQLFeatureNotSupportedException unsupported()
    {
        // Built directly rather than through the installed converter, so it carries no component
        // prefix.
        return new SQLFeatureNotSupportedException("Not supported by this driver", "0A000");
    }

    /**
     * Appends an exception (or warning) to a chain.
     * @return the chain: first, or next if first is null.
     */
    public static <E extends SQLException> E chain(E first, E next)
    {
        if (null == first)
        {
            return next;
        }
        // setNextException appends next at the end of the chain, so chaining A, then B, then C
        // keeps that order and first stays at the head.
        first.setNextException(next);
        return first;
    }

    private static String brand(String message)
    {
        // With component name X, the message "The connection is closed" becomes "[X] The
        // connection is closed".
        return null == s_componentName ? message : "[" + s_componentName + "] " + message;
    }
}
