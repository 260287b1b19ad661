/*
 * Maps each error the driver raises itself to a fixed SQLState and text. ExceptionConverter reads
 * both through its overload that takes a key, and the class of the state then selects the
 * SQLException subclass.
 */
package com.nortebex.exceptions;

/**
 * The driver's own error messages, each with its SQLState.
 */
public enum JDBCMessageKey
{
    /**
     * Several keys share a SQLState (HY010, 07009 and HY000), so only the message tells them
     * apart.
     */
    RESULTSET_CLOSED("HY010", "The result set is closed"),
    /**
     * State class 08 makes JDBC4ExceptionConverter build a SQLNonTransientConnectionException, as
     * it also does for INVALID_URL.
     */
    CONNECTION_CLOSED("08003", "The connection is closed"),
    STATEMENT_CLOSED("HY010", "The statement is closed"),
    INVALID_NUMBER_METADATA("HY000", "Metadata can describe only one result, but the statement has more"),
    INVALID_COLUMN_INDEX("07009", "Invalid column index"),
    /**
     * 42703 falls in class 42, so it surfaces as a SQLSyntaxErrorException.
     */
    INVALID_COLUMN_NAME("42703", "No column of the result has this name"),
    INVALID_PARAMETER_INDEX("07009", "Invalid parameter index"),
    PARAMETER_NOT_SET("07002", "Not all parameters have a value"),
    PARAMETER_NOT_OUTPUT("07009", "The parameter is not registered as an output parameter"),
    NO_CURRENT_ROW("24000", "The cursor is not on a row"),
    FORWARD_ONLY("HY106", "The result set is forward only"),
    NO_RESULT_SET("02000", "The statement returned no result set"),
    RESULT_SET_RETURNED("HY000", "The statement returned a result set where an update count was expected"),
    INVALID_URL("08001", "The connection URL is not valid");

    private final String m_sqlState;

    private final String m_message;

    JDBCMessageKey(String sqlState, String message)
    {
        m_sqlState = sqlState;
        m_message = message;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }

    public String getMessage()
    {
        return m_message;
    }
}
