/*
 * Supplies the createSQLException that ExceptionConverter delegates to, picking a JDBC 4
 * SQLException subclass. The exception type is checked first, then the class of the SQLState. The
 * message, state, code and cause are passed to whichever constructor is chosen.
 */
package com.nortebex.exceptions.jdbc4;

import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLNonTransientException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTransactionRollbackException;
import java.util.Collections;

/**
 * Builds the JDBC 4 SQLException subclasses by the class (first two characters) of the SQLState.
 * Loaded by name (see HybridUtilities), so it needs its public no-argument constructor.
 */
public class JDBC4ExceptionConverter extends ExceptionConverter
{
    public JDBC4ExceptionConverter()
    {
    }

    @Override
    protected SQLException createSQLException(String sqlState, String message, int code, ExceptionType type,
        Throwable cause)
    {
        // CLIENT_INFO takes precedence over any SQLState and reports an empty map of failed
        // properties.
        if (ExceptionType.CLIENT_INFO == type)
        {
            return new SQLClientInfoException(message, sqlState, code, Collections.emptyMap(), cause);
        }
        // A null state, or one shorter than two characters, matches no case and takes the default
        // branch.
        switch (null == sqlState || sqlState.length() < 2 ? "" : sqlState.substring(0, 2))
        {
            case "08": return new SQLNonTransientConnectionException(message, sqlState, code, cause);
            case "0A": return new SQLFeatureNotSupportedException(message, sqlState, code, cause);
            // For example, the 22003 and 22018 errors from DataWrapper both arrive here and become
            // SQLDataException.
            case "22": return new SQLDataException(message, sqlState, code, cause);
            case "23": return new SQLIntegrityConstraintViolationException(message, sqlState, code, cause);
            case "28": return new SQLInvalidAuthorizationSpecException(message, sqlState, code, cause);
            case "40": return new SQLTransactionRollbackException(message, sqlState, code, cause);
            case "42": return new SQLSyntaxErrorException(message, sqlState, code, cause);
            // Classes not listed above, such as HY or 07, give SQLNonTransientException only for
            // NON_TRANSIENT and a plain SQLException otherwise.
            default:
                return ExceptionType.NON_TRANSIENT == type
                    ? new SQLNonTransientException(message, sqlState, code, cause)
                    : new SQLException(message, sqlState, code, cause);
        }
    }
}
