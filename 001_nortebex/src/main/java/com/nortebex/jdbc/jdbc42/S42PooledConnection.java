/*
 * Hands its connection to S41PooledConnection and adds nothing beyond the distinct type.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.jdbc.jdbc41.S41PooledConnection;
import com.nortebex.jdbc.common.SConnection;

/**
 * The JDBC 4.2 PooledConnection.
 */
public class S42PooledConnection extends S41PooledConnection
{
    public S42PooledConnection(SConnection connection)
    {
        super(connection);
    }
}
