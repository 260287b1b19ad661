package com.nortebex.jdbc.kv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A query on one table and projection, routed to the node that holds its rows. Not yet filled
 * in: making one fails as not supported.
 */
class RoutableQuery
{
    final String table;

    TableMetadata metadata;

    String lastNodeUsed;

    ProjectionInfo lastProjUsed;

    RoutableQuery(RoutableConnectionInternal connection, String table, String projection, SQLWarningChainer warnings)
        throws SQLException
    {
        this.table = table;
        throw notSupported();
    }

    ResultSet execute(Map<String, Object> predicateColumns, Set<String> predicateExpressions, List<OutputColumn> outputs,
        List<SortColumn> sortColumns, String sqlTemplate) throws SQLException
    {
        throw notSupported();
    }

    void checkTypeSupported(String column, Object value) throws SQLException
    {
        throw notSupported();
    }

    ResultSet executeSQLQuery(String sql, Map<String, Object> segmentationValues) throws SQLException
    {
        throw notSupported();
    }

    void close() throws SQLException
    {
    }

    private static SQLException notSupported()
    {
        return new SQLFeatureNotSupportedException("Routable queries are not supported yet", "0A000");
    }
}
