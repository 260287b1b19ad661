/*
 * Three constants whose ordinal order follows the JDBC versions 4.0, 4.1 and 4.2.
 */
package com.nortebex.utilities;

/**
 * The JDBC versions the driver has classes for.
 */
public enum JDBCVersion
{
    JDBC4, JDBC41, JDBC42
}
