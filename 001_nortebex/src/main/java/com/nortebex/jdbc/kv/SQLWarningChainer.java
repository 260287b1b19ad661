/*
 * Holds a chain of SQLWarnings: add keeps what ExceptionConverter.chain makes of the held chain
 * and the new warning, get returns it, and clear sets it back to null.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.exceptions.ExceptionConverter;

import java.sql.SQLWarning;

/**
 * Collects warnings into one chain.
 */
class SQLWarningChainer
{
    private SQLWarning m_first;

    void add(SQLWarning warning)
    {
        m_first = ExceptionConverter.chain(m_first, warning);
    }

    void clear()
    {
        m_first = null;
    }

    SQLWarning get()
    {
        return m_first;
    }
}
