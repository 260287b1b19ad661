/*
 * Describes one result column: its name and label, type, where it comes from, nullability, display
 * width and flags. Result sets return a list of these, in the order of their 0-based column
 * indices.
 */
package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.dsi.dataengine.utilities.TypeMetadata;

/**
 * Describes one column of a result.
 */
public interface IColumn
{
    String getName();

    String getLabel();

    TypeMetadata getTypeMetadata();

    String getCatalogName();

    String getSchemaName();

    String getTableName();

    /** @return one of the ResultSetMetaData columnNoNulls, columnNullable, columnNullableUnknown. */
    int getNullable();

    int getDisplaySize();

    boolean isAutoIncrement();

    boolean isCaseSensitive();
}
