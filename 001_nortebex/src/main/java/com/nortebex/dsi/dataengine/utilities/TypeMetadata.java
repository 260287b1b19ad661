/*
 * Describes a column or parameter type; every field is final, so an instance never changes after
 * construction.
 */
package com.nortebex.dsi.dataengine.utilities;

/**
 * The type of a column or parameter: its java.sql.Types code, name, precision and scale.
 */
public class TypeMetadata
{
    private final short m_type;

    private final String m_typeName;

    private final int m_precision;

    private final int m_scale;

    /**
     * Whether the numeric type is signed; MetadataColumnFactory sets this only for INTEGER and
     * SMALLINT.
     */
    private final boolean m_signed;

    public TypeMetadata(int type, String typeName, int precision, int scale, boolean signed)
    {
        // Stored as a short: every java.sql.Types code fits, but a code outside the short range
        // would wrap.
        m_type = (short) type;
        m_typeName = typeName;
        m_precision = precision;
        m_scale = scale;
        m_signed = signed;
    }

    /** @return the java.sql.Types code. */
    public short getType()
    {
        return m_type;
    }

    public String getTypeName()
    {
        return m_typeName;
    }

    public int getPrecision()
    {
        return m_precision;
    }

    public int getScale()
    {
        return m_scale;
    }

    public boolean isSigned()
    {
        return m_signed;
    }
}
