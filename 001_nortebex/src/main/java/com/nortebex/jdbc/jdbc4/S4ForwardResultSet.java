/*
 * Uses SForwardResultSet unchanged except for how array column values are wrapped.
 */
package com.nortebex.jdbc.jdbc4;

import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.jdbc.common.SForwardResultSet;
import com.nortebex.jdbc.common.SStatement;
import com.nortebex.support.ILogger;

import java.sql.Array;
import java.sql.SQLException;

/**
 * The JDBC 4 forward-only ResultSet; its array values are S4Arrays.
 */
public class S4ForwardResultSet extends SForwardResultSet
{
    /**
     * @param statement the statement that made the result set; null for the result set of an array.
     */
    public S4ForwardResultSet(SStatement statement, IResultSet resultSet, ILogger logger) throws SQLException
    {
        super(statement, resultSet, logger);
    }

    @Override
    protected Array createArray(IArray array) throws SQLException
    {
        // Each array value is wrapped in a new S4Array that shares this result set's logger and
        // warning listener along with its parent connection.
        return new S4Array(array, getParentConnection(), m_logger, m_warningListener);
    }
}
