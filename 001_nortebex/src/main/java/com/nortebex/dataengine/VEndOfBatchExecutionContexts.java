package com.nortebex.dataengine;

import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;

import java.util.ArrayList;

/**
 * <p>
 * Specialized ExecutionContexts class used to signal to the Vertica server
 * that there are no more operations to be performed in this batch of
 * streaming inserts.
 * </p>
 */
@SuppressWarnings("unchecked")
class VEndOfBatchExecutionContexts extends ExecutionContexts
{
    /**
     * @param parameterMetadata metadata for the statement's parameters.
     */
    public VEndOfBatchExecutionContexts(
        ArrayList<ParameterMetadata> parameterMetadata)
    {
        // An empty list of parameter sets carries no rows, which is what tells the server the
        // streaming batch is finished. The metadata is still passed through.
        super(parameterMetadata, new ArrayList<ArrayList<ParameterInputValue>>());
    }
}
