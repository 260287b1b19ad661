/*
 * Forwards the internal connection and its URL to S4Connection and adds no behaviour of its own.
 */
package com.nortebex.jdbc.jdbc41;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.jdbc.jdbc4.S4Connection;

import java.sql.SQLException;

/**
 * The JDBC 4.1 Connection.
 */
public class S41Connection extends S4Connection
{
    public S41Connection(IConnection connection, String url) throws SQLException
    {
        super(connection, url);
    }
}
