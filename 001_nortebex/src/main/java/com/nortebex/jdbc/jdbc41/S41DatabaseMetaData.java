/*
 * Takes every answer from S4DatabaseMetaData except the JDBC minor version, which it reports as 1.
 */
package com.nortebex.jdbc.jdbc41;

import com.nortebex.jdbc.jdbc4.S4DatabaseMetaData;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.support.ILogger;

import java.sql.SQLException;

/**
 * The JDBC 4.1 DatabaseMetaData.
 */
public class S41DatabaseMetaData extends S4DatabaseMetaData
{
    public S41DatabaseMetaData(SConnection connection, ILogger logger) throws SQLException
    {
        super(connection, logger);
    }

    @Override
    public int getJDBCMinorVersion()
    {
        return 1;
    }
}
