/*
 * Callers take a connection with getConnection or getAnyConnection and must give it back with
 * returnConnection after success, or with destroyConnection after failure. The idle map and the
 * node list are the only shared state, and both are guarded by the pool's monitor. After shutdown,
 * getConnection fails and any connection returned is closed instead of kept.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;
import com.nortebex.core.VConnectionPropertyKey;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.support.LogLevel;
import com.nortebex.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The connections a routable connection runs its routable queries on: idle connections are kept
 * per node and handed out again; a node's first connection is opened, with the settings of the
 * routable connection, to the address the catalog gives for it (v_catalog.nodes, read once).
 */
public class RoutableConnectionPool
{
    private final RoutableConnectionInternal m_owner;

    private final KVLogger m_log;

    /**
     * Each deque is used as a stack, so the connection returned most recently to a node is handed
     * out first.
     */
    private final Map<String, Deque<RoutableConnection>> m_idle = new HashMap<>();

    /** The address of each node that is up, by node name; null until first needed. */
    private Map<String, String> m_nodes;

    private boolean m_isShutdown;

    /**
     * The owner is still being constructed: its metadata cache and epoch are not set yet.
     */
    RoutableConnectionPool(RoutableConnectionInternal owner, KVLogger log)
    {
        m_owner = owner;
        m_log = log;
    }

    /** @return an idle connection to any node, or a new one to the first node. */
    synchronized RoutableConnection getAnyConnection() throws SQLException
    {
        // Scans the nodes in hash-map order, so the node that answers is arbitrary; this suits
        // only queries any node can serve, such as the segment lookup.
        for (final Deque<RoutableConnection> idle : m_idle.values())
        {
            if (!idle.isEmpty())
            {
                return idle.pop();
            }
        }
        return getConnection(anyNode());
    }

    /** @return an idle connection to the node, or a new one. */
    synchronized RoutableConnection getConnection(String node) throws SQLException
    {
        if (m_isShutdown)
        {
            throw KVErrors.RoutableConnectionClosed.makeException();
        }
        final Deque<RoutableConnection> idle = m_idle.get(node);
        if (null != idle && !idle.isEmpty())
        {
            return idle.pop();
        }
        // A node that was down or unknown when the list was read is refused, even if it has come
        // up since, because the list is never re-read.
        final String address = nodes().get(node);
        if (null == address)
        {
            throw KVErrors.NodeNotAvailable.makeException(node);
        }
        final Properties settings = m_owner.getConnection().getConnectionProperties();
        // Only the host is replaced, so every other setting carries over from the routable
        // connection.
        settings.setProperty(VConnectionPropertyKey.HOST, address);
        m_log.log(LogLevel.DEBUG, "Opening a routable connection to node " + node + " at " + address);
        try
        {
            final VConnection connection = new VConnection();
            connection.connect(settings);
            final RoutableConnection routable = new RoutableConnection(connection, node, m_log);
            // Connections start in auto-commit mode, and RoutableQuery.run turns it off while an
            // epoch is set.
            routable.conn.setAutoCommit(true);
            // A consistent read reads one snapshot per connection (see RoutableQuery).
            routable.conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            return routable;
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, null, m_log);
        }
    }

    /** @return the name of the first node that is up. */
    synchronized String anyNode() throws SQLException
    {
        if (nodes().isEmpty())
        {
            throw KVErrors.NodeNotAvailable.makeException("(any)");
        }
        // The map keeps the query's node_name order, so this returns the first up node by name.
        return nodes().keySet().iterator().next();
    }

    private Map<String, String> nodes() throws SQLException
    {
        // Not synchronized itself, but every caller holds the pool's lock, which keeps the
        // one-time read from running twice.
        if (null == m_nodes)
        {
            final Map<String, String> nodes = new LinkedHashMap<>();
            try (ResultSet result = RoutableConnection.query(m_owner.getConnection(), m_log,
                "select node_name, node_address from v_catalog.nodes where node_state = ? order by node_name", null, "UP"))
            {
                while (result.next())
                {
                    nodes.put(result.getString(1), result.getString(2));
                }
            }
            m_nodes = nodes;
        }
        return m_nodes;
    }

    synchronized void returnConnection(RoutableConnection connection)
    {
        // Connections that were in use during shutdown are closed here when they come back, so
        // none are left open.
        if (m_isShutdown)
        {
            connection.close();
        }
        else
        {
            m_idle.computeIfAbsent(connection.node, n -> new ArrayDeque<>()).push(connection);
        }
    }

    void destroyConnection(RoutableConnection connection)
    {
        // Never pooled: a connection that failed is closed, so its unknown state is not reused.
        connection.close();
    }

    /** Closes the idle connections; the ones in use are closed when they are returned. */
    synchronized void shutdown() throws SQLException
    {
        // The flag is set before the idle stacks are emptied, so a return that is waiting on the
        // lock sees it and closes its connection.
        m_isShutdown = true;
        for (final Deque<RoutableConnection> idle : m_idle.values())
        {
            idle.forEach(RoutableConnection::close);
        }
        m_idle.clear();
    }
}
