/*
 * Reports the JDBC version as a fixed constant, with no check of the running platform.
 */
package com.nortebex.util;

import com.nortebex.utilities.JDBCVersion;

/**
 * Versions of the platform the driver runs on.
 */
public final class Versions
{
    private Versions() { }

    /**
     * @return the JDBC version whose classes the driver uses; never null. The driver is built for
     * Java 17, whose java.sql is JDBC 4.2 or later, so this is JDBC42.
     */
    public static JDBCVersion getJDBCVersion()
    {
        return JDBCVersion.JDBC42;
    }
}
