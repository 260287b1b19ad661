/*
 * Wraps a pooled connection by forwarding the connection and its pooled owner to
 * S41ConnectionHandle, and changes nothing else.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.jdbc.jdbc41.S41ConnectionHandle;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SPooledConnection;

import java.sql.SQLException;

/**
 * The JDBC 4.2 handle on a pooled connection.
 */
public class S42ConnectionHandle extends S41ConnectionHandle
{
    public S42ConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException
    {
        super(connection, pooledConnection);
    }
}
