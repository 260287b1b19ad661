/*
 * Wraps a pooled connection by forwarding the connection and its pooled owner to
 * S4ConnectionHandle, and changes nothing else.
 */
package com.nortebex.jdbc.jdbc41;

import com.nortebex.jdbc.jdbc4.S4ConnectionHandle;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SPooledConnection;

import java.sql.SQLException;

/**
 * The JDBC 4.1 handle on a pooled connection.
 */
public class S41ConnectionHandle extends S4ConnectionHandle
{
    public S41ConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException
    {
        super(connection, pooledConnection);
    }
}
