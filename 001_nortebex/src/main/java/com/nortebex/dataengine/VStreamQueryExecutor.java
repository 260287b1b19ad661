package com.nortebex.dataengine;

import com.nortebex.core.VStatement;
import com.nortebex.dsi.dataengine.interfaces.IStreamQueryExecutor;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.dsi.exceptions.BadDefaultParamException;
import com.nortebex.dsi.exceptions.ExecutingException;
import com.nortebex.dsi.exceptions.OperationCanceledException;
import com.nortebex.dsi.exceptions.ParsingException;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The implementation of IStreamQueryExecutor.
 * </p>
 */
public class VStreamQueryExecutor extends VQueryExecutor 
                                  implements IStreamQueryExecutor
{
    /**
     * Parameter values of the current streaming batch parameter set.
     */
    private ArrayList<ParameterInputValue> m_streamingBatchShortParams;

    /**
     * <p>
     * Constructor. Simply pass all of the arguments up to VQueryExecutor.
     * </p>
     * 
     * @param statement Statement object that is the parent of this query executor.
     * @param queryText string expected to be a query to be executed in VDBI.
     * @param queryName string unique name of this query in VDBI.
     * @param queryId string unique identifier of this query in VDBI.
     * @param parameterMetadata list of metadata for this query executor's parameters.
     * @param columnDescriptions list of column descriptions for this query executors 
     *                           data retrieval.
     * @param lobs list of strings passed through to VQueryExecutor.
     * @param isCallable true if the query is callable.
     * @param isPreparedStatement true if the query is prepared locally. False if 
     *                            it's prepared remotely or not at all.
     */
    protected VStreamQueryExecutor(
        VStatement statement,
        String queryText,
        String queryName,
        String queryId,
        ArrayList<ParameterMetadata> parameterMetadata,
        ArrayList<ColumnDescription> columnDescriptions,
        List<String> lobs,
        boolean isCallable,
        boolean isPreparedStatement)
    {
        super(statement, 
              queryText,
              queryName,
              queryId,
              parameterMetadata,
              columnDescriptions,
              lobs,
              isCallable,
              isPreparedStatement);
        // Each executor starts with no parameter sets counted. It runs in streaming batch-insert
        // mode for its whole life.
        m_addBatchCount = 0;
        m_isStreamingBatchInsert = true;
    }

    @Override
    public void clearBatch()
    {
        LogUtilities.logFunctionEntrance(m_log);

        // Only a prepared batch execution holds cached data and a counted parameter set. Otherwise
        // this call does nothing.
        if (m_isPreparedExecuteBatch)
        {
            this.m_pushedDataCache.clear();
            // This stays null until startParamSet has been called at least once.
            if (this.m_streamingBatchShortParams != null)
            {
                this.m_streamingBatchShortParams.clear();
            }
            this.m_addBatchCount = 0;
        }
    }

    @Override
    public void execute(IWarningListener warningListener)
        throws BadDefaultParamException,
               ParsingException,
               ExecutingException,
               OperationCanceledException,
               ErrorException
    {
        try
        {
            // The flag is raised only for the end-of-batch call. The finally block lowers it even
            // if execution throws, so a later finalizeParamSet is not treated as finishing the
            // stream.
            m_finishStreamExecute = true;
            super.execute(new VEndOfBatchExecutionContexts(getMetadataForParameters()),
                          warningListener);
        }
        finally
        {
            m_finishStreamExecute = false;
        }
    }

    @Override
    public void finalizeParamSet( IWarningListener warningListener )
        throws BadDefaultParamException,
               ParsingException,
               OperationCanceledException,
               ErrorException
    {
        ArrayList<ArrayList<ParameterInputValue>> inputs = 
            new ArrayList<ArrayList<ParameterInputValue>>();
        // Only the current parameter set is sent. If startParamSet was never called, the list
        // holds a single null element.
        inputs.add(m_streamingBatchShortParams);
        super.execute(new ExecutionContexts(getMetadataForParameters(), inputs),
                      warningListener);
    }

    @Override
    public void startParamSet( List<ParameterInputValue> paramSet,
                               IWarningListener warningListener )
        throws BadDefaultParamException,
               ParsingException,
              OperationCanceledException,
              ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        // The caller must pass an ArrayList, or the cast throws ClassCastException. The list is
        // kept by reference, so later changes by the caller show up here.
        m_streamingBatchShortParams = (ArrayList) paramSet;
        m_addBatchCount++;
    }
}
