/*
 * Ties the driver's own class to the JDBC 4.2 connection handle, adding no behaviour: the
 * constructor hands the connection and its owning pooled connection straight to the superclass.
 */
package com.nortebex.jdbc;

import com.nortebex.jdbc.jdbc42.S42ConnectionHandle;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SPooledConnection;

import java.sql.SQLException;

/**
 * The driver's JDBC 4.2 handle on a pooled connection.
 */
public class VerticaJdbc42ConnectionHandle extends S42ConnectionHandle
{
    public VerticaJdbc42ConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException
    {
        super(connection, pooledConnection);
    }
}
