/*
 * Ties one physical SConnection to a series of logical handles. getConnection marks the previous
 * handle closed and asks the connection's object factory for a new one, so only the newest handle
 * is live. Handle closes and physical failures reach registered listeners as ConnectionEvents
 * through onHandleClosed and onHandleError; statement listeners are accepted but not kept.
 */
package com.nortebex.jdbc.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A physical connection that a pool hands out through connection handles, one at a time: a new
 * handle closes the one before. Listeners hear when a handle is closed and when the physical
 * connection fails.
 */
public abstract class SPooledConnection implements PooledConnection
{
    private final SConnection m_connection;

    /**
     * The most recent handle given out; null until the first getConnection, and only read or
     * replaced inside that synchronized method.
     */
    private SConnectionHandle m_handle;

    /**
     * Copy-on-write, so a listener can be added or removed while an event is being sent; each loop
     * walks a snapshot and never fails on concurrent change.
     */
    private final List<ConnectionEventListener> m_connectionListeners = new CopyOnWriteArrayList<>();

    protected SPooledConnection(SConnection connection)
    {
        m_connection = connection;
    }

    @Override
    public synchronized Connection getConnection() throws SQLException
    {
        if (null != m_handle)
        {
            // The old handle's flag is set directly rather than through its close method, so it is
            // cut off before the new handle replaces it.
            m_handle.m_isClosed = true;
        }
        m_handle = m_connection.getObjectFactory().createConnectionHandle(m_connection, this);
        return m_handle;
    }

    @Override
    public void close() throws SQLException
    {
        // Closes the physical connection that every handle shares.
        m_connection.close();
    }

    /**
     * Tells the listeners that a handle failed because its physical connection is no longer alive.
     */
    public void onHandleError(SQLException e)
    {
        for (final ConnectionEventListener listener : m_connectionListeners)
        {
            // Each listener gets its own event carrying the failure.
            listener.connectionErrorOccurred(new ConnectionEvent(this, e));
        }
    }

    /**
     * Package-private, so only code in this package can report a handle close; the event carries
     * no exception.
     */
    void onHandleClosed()
    {
        for (final ConnectionEventListener listener : m_connectionListeners)
        {
            listener.connectionClosed(new ConnectionEvent(this));
        }
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        m_connectionListeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        m_connectionListeners.remove(listener);
    }

    /** No statement events are sent, so their listeners are not kept. */
    @Override
    public void addStatementEventListener(StatementEventListener listener)
    {
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
    }
}
