package com.nortebex.dsi.dataengine.utilities;

/**
 * The kinds of result an execution gives.
 */
public enum ExecutionResultType
{
    /** An IResultSet. */
    RESULT_SET,
    /** A Long count of affected rows. */
    ROW_COUNT
}
