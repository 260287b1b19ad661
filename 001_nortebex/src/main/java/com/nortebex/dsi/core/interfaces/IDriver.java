package com.nortebex.dsi.core.interfaces;

import com.nortebex.support.exceptions.ErrorException;

/**
 * The DSI side of the driver: it makes the connections that reach the server. The JDBC layer
 * loads it by class name and keeps it in DSIDriverSingleton.
 */
public interface IDriver
{
    /**
     * @return a new, not yet connected, connection.
     */
    IConnection createConnection() throws ErrorException;
}
