/*
 * Enumerates the catalog result kinds; MetadataColumnFactory keys its column specs by these
 * constants, one spec for each.
 */
package com.nortebex.dsi.dataengine.utilities;

/**
 * The kinds of catalog information a metadata source reads, one per DatabaseMetaData call.
 */
public enum MetadataSourceID
{
    CATALOG_SCHEMA_ONLY, SCHEMA_ONLY, CATALOG_ONLY, TABLETYPE_ONLY, TYPE_INFO, PROCEDURES, TABLES, COLUMNS,
    PROCEDURE_COLUMNS, TABLE_PRIVILEGES, COLUMN_PRIVILEGES, PRIMARY_KEYS, FOREIGN_KEYS, SPECIAL_COLUMNS
}
