/*
 * Exposes an execution's results as one iterator of ExecutionResult items, each either a result
 * set or a row count.
 */
package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.dsi.dataengine.utilities.ExecutionResult;

import java.util.Iterator;

/**
 * The results of an execution: result sets and row counts, in the order the server sent them.
 */
public interface IResults
{
    Iterator<ExecutionResult> getResultItr();
}
