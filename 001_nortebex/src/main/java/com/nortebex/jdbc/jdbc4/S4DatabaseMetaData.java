/*
 * Gives SDatabaseMetaData a JDBC 4 type and nothing else: the constructor passes the connection
 * and logger through and lets any SQLException from the base propagate.
 */
package com.nortebex.jdbc.jdbc4;

import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SDatabaseMetaData;
import com.nortebex.support.ILogger;

import java.sql.SQLException;

/**
 * The JDBC 4 DatabaseMetaData.
 */
public class S4DatabaseMetaData extends SDatabaseMetaData
{
    public S4DatabaseMetaData(SConnection connection, ILogger logger) throws SQLException
    {
        super(connection, logger);
    }
}
