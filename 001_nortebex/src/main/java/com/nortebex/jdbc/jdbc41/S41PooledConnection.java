/*
 * Hands its connection to S4PooledConnection and adds nothing beyond the distinct type.
 */
package com.nortebex.jdbc.jdbc41;

import com.nortebex.jdbc.jdbc4.S4PooledConnection;
import com.nortebex.jdbc.common.SConnection;

/**
 * The JDBC 4.1 PooledConnection.
 */
public class S41PooledConnection extends S4PooledConnection
{
    public S41PooledConnection(SConnection connection)
    {
        super(connection);
    }
}
