/*
 * Gives updatable statements their own result set type, which adds nothing to S4ForwardResultSet
 * and passes the statement, internal result set and logger straight through.
 */
package com.nortebex.jdbc.jdbc4;

import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.jdbc.common.SStatement;
import com.nortebex.support.ILogger;

import java.sql.SQLException;

/**
 * The JDBC 4 result set of an updatable statement. Connections downgrade updatable requests to
 * read-only (with a warning), and updates are not supported, so it reads like its superclass.
 */
public class S4UpdatableForwardResultSet extends S4ForwardResultSet
{
    public S4UpdatableForwardResultSet(SStatement statement, IResultSet resultSet, ILogger logger) throws SQLException
    {
        super(statement, resultSet, logger);
    }
}
