/*
 * Forwards the internal connection and its URL to S41Connection and adds no behaviour of its own.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.jdbc.jdbc41.S41Connection;

import java.sql.SQLException;

/**
 * The JDBC 4.2 Connection.
 */
public class S42Connection extends S41Connection
{
    public S42Connection(IConnection connection, String url) throws SQLException
    {
        super(connection, url);
    }
}
