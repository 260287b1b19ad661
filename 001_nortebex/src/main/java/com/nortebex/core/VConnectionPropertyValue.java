/*
 * Holds the defaults VConnection falls back to: DEFAULT_PORT when no port is set, DEFAULT_TLSMODE
 * when neither tlsmode nor ssl is given, plus log level and address family defaults.
 */
package com.nortebex.core;

import com.nortebex.security.TLSMode;
import com.nortebex.support.LogLevel;

/**
 * Default values of connection properties.
 */
public final class VConnectionPropertyValue
{
    private VConnectionPropertyValue() { }

    public static final TLSMode DEFAULT_TLSMODE = TLSMode.DISABLE;

    /** Any address family the host name resolves to. */
    public static final String DEFAULT_PREFERRED_ADDRESS_FAMILY = "none";

    public static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.OFF;

    public static final int DEFAULT_PORT = 5433;
}
