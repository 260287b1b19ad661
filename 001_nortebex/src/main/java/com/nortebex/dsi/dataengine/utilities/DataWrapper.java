/*
 * Stores a single value with its java.sql.Types code and converts it when it is read. Every setter
 * goes through set, which records the value and the type together, and the small integer setters
 * check a range first. The getters branch on the Java class of the stored object, not on the
 * recorded type code. So a value set as VARCHAR can still be read as a number or a date when its
 * text parses. A failed parse raises IncorrectTypeException with state 22018, and a number outside
 * the target range raises it with 22003.
 */
package com.nortebex.dsi.dataengine.utilities;

import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

/**
 * Holds one value read from or written to the DSI layer, with its java.sql.Types code, and
 * converts it to the Java types the JDBC getters ask for. A null value reads as null, 0 or false.
 */
public class DataWrapper
{
    /**
     * The stored value; null means SQL NULL whatever type code goes with it.
     */
    private Object m_value;

    /**
     * Stays Types.NULL until the first setter runs; setNull keeps the type it is given, so a null
     * value can still carry Types.INTEGER, for example.
     */
    private int m_type = Types.NULL;

    public boolean isNull()
    {
        return null == m_value;
    }

    /** @return the java.sql.Types code of the value. */
    public int getType()
    {
        return m_type;
    }

    public Object getObject()
    {
        return m_value;
    }

    public void setNull(int sqlType)
    {
        set(null, sqlType);
    }

    public void setBoolean(boolean value)
    {
        set(value, Types.BOOLEAN);
    }

    public void setBigInt(long value)
    {
        set(value, Types.BIGINT);
    }

    /**
     * @throws IncorrectTypeException if the value is outside -128..255 (signed or unsigned TINYINT).
     */
    public void setTinyInt(short value) throws IncorrectTypeException
    {
        // Accepts both signed and unsigned TINYINT: -128 and 255 pass, while 256 throws with state
        // 22003.
        range(value, -128, 255, "TINYINT");
        set(value, Types.TINYINT);
    }

    /**
     * @throws IncorrectTypeException if the value is outside -32768..65535 (signed or unsigned SMALLINT).
     */
    public void setSmallInt(int value) throws IncorrectTypeException
    {
        // Short.MIN_VALUE to 0xFFFF covers signed and unsigned SMALLINT: 65535 passes and 65536
        // throws 22003.
        range(value, Short.MIN_VALUE, 0xFFFF, "SMALLINT");
        set(value, Types.SMALLINT);
    }

    public void setReal(float value)
    {
        set(value, Types.REAL);
    }

    public void setDouble(double value)
    {
        set(value, Types.DOUBLE);
    }

    public void setNumeric(BigDecimal value)
    {
        set(value, Types.NUMERIC);
    }

    public void setVarChar(String value, int sqlType)
    {
        set(value, sqlType);
    }

    public void setDate(Date value)
    {
        set(value, Types.DATE);
    }

    public void setTime(Time value)
    {
        set(value, Types.TIME);
    }

    public void setTimestamp(Timestamp value)
    {
        set(value, Types.TIMESTAMP);
    }

    public void setBinary(byte[] value, int sqlType)
    {
        set(value, sqlType);
    }

    public void setArray(IArray value)
    {
        set(value, Types.ARRAY);
    }

    /** @return the array value, or null. */
    public IArray getArray() throws IncorrectTypeException
    {
        // A non-null value that is not an IArray, such as a String, throws 22018 through as.
        return null == m_value ? null : as(IArray.class);
    }

    /**
     * @return the value as text (binary values decoded as UTF-8, booleans as true/false), or null.
     */
    public String getVarChar()
    {
        // A BigDecimal uses toPlainString so no exponent appears, and 1E+3 reads as 1000; other
        // objects use toString.
        return null == m_value ? null
            : m_value instanceof byte[] ? new String((byte[]) m_value, StandardCharsets.UTF_8)
            : m_value instanceof BigDecimal ? ((BigDecimal) m_value).toPlainString() : m_value.toString();
    }

    public boolean getBoolean() throws IncorrectTypeException
    {
        if (m_value instanceof Boolean)
        {
            return (Boolean) m_value;
        }
        // Any nonzero number is true, so 0.5 gives true and 0.0 gives false.
        if (m_value instanceof Number)
        {
            return 0 != ((Number) m_value).doubleValue();
        }
        // Null maps to "f" and so to false; other values are compared as trimmed lowercase text,
        // so " YES " is true and "maybe" throws 22018.
        switch (null == m_value ? "f" : getVarChar().trim().toLowerCase(Locale.ROOT))
        {
            case "t": case "true": case "1": case "y": case "yes": case "on": return true;
            case "f": case "false": case "0": case "n": case "no": case "off": return false;
            default: throw wrongType("BOOLEAN");
        }
    }

    public long getLong() throws IncorrectTypeException
    {
        // Goes through getBigDecimal so strings and decimals share one parse; null reads as 0.
        final BigDecimal value = getBigDecimal();
        if (null == value)
        {
            return 0;
        }
        try
        {
            // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; longValueExact then rejects
            // anything beyond the long range, such as 1E+19, with 22003.
            return value.setScale(0, java.math.RoundingMode.DOWN).longValueExact();
        }
        catch (ArithmeticException e)
        {
            throw new IncorrectTypeException("22003", "Value out of range for BIGINT: " + value);
        }
    }

    public int getInt() throws IncorrectTypeException
    {
        // Narrows after the long check: 3000000000 passes getLong but fails here with 22003.
        return (int) range(getLong(), Integer.MIN_VALUE, Integer.MAX_VALUE, "INTEGER");
    }

    public short getShort() throws IncorrectTypeException
    {
        return (short) range(getLong(), Short.MIN_VALUE, Short.MAX_VALUE, "SMALLINT");
    }

    public byte getByte() throws IncorrectTypeException
    {
        // Only the signed byte range passes, so 200 throws 22003 here even though setTinyInt
        // accepts it.
        return (byte) range(getLong(), Byte.MIN_VALUE, Byte.MAX_VALUE, "TINYINT");
    }

    public double getDouble() throws IncorrectTypeException
    {
        if (m_value instanceof Number)
        {
            return ((Number) m_value).doubleValue();
        }
        // Null and Boolean values go through getBoolean, so null reads as 0 and true reads as 1.
        if (null == m_value || m_value instanceof Boolean)
        {
            return getBoolean() ? 1 : 0;
        }
        try
        {
            // The text is trimmed and parsed, so " 1.5 " gives 1.5 and "abc" throws 22018.
            return Double.parseDouble(getVarChar().trim());
        }
        catch (NumberFormatException e)
        {
            throw wrongType("DOUBLE");
        }
    }

    public float getFloat() throws IncorrectTypeException
    {
        // A plain narrowing cast: a double beyond the float range becomes infinity.
        return (float) getDouble();
    }

    public BigDecimal getBigDecimal() throws IncorrectTypeException
    {
        try
        {
            // Integral boxes convert exactly through longValue. Float, Double and other Number
            // types go through double, so 0.1f becomes 0.10000000149011612. A Boolean gives 1 or
            // 0, and anything else is parsed from its trimmed text.
            return null == m_value || m_value instanceof BigDecimal ? (BigDecimal) m_value
                : m_value instanceof Long || m_value instanceof Integer || m_value instanceof Short
                    || m_value instanceof Byte ? BigDecimal.valueOf(((Number) m_value).longValue())
                : m_value instanceof Number ? BigDecimal.valueOf(((Number) m_value).doubleValue())
                : m_value instanceof Boolean ? ((Boolean) m_value ? BigDecimal.ONE : BigDecimal.ZERO)
                : new BigDecimal(getVarChar().trim());
        }
        catch (NumberFormatException e)
        {
            throw wrongType("NUMERIC");
        }
    }

    public byte[] getBytes()
    {
        // A byte array is returned as stored, not copied; any other value is encoded as UTF-8
        // text.
        return null == m_value ? null
            : m_value instanceof byte[] ? (byte[]) m_value : getVarChar().getBytes(StandardCharsets.UTF_8);
    }

    public Date getDate() throws IncorrectTypeException
    {
        try
        {
            // Timestamp is not a java.sql.Date, so it takes the second branch and keeps only its
            // local date. Text must match the yyyy-[m]m-[d]d form of Date.valueOf, so a Time value
            // fails with 22018.
            return null == m_value || m_value instanceof Date ? (Date) m_value
                : m_value instanceof Timestamp ? Date.valueOf(((Timestamp) m_value).toLocalDateTime().toLocalDate())
                : Date.valueOf(getVarChar().trim());
        }
        catch (IllegalArgumentException e)
        {
            throw wrongType("DATE");
        }
    }

    public Time getTime() throws IncorrectTypeException
    {
        try
        {
            // A Timestamp keeps its local time of day; text must be hh:mm:ss for Time.valueOf.
            return null == m_value || m_value instanceof Time ? (Time) m_value
                : m_value instanceof Timestamp ? Time.valueOf(((Timestamp) m_value).toLocalDateTime().toLocalTime())
                : Time.valueOf(getVarChar().trim());
        }
        catch (IllegalArgumentException e)
        {
            throw wrongType("TIME");
        }
    }

    public Timestamp getTimestamp() throws IncorrectTypeException
    {
        try
        {
            // A java.sql.Date becomes a Timestamp at the same millisecond instant. Text must be in
            // the yyyy-[m]m-[d]d hh:mm:ss[.f...] form of Timestamp.valueOf, so a Time value fails
            // with 22018.
            return null == m_value || m_value instanceof Timestamp ? (Timestamp) m_value
                : m_value instanceof Date ? new Timestamp(((Date) m_value).getTime())
                : Timestamp.valueOf(getVarChar().trim());
        }
        catch (IllegalArgumentException e)
        {
            throw wrongType("TIMESTAMP");
        }
    }

    /**
     * Value and type are always replaced together, so no setter leaves a stale type code behind.
     */
    private void set(Object value, int sqlType)
    {
        m_value = value;
        m_type = sqlType;
    }

    private <T> T as(Class<T> type) throws IncorrectTypeException
    {
        // Null also fails isInstance, so a caller that allows null checks for it first, as
        // getArray does.
        if (!type.isInstance(m_value))
        {
            throw wrongType(type.getSimpleName());
        }
        return type.cast(m_value);
    }

    /**
     * Returns the value so callers can check and cast in one expression; both bounds are
     * inclusive.
     */
    private static long range(long value, long min, long max, String typeName) throws IncorrectTypeException
    {
        if (value < min || value > max)
        {
            throw new IncorrectTypeException("22003", "Value out of range for " + typeName + ": " + value);
        }
        return value;
    }

    private IncorrectTypeException wrongType(String typeName)
    {
        // The message shows the value as getVarChar renders it, so a byte array appears decoded as
        // UTF-8.
        return new IncorrectTypeException("22018", "Cannot convert " + getVarChar() + " to " + typeName);
    }
}
