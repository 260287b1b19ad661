/*
 * Creates the driver's JDBC 4.1 connection over a DSI connection and keeps a typed reference to
 * that connection.
 */
package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.jdbc.jdbc41.S41Connection;

import java.sql.SQLException;

/**
 * The driver's JDBC 4.1 connection.
 */
public class VerticaJdbc41ConnectionImpl extends S41Connection
{
    /** The DSI connection, as the driver's own class. */
    protected VConnection m_vconn;

    public VerticaJdbc41ConnectionImpl(IConnection connection, String url) throws SQLException
    {
        super(connection, url);
        // The cast requires connection to be a VConnection; any other IConnection raises
        // ClassCastException after super has already run.
        m_vconn = (VConnection) connection;
    }
}
