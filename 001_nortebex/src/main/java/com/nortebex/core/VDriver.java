/*
 * Serves as the DSI entry point, creating a new, unopened VConnection on every call; the caller
 * must connect it before use.
 */
package com.nortebex.core;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IDriver;

/**
 * The DSI driver: the JDBC layer loads it by name (see AbstractDriver.initialize) and gets its
 * connections from it.
 */
public class VDriver implements IDriver
{
    @Override
    public IConnection createConnection()
    {
        return new VConnection();
    }
}
