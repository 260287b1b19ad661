/*
 * Runs the driver's internal SQL and returns the first result set, fully read into memory. Each
 * instance owns one VStatement made at construction. Every execute call builds a fresh
 * VQueryExecutor on it, runs a single parameter set and closes the executor before returning. The
 * returned VResultSet stays usable because its rows were already copied.
 */
package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResult;
import com.nortebex.dsi.dataengine.utilities.ExecutionResultType;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs the driver's own queries (catalog lookups and the like) on a connection and returns their
 * rows in memory.
 */
public class SimpleQueryExecutor
{
    private final VStatement m_statement;

    private final IWarningListener m_warnings;

    public SimpleQueryExecutor(VConnection connection) throws ErrorException
    {
        this(connection, null);
    }

    /**
     * @param warnings receives the server's warnings; may be null.
     */
    public SimpleQueryExecutor(VConnection connection, IWarningListener warnings) throws ErrorException
    {
        // Made once, so it needs an open connection now and raises 08003 otherwise.
        m_statement = connection.createStatement();
        m_warnings = warnings;
    }

    /**
     * Runs a query.
     * @param sql the query; with '?' markers when values are given.
     * @param parameters the values of the markers, in order, sent as parameters.
     * @return the first result set of the query.
     * @throws ErrorException if the server fails the query (its SQLState) or it returns no rows
     * (02000).
     */
    public VResultSet execute(String sql, Object... parameters) throws ErrorException
    {
        // Only a query with values is prepared; without values the text runs as a plain statement.
        final VQueryExecutor executor = VQueryExecutor.create(m_statement, sql, false, parameters.length > 0);
        try
        {
            final ArrayList<ParameterInputValue> values = new ArrayList<>();
            for (final Object parameter : parameters)
            {
                // Types.OTHER makes bind call setObject without a type, so the server infers each
                // parameter's type.
                values.add(new ParameterInputValue(Types.OTHER, parameter));
            }
            final ArrayList<ArrayList<ParameterInputValue>> inputs = new ArrayList<>();
            // Exactly one set is passed, an empty one when there are no values, so execute takes
            // the single-run path and never the batch path.
            inputs.add(values);
            executor.execute(new ExecutionContexts(executor.getMetadataForParameters(), inputs), m_warnings);
            // Row counts before the first result set, e.g. from a leading UPDATE, are skipped.
            for (final Iterator<ExecutionResult> results = executor.getResults().getResultItr(); results.hasNext(); )
            {
                final ExecutionResult result = results.next();
                if (ExecutionResultType.RESULT_SET == result.getType())
                {
                    return (VResultSet) result.getResult();
                }
            }
            throw new ErrorException("02000", "The query returned no result set");
        }
        finally
        {
            // Runs even when a result is returned, releasing the server statement.
            executor.close();
        }
    }
}
