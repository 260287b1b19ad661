/*
 * Gives SPooledConnection a JDBC 4 type, passing the connection to the base constructor.
 */
package com.nortebex.jdbc.jdbc4;

import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SPooledConnection;

/**
 * The JDBC 4 PooledConnection.
 */
public class S4PooledConnection extends SPooledConnection
{
    public S4PooledConnection(SConnection connection)
    {
        super(connection);
    }
}
