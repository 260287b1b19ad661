package com.nortebex.jdbc.kv;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The connections a routable connection runs its routable queries on. Not yet filled in: it holds
 * no connections, and asking for one fails as not supported.
 */
public class RoutableConnectionPool
{
    private final RoutableConnectionInternal m_owner;

    private final KVLogger m_log;

    /**
     * The owner is still being constructed: its metadata cache and epoch are not set yet.
     */
    RoutableConnectionPool(RoutableConnectionInternal owner, KVLogger log)
    {
        m_owner = owner;
        m_log = log;
    }

    RoutableConnection getAnyConnection() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("Routable queries are not supported yet", "0A000");
    }

    void returnConnection(RoutableConnection connection)
    {
    }

    void destroyConnection(RoutableConnection connection)
    {
    }

    /** Closes the pool's connections; it has none yet. */
    void shutdown() throws SQLException
    {
    }
}
