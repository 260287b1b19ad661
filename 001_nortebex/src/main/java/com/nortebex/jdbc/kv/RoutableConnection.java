/*
 * Wraps one driver connection open to a single node. Queries run through SimpleQueryExecutor and
 * come back as forward-only result sets, and driver ErrorExceptions are converted to
 * SQLExceptions. The pool reads the raw server connection and node name, while RoutableQuery
 * updates epoch to record which read the connection's transaction belongs to.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;
import com.nortebex.dataengine.SimpleQueryExecutor;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.jdbc4.S4ForwardResultSet;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A connection of the routable pool, open to one node.
 */
public class RoutableConnection
{
    final Connection conn;

    final String node;

    /** The epoch of the consistent read the connection's transaction reads at; -1 for none. */
    long epoch = -1;

    private final VConnection m_vconn;

    private final KVLogger m_log;

    RoutableConnection(VConnection vconn, String node, KVLogger log) throws ErrorException
    {
        this.conn = vconn.getServerConnection();
        this.node = node;
        m_vconn = vconn;
        m_log = log;
    }

    /**
     * Runs a query on the node.
     * @param warnings receives the server's warnings; may be null.
     * @param parameters the values of the query's '?' markers, sent as parameters.
     * @return its first result set, read into memory.
     */
    ResultSet query(String sql, IWarningListener warnings, Object... parameters) throws SQLException
    {
        return query(m_vconn, m_log, sql, warnings, parameters);
    }

    /** Runs a query, as above, on any connection. */
    static ResultSet query(VConnection vconn, KVLogger log, String sql, IWarningListener warnings, Object... parameters)
        throws SQLException
    {
        try
        {
            return new S4ForwardResultSet(null, new SimpleQueryExecutor(vconn, warnings).execute(sql, parameters), log);
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, warnings, log);
        }
    }

    /**
     * Errors from disconnect are swallowed, so callers that close many connections in a row, such
     * as pool shutdown, are not stopped by a single failure.
     */
    void close()
    {
        try
        {
            m_vconn.disconnect();
        }
        catch (ErrorException e)
        {
            // The connection is dropped either way.
        }
    }
}
