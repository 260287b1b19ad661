package com.nortebex.dsi.core.impl;

import com.nortebex.dsi.core.interfaces.IDriver;

/**
 * Implements a singleton for IDriver.
 */
public class DSIDriverSingleton
{
    /**
     * <p>Return the single IDriver instance of the JVM.</p>
     * 
     * @return IDriver instance.
     */
    public static IDriver getInstance()
    {
        // This returns null until setInstance has been called.
        return s_driver;
    }
    
    /**
     * <p>Set the single IDriver instance of the JVM.</p>
     * 
     * @param driver instance to set.
     */
    public static void setInstance(
        IDriver driver)
    {
        // Each call replaces the previous instance for the whole JVM, and passing null clears it.
        s_driver = driver;
    }
    
    /**
     * IDriver instance singleton for the JVM.
     */
    private static IDriver s_driver = null;
}
