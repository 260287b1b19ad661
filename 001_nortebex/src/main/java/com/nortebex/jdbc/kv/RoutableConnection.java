package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResult;
import com.nortebex.dsi.dataengine.utilities.ExecutionResultType;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.jdbc4.S4ForwardResultSet;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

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
        try
        {
            final VQueryExecutor executor = VQueryExecutor.create(m_vconn.createStatement(), sql, false, parameters.length > 0);
            try
            {
                final ArrayList<ParameterInputValue> values = new ArrayList<>();
                for (final Object parameter : parameters)
                {
                    values.add(new ParameterInputValue(Types.OTHER, parameter));
                }
                final ArrayList<ArrayList<ParameterInputValue>> inputs = new ArrayList<>();
                inputs.add(values);
                executor.execute(new ExecutionContexts(executor.getMetadataForParameters(), inputs), warnings);
                for (final Iterator<ExecutionResult> results = executor.getResults().getResultItr(); results.hasNext(); )
                {
                    final ExecutionResult result = results.next();
                    if (ExecutionResultType.RESULT_SET == result.getType())
                    {
                        return new S4ForwardResultSet(null, (IResultSet) result.getResult(), m_log);
                    }
                }
                throw new ErrorException("02000", "The query returned no result set");
            }
            finally
            {
                executor.close();
            }
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, warnings, m_log);
        }
    }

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
