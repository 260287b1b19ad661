/*
 * Runs one SQL text that a statement made it for. The result description and parameter list are
 * there before execution. execute runs the text once per parameter set, and getResults then gives
 * what came back. Output parameters are read afterwards by 1-based index, while getData on results
 * uses 0-based columns.
 */
package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * Runs one SQL text, once or many times with parameter values.
 */
public interface IQueryExecutor
{
    /**
     * Runs the text once for each parameter set of the contexts (once with none if it has no
     * parameters). Afterwards getResults() gives what the server returned.
     */
    void execute(ExecutionContexts contexts, IWarningListener warningListener) throws ErrorException;

    /**
     * Before the first execution: a description of what the text returns (a result set with its
     * columns and no rows, or a row count). After an execution: its results, in order.
     */
    IResults getResults();

    /** @return one entry per parameter marker, in order; empty if there are none. */
    ArrayList<ParameterMetadata> getMetadataForParameters();

    /**
     * @param index 1-based index of a parameter registered for output.
     * @return its value from the last execution.
     */
    DataWrapper getOutputValue(int index) throws ErrorException;

    /**
     * Releases the executor.
     */
    void close();
}
