/*
 * Defines a query executor that receives a batch row by row. Each row is opened with startParamSet
 * and closed with finalizeParamSet before the next one starts. After the rows are pushed,
 * execute(IWarningListener) runs them, and each step can report warnings to the listener it is
 * given.
 */
package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;

import java.util.List;

/**
 * A query executor that takes a batch one parameter set at a time: startParamSet and
 * finalizeParamSet push one row, execute(IWarningListener) ends the batch and runs it.
 */
public interface IStreamQueryExecutor extends IQueryExecutor
{
    void startParamSet(List<ParameterInputValue> paramSet, IWarningListener warningListener) throws ErrorException;

    void finalizeParamSet(IWarningListener warningListener) throws ErrorException;

    void execute(IWarningListener warningListener) throws ErrorException;

    void clearBatch();
}
