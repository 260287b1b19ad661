/*
 * Pairs a bound parameter value with its type code, both fixed at construction; ParameterMetadata
 * describes the marker, while this class holds the value supplied for it in one parameter set.
 */
package com.nortebex.dsi.dataengine.utilities;

/**
 * The value given to one parameter: a Java object (null for SQL NULL) with the java.sql.Types code
 * it is sent as (Types.OTHER to let the server decide).
 */
public class ParameterInputValue
{
    private final int m_sqlType;

    private final Object m_value;

    public ParameterInputValue(int sqlType, Object value)
    {
        m_sqlType = sqlType;
        m_value = value;
    }

    public int getSqlType()
    {
        return m_sqlType;
    }

    public Object getValue()
    {
        return m_value;
    }
}
