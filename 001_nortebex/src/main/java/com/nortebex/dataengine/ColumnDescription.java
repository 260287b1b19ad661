/*
 * Carries the metadata of one result column as an immutable value. It is built either from a
 * server result's ResultSetMetaData in VQueryExecutor.describeColumns or directly for computed
 * columns such as those of VArray.createResultSet. VQueryExecutor.read uses getSQLType and
 * getTypeOID to choose how each value is read and serialized.
 */
package com.nortebex.dataengine;

import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.dsi.dataengine.utilities.TypeMetadata;

import java.sql.ResultSetMetaData;

/**
 * Describes one column of a result: its names, its type (java.sql.Types code, BaseDataOID type
 * id and type modifier) and where it comes from.
 */
public class ColumnDescription implements IColumn
{
    private final String m_name;

    private final String m_label;

    private final TypeMetadata m_type;

    /**
     * For an array column this is the element type id, while m_type carries Types.ARRAY.
     */
    private final int m_typeOID;

    /**
     * Example: CHAR(1) gives 5 and NUMERIC(5,0) gives (5 << 16) + 4 = 327684; computed columns use
     * -1.
     */
    private final int m_typeMod;

    /**
     * One of the ResultSetMetaData nullability constants.
     */
    private final int m_nullable;

    private final int m_displaySize;

    private final String m_schemaName;

    private final String m_tableName;

    private final boolean m_autoIncrement;

    /**
     * A computed column: label and name alike, nullable, not from a table.
     */
    public ColumnDescription(String name, TypeMetadata type, int typeOID)
    {
        // Defaults: type modifier -1, display size 0, empty schema and table, not auto-increment.
        this(name, name, type, typeOID, -1, ResultSetMetaData.columnNullable, 0, "", "", false);
    }

    public ColumnDescription(String name, String label, TypeMetadata type, int typeOID, int typeMod, int nullable,
        int displaySize, String schemaName, String tableName, boolean autoIncrement)
    {
        m_name = name;
        m_label = label;
        m_type = type;
        m_typeOID = typeOID;
        m_typeMod = typeMod;
        m_nullable = nullable;
        m_displaySize = displaySize;
        m_schemaName = schemaName;
        m_tableName = tableName;
        m_autoIncrement = autoIncrement;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public String getLabel()
    {
        return m_label;
    }

    @Override
    public TypeMetadata getTypeMetadata()
    {
        return m_type;
    }

    /** @return the java.sql.Types code. */
    public short getSQLType()
    {
        return m_type.getType();
    }

    /** @return the BaseDataOID type id (of the elements, for an array column). */
    public int getTypeOID()
    {
        return m_typeOID;
    }

    /** @return the type modifier: for NUMERIC ((precision &lt;&lt; 16) | scale) + 4, for CHAR and VARCHAR length + 4, else -1. */
    public int getTypeMod()
    {
        return m_typeMod;
    }

    @Override
    public String getCatalogName()
    {
        // Always empty, whatever the column's origin.
        return "";
    }

    @Override
    public String getSchemaName()
    {
        return m_schemaName;
    }

    @Override
    public String getTableName()
    {
        return m_tableName;
    }

    @Override
    public int getNullable()
    {
        return m_nullable;
    }

    @Override
    public int getDisplaySize()
    {
        return m_displaySize;
    }

    @Override
    public boolean isAutoIncrement()
    {
        return m_autoIncrement;
    }

    @Override
    public boolean isCaseSensitive()
    {
        // Only CHAR and VARCHAR report true; every other type, LONGVARCHAR included, reports
        // false.
        return java.sql.Types.CHAR == getSQLType() || java.sql.Types.VARCHAR == getSQLType();
    }
}
