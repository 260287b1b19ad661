/*
 * Each method takes a DSI object and the owning connection and returns the matching JDBC wrapper;
 * AbstractDriver.connect calls createConnection first and then stores the factory on the new
 * connection, so the later methods serve that connection.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.support.ILogger;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Makes the JDBC objects of one JDBC version around their DSI counterparts. The driver and data
 * source make one per connection; the connection uses it for its statements and metadata.
 */
public abstract class JDBCObjectFactory
{
    /**
     * @param concurrency the ResultSet CONCUR_* concurrency of the statement's result sets.
     */
    protected abstract SCallableStatement createCallableStatement(String sql, IStatement dsiStatement,
        SConnection parentConnection, int concurrency) throws SQLException;

    /**
     * url is the URL the caller connected with, or the one AbstractDataSource built; the DSI
     * connection is already connected when this runs.
     */
    protected abstract SConnection createConnection(IConnection dsiConnection, String url) throws SQLException;

    protected abstract SConnectionHandle createConnectionHandle(SConnection connection,
        SPooledConnection pooledConnection) throws SQLException;

    protected abstract SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger logger)
        throws SQLException;

    protected abstract PooledConnection createPooledConnection(SConnection connection) throws SQLException;

    protected abstract SPreparedStatement createPreparedStatement(String sql, IStatement dsiStatement,
        SConnection parentConnection, int concurrency) throws SQLException;

    protected abstract SStatement createStatement(IStatement dsiStatement, SConnection parentConnection,
        int concurrency) throws SQLException;
}
