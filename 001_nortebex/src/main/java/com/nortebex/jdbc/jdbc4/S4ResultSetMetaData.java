/*
 * Passes the column list, logger and warning listener unchanged to SResultSetMetaData, which
 * supplies all of this class's behaviour.
 */
package com.nortebex.jdbc.jdbc4;

import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.jdbc.common.SResultSetMetaData;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;

import java.util.List;

/**
 * The JDBC 4 ResultSetMetaData.
 */
public class S4ResultSetMetaData extends SResultSetMetaData
{
    public S4ResultSetMetaData(List<? extends IColumn> columns, ILogger logger, IWarningListener warningListener)
    {
        super(columns, logger, warningListener);
    }
}
