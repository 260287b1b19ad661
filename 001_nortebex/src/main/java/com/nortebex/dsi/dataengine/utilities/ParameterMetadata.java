/*
 * Holds what is known about one parameter marker. Its index and nullability are fixed, while its
 * mode and type can be replaced after construction.
 */
package com.nortebex.dsi.dataengine.utilities;

import java.sql.ParameterMetaData;

/**
 * Describes one parameter marker: its 1-based index, its mode (the ParameterMetaData
 * parameterMode* codes) and its type. registerOutParameter changes the mode and type.
 */
public class ParameterMetadata
{
    private final int m_index;

    private int m_mode;

    private TypeMetadata m_type;

    private final int m_nullable;

    public ParameterMetadata(int index, int mode, TypeMetadata type, int nullable)
    {
        m_index = index;
        m_mode = mode;
        m_type = type;
        m_nullable = nullable;
    }

    public int getIndex()
    {
        return m_index;
    }

    public int getMode()
    {
        return m_mode;
    }

    /**
     * Changing the mode also changes what isOutput reports.
     */
    public void setMode(int mode)
    {
        m_mode = mode;
    }

    /**
     * OUT and IN/OUT both count as output, while parameterModeIn and parameterModeUnknown do not,
     * so a parameter whose mode was never set reports false.
     */
    public boolean isOutput()
    {
        return ParameterMetaData.parameterModeOut == m_mode || ParameterMetaData.parameterModeInOut == m_mode;
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_type;
    }

    public void setTypeMetadata(TypeMetadata type)
    {
        m_type = type;
    }

    /** @return one of the ParameterMetaData parameterNoNulls, parameterNullable, parameterNullableUnknown. */
    public int getNullable()
    {
        return m_nullable;
    }
}
