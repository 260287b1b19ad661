package com.nortebex.jdbc.kv;

import java.sql.SQLWarning;

/**
 * Collects warnings into one chain.
 */
class SQLWarningChainer
{
    private SQLWarning m_first;

    void add(SQLWarning warning)
    {
        if (null == m_first)
        {
            m_first = warning;
        }
        else
        {
            m_first.setNextWarning(warning);
        }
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
