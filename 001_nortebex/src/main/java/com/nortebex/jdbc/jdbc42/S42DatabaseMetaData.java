/*
 * Takes every answer from S41DatabaseMetaData except the JDBC minor version, which it reports as
 * 2.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.jdbc.jdbc41.S41DatabaseMetaData;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.support.ILogger;

import java.sql.SQLException;

/**
 * The JDBC 4.2 DatabaseMetaData.
 */
public class S42DatabaseMetaData extends S41DatabaseMetaData
{
    public S42DatabaseMetaData(SConnection connection, ILogger logger) throws SQLException
    {
        super(connection, logger);
    }

    @Override
    public int getJDBCMinorVersion()
    {
        return 2;
    }
}
