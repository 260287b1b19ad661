/*
 * Keeps table metadata in a concurrent map keyed by the lower-cased table name, and reads it from
 * the catalog views on a miss. get borrows any pooled connection, calls read, and either returns
 * the connection after success or destroys it after a failure, so a failed lookup is never cached
 * and the next call tries again. read first resolves the schema from the column rows, then asks
 * for that schema's projections, and packs both into a TableMetadata.
 */
package com.nortebex.jdbc.kv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table metadata that routable queries look up, by table name (lower case, as given: "table"
 * or "schema.table"), read from the catalog on first use. A table named without a schema is the
 * first one of that name on the search path.
 */
public class TableMetadataCache
{
    final Map<String, TableMetadata> cache = new ConcurrentHashMap<>();

    private final RoutableConnectionPool m_pool;

    TableMetadataCache(RoutableConnectionPool pool)
    {
        m_pool = pool;
    }

    TableMetadata get(String table) throws SQLException
    {
        // Lower-casing the key makes "Sales.T" and "sales.t" share one entry.
        final String key = table.toLowerCase(Locale.ROOT);
        TableMetadata metadata = cache.get(key);
        if (null == metadata)
        {
            final RoutableConnection connection = m_pool.getAnyConnection();
            try
            {
                metadata = read(connection, key);
                // Returned to the pool only when read succeeded; a connection whose query threw is
                // destroyed in the catch instead.
                m_pool.returnConnection(connection);
            }
            catch (SQLException e)
            {
                m_pool.destroyConnection(connection);
                throw e;
            }
            // Reached only after a successful read, so the map never gets an entry for a table
            // that failed.
            cache.put(key, metadata);
        }
        return metadata;
    }

    private static TableMetadata read(RoutableConnection connection, String table) throws SQLException
    {
        // For "s.t", dot is 1, name is "t" and givenSchema is "s"; for "t", dot is -1, so
        // substring(0) keeps the whole name and givenSchema is empty.
        final int dot = table.indexOf('.');
        final String name = table.substring(dot + 1);
        final String givenSchema = dot < 0 ? "" : table.substring(0, dot);
        String schema = null;
        boolean isFlexTable = false;
        final Map<String, String> columnTypes = new LinkedHashMap<>();
        // With a schema given, table_schema must match it; without one, the third parameter makes
        // the schema test pass for any schema with a search_rank, and ordering by search_rank puts
        // the first one on the search path ahead.
        try (ResultSet rows = connection.query("select table_schema, column_name, data_type, is_flextable"
            + " from v_catalog.kv_columns where table_name = ? and (table_schema = ? or ? = '' and search_rank is not null)"
            + " order by search_rank, table_schema, ordinal_position", null, name, givenSchema, givenSchema))
        {
            // Stops at the first row whose schema differs from the first row's, so only the
            // top-ranked schema's columns are kept; while schema is still null the short-circuit
            // skips reading column 1.
            while (rows.next() && (null == schema || schema.equals(rows.getString(1))))
            {
                schema = rows.getString(1);
                // The LinkedHashMap keeps the columns in ordinal_position order, which the query
                // sorts by.
                columnTypes.put(rows.getString(2).toLowerCase(Locale.ROOT), rows.getString(3).toLowerCase(Locale.ROOT));
                // Overwritten on each row, so the value from the last column row read is the one
                // kept.
                isFlexTable = rows.getBoolean(4);
            }
        }
        // No row at all means no table of that name was found; the error carries the lower-cased
        // key.
        if (null == schema)
        {
            throw KVErrors.NoSuchTable.makeException(table);
        }
        final List<ProjectionInfo> projections = new ArrayList<>();
        // Queried with the resolved schema, not the given one, so an unqualified name finds the
        // projections of the table actually chosen.
        try (ResultSet rows = connection.query("select projection_schema, projection_name, is_segmented, segment_columns"
            + " from v_catalog.kv_projections where anchor_table_schema = ? and anchor_table_name = ? order by projection_name",
            null, schema, name))
        {
            while (rows.next())
            {
                // A comma-separated list is lower-cased and split with no trimming, so "A,B"
                // becomes [a, b]; a null value gives an empty list.
                final String columns = rows.getString(4);
                projections.add(new ProjectionInfo(rows.getString(1), rows.getString(2), rows.getBoolean(3),
                    null == columns ? List.of() : Arrays.asList(columns.toLowerCase(Locale.ROOT).split(","))));
            }
        }
        return new TableMetadata(schema, columnTypes, isFlexTable, projections);
    }
}
