package com.nortebex.jdbc.kv;

import java.sql.Connection;

/**
 * A connection of the routable pool.
 */
public class RoutableConnection
{
    final Connection conn;

    RoutableConnection(Connection conn)
    {
        this.conn = conn;
    }
}
