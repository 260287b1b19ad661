/*
 * Pairs the parameter metadata with the parameter sets that one execution runs, one inner list of
 * values per set.
 */
package com.nortebex.dsi.dataengine.utilities;

import java.util.ArrayList;

/**
 * What one execution runs with: the parameter metadata and one list of values per parameter set.
 */
public class ExecutionContexts
{
    private final ArrayList<ParameterMetadata> m_metadata;

    private final ArrayList<ArrayList<ParameterInputValue>> m_inputs;

    /**
     * Keeps the lists it is given rather than copies, so later changes made by the caller show
     * through the getters.
     */
    public ExecutionContexts(ArrayList<ParameterMetadata> metadata, ArrayList<ArrayList<ParameterInputValue>> inputs)
    {
        m_metadata = metadata;
        m_inputs = inputs;
    }

    public ArrayList<ParameterMetadata> getMetadata()
    {
        return m_metadata;
    }

    /** @return the parameter sets; an empty list runs nothing (for a stream, it ends the batch). */
    public ArrayList<ArrayList<ParameterInputValue>> getInputs()
    {
        return m_inputs;
    }
}
