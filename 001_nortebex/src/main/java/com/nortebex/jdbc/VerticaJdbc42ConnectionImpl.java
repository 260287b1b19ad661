/*
 * Extends the JDBC 4.2 connection only to keep the DSI connection in a VConnection field; a DSI
 * connection of any other class makes the cast throw ClassCastException after the superclass
 * constructor has run.
 */
package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.jdbc.jdbc42.S42Connection;

import java.sql.SQLException;

/**
 * The driver's JDBC 4.2 connection.
 */
public class VerticaJdbc42ConnectionImpl extends S42Connection
{
    /** The DSI connection, as the driver's own class. */
    protected VConnection m_vconn;

    public VerticaJdbc42ConnectionImpl(IConnection connection, String url) throws SQLException
    {
        super(connection, url);
        m_vconn = (VConnection) connection;
    }
}
