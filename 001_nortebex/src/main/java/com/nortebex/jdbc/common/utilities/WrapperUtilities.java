/*
 * Implements unwrap and isWrapperFor for driver objects that stand only for themselves: an object
 * wraps exactly the types it is an instance of.
 */
package com.nortebex.jdbc.common.utilities;

import java.sql.SQLException;

/**
 * java.sql.Wrapper for driver objects that wrap nothing but themselves.
 */
public final class WrapperUtilities
{
    private WrapperUtilities() { }

    /**
     * @return the object as the interface.
     * @throws SQLException if the object does not implement it.
     */
    public static <T> T unwrap(Class<T> iface, Object object) throws SQLException
    {
        if (!isWrapperFor(iface, object))
        {
            throw new SQLException("Not a wrapper for " + iface, "HY000");
        }
        return iface.cast(object);
    }

    public static boolean isWrapperFor(Class<?> iface, Object object)
    {
        // A null interface gives false, so unwrap then throws with SQLState HY000.
        return null != iface && iface.isInstance(object);
    }
}
