package com.nortebex.jdbc.kv;

import java.util.Set;

/**
 * What a routable query knows of its table: its columns (lower case) and whether it is a flex table.
 */
class TableMetadata
{
    private final Set<String> m_columns;

    private final boolean m_isFlexTable;

    TableMetadata(Set<String> columns, boolean isFlexTable)
    {
        m_columns = columns;
        m_isFlexTable = isFlexTable;
    }

    boolean isFlexTable()
    {
        return m_isFlexTable;
    }

    boolean containsColumn(String column)
    {
        return m_columns.contains(column);
    }
}
