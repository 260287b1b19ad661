package com.nortebex.jdbc.kv;

import java.sql.SQLException;

/**
 * Collects exceptions into one chain, to be thrown once all steps have been tried.
 */
class SQLExceptionChainer
{
    private SQLException m_first;

    void add(SQLException e)
    {
        if (null == m_first)
        {
            m_first = e;
        }
        else
        {
            m_first.setNextException(e);
        }
    }

    void throwIfSet() throws SQLException
    {
        if (null != m_first)
        {
            throw m_first;
        }
    }
}
