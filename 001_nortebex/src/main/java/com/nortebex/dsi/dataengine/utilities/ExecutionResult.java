/*
 * Tags one execution result with its kind, so callers know how to cast what getResult returns.
 */
package com.nortebex.dsi.dataengine.utilities;

/**
 * One result of an execution: an IResultSet or a Long row count.
 */
public class ExecutionResult
{
    private final ExecutionResultType m_type;

    /**
     * Typed as Object; getType tells whether it holds an IResultSet or a Long.
     */
    private final Object m_result;

    public ExecutionResult(ExecutionResultType type, Object result)
    {
        m_type = type;
        m_result = result;
    }

    public ExecutionResultType getType()
    {
        return m_type;
    }

    public Object getResult()
    {
        return m_result;
    }
}
