/*
 * Gathers SQLExceptions from several steps: add keeps what ExceptionConverter.chain makes of the
 * held chain and the new exception, and throwIfSet throws that result if there is one.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.exceptions.ExceptionConverter;

import java.sql.SQLException;

/**
 * Collects exceptions into one chain, to be thrown once all steps have been tried.
 */
class SQLExceptionChainer
{
    private SQLException m_first;

    void add(SQLException e)
    {
        m_first = ExceptionConverter.chain(m_first, e);
    }

    void throwIfSet() throws SQLException
    {
        if (null != m_first)
        {
            throw m_first;
        }
    }
}
