/*
 * Lists the ways a cursor can move; forward-only is the only kind offered.
 */
package com.nortebex.dsi.dataengine.utilities;

/**
 * How a result set's cursor moves.
 */
public enum CursorType
{
    FORWARD_ONLY
}
