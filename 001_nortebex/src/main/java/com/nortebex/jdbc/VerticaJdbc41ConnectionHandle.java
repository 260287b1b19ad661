/*
 * Wraps a connection drawn from a pool as the driver's JDBC 4.1 handle, passing the connection and
 * its pooled owner to S41ConnectionHandle unchanged.
 */
package com.nortebex.jdbc;

import com.nortebex.jdbc.jdbc41.S41ConnectionHandle;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SPooledConnection;

import java.sql.SQLException;

/**
 * The driver's JDBC 4.1 handle on a pooled connection.
 */
public class VerticaJdbc41ConnectionHandle extends S41ConnectionHandle
{
    public VerticaJdbc41ConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException
    {
        super(connection, pooledConnection);
    }
}
