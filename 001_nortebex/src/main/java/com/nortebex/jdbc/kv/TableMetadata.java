/*
 * Holds what TableMetadataCache.read resolves for one table: the schema it was found in, its
 * projections, its flex flag and a map from column name to type name. Column lookups are exact map
 * lookups, and read lower-cases every key, so callers must pass lower-case names; a mixed-case
 * name finds nothing.
 */
package com.nortebex.jdbc.kv;

import java.util.List;
import java.util.Map;

/**
 * What a routable query knows of its table: its schema, its columns (lower case) with their type
 * names, whether it is a flex table, and its projections.
 */
class TableMetadata
{
    /**
     * The schema the table was found in, filled in even when the lookup named no schema.
     */
    final String schema;

    final List<ProjectionInfo> projections;

    /**
     * Built by read in ordinal_position order, with keys and values both lower case.
     */
    private final Map<String, String> m_columnTypes;

    private final boolean m_isFlexTable;

    TableMetadata(String schema, Map<String, String> columnTypes, boolean isFlexTable, List<ProjectionInfo> projections)
    {
        this.schema = schema;
        this.projections = projections;
        m_columnTypes = columnTypes;
        m_isFlexTable = isFlexTable;
    }

    boolean isFlexTable()
    {
        return m_isFlexTable;
    }

    boolean containsColumn(String column)
    {
        return m_columnTypes.containsKey(column);
    }

    /** @return the type name of a column (lower case), or null if there is no such column. */
    String typeOf(String column)
    {
        return m_columnTypes.get(column);
    }
}
