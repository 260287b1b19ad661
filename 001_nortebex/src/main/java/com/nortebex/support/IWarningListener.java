/*
 * A single-method callback, so a lambda can implement it; each call hands over one SQLWarning.
 */
package com.nortebex.support;

import java.sql.SQLWarning;

/**
 * Receives the warnings that the DSI layer posts while it works for a JDBC object, which then
 * reports them through getWarnings().
 */
public interface IWarningListener
{
    void postWarning(SQLWarning warning);
}
