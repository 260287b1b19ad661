/*
 * Converts single row values between their byte[] form and Java objects. serialize writes the text
 * that deserialize reads back: t/f for booleans, plain decimals, and the java.time toString forms
 * for dates and times. oidForTypeName folds the many SQL spellings into a few type ids, with every
 * integer width becoming INT8 and every float becoming FLOAT8. sqlTypeForOid and typeNameForOid
 * then map those ids to JDBC codes and to names for messages. Partial reads of character and
 * binary values share the end() clamp, so a caller can fetch a long value in pieces while the
 * return value reports whether any is left.
 */
package com.nortebex.util;

import com.nortebex.dataengine.VArray;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.support.exceptions.GeneralException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Locale;

/**
 * The form in which row values travel inside the driver: one byte[] per value (null for SQL NULL),
 * chosen by the type id of {@link BaseDataOID}. Binary values are their bytes; all others are
 * UTF-8 text: t/f for booleans, decimal numbers, ISO-8601 dates and times (yyyy-mm-dd,
 * hh:mm:ss[.f], yyyy-mm-ddThh:mm:ss[.f], with an offset for TIMESTAMPTZ). Arrays are packed by
 * {@link VArray}.
 */
public final class TypeUtils
{
    private TypeUtils() { }

    /**
     * Decodes one value into a DataWrapper.
     * @param sqlType the java.sql.Types code of the column (Types.ARRAY for an array column).
     * @param typeOid the BaseDataOID type id of the value (of the elements, for an array).
     * @param typeMod the type modifier of the column; not needed for decoding.
     * @param offset first character or byte to read, for character and binary values.
     * @param length how many to read; negative for all.
     * @param buffer receives the value.
     * @param data the encoded value; null for SQL NULL.
     * @return true if part of a character or binary value is left to read.
     * @throws GeneralException if the data is not in the form of its type.
     */
    public static boolean deserialize(int sqlType, int typeOid, int typeMod, long offset, long length,
        DataWrapper buffer, byte[] data) throws GeneralException
    {
        if (null == data)
        {
            // SQL NULL is stored with the column's JDBC type; nothing is left to read.
            buffer.setNull(sqlType);
            return false;
        }
        try
        {
            // Arrays are checked first because typeOid then names the element type, which
            // VArray.unpack needs; offset and length are ignored for arrays.
            if (Types.ARRAY == sqlType)
            {
                buffer.setArray(VArray.unpack(typeOid, data));
                return false;
            }
            if (BaseDataOID.VARBINARY == typeOid || BaseDataOID.BINARY == typeOid)
            {
                // A start past the end is clamped to end, giving an empty copy rather than an
                // exception. For 10 bytes with offset 4 and length 3, end is 7, bytes 4 to 6 are
                // copied and true is returned. A negative length gives end 10 and false.
                final int end = end(data.length, offset, length);
                buffer.setBinary(Arrays.copyOfRange(data, (int) Math.min(offset, end), end), sqlType);
                return end < data.length;
            }
            final String text = new String(data, StandardCharsets.UTF_8);
            switch (typeOid)
            {
                // Only the exact text "t" is true; any other text, even "true", quietly gives
                // false.
                case BaseDataOID.BOOL: buffer.setBoolean("t".equals(text)); break;
                // INT8 stands for every integer width, so smaller integer columns are also read as
                // long.
                case BaseDataOID.INT8: buffer.setBigInt(Long.parseLong(text)); break;
                case BaseDataOID.FLOAT8: buffer.setDouble(Double.parseDouble(text)); break;
                case BaseDataOID.NUMERIC: buffer.setNumeric(new BigDecimal(text)); break;
                case BaseDataOID.DATE: buffer.setDate(Date.valueOf(LocalDate.parse(text))); break;
                case BaseDataOID.TIME: buffer.setTime(Time.valueOf(LocalTime.parse(text))); break;
                case BaseDataOID.TIMESTAMP: buffer.setTimestamp(Timestamp.valueOf(LocalDateTime.parse(text))); break;
                // The offset in the text is folded into the instant, so the Timestamp keeps the
                // moment but not the offset.
                case BaseDataOID.TIMESTAMPTZ: buffer.setTimestamp(Timestamp.from(OffsetDateTime.parse(text).toInstant())); break;
                default:
                    // Every other id, including CHAR, VARCHAR, TIMETZ, INTERVAL and unknown ids,
                    // is returned as text. Here offset and length count UTF-16 chars of the
                    // decoded string, not bytes.
                    final int end = end(text.length(), offset, length);
                    buffer.setVarChar(text.substring((int) Math.min(offset, end), end), sqlType);
                    return end < text.length();
            }
            // Non-character values are always read whole, so nothing is left.
            return false;
        }
        catch (RuntimeException e)
        {
            // Any parse or range error (a bad number, a bad date, a substring out of range)
            // becomes 22018, named by the type id.
            throw new GeneralException("22018", "Cannot decode a value of type " + typeNameForOid(typeOid), e);
        }
    }

    /**
     * Encodes a Java value (as JDBC or java.time gives it) in the form of the type id.
     * @return the encoded value, or null for null.
     */
    public static byte[] serialize(Object value, int typeOid)
    {
        if (null == value)
        {
            // A null value stays null, which deserialize reads back as SQL NULL.
            return null;
        }
        if (value instanceof byte[])
        {
            // The same array is returned without a copy, whatever the type id.
            return (byte[]) value;
        }
        final String text;
        if (value instanceof Boolean)
        {
            // Written as t/f to match the exact "t" check in deserialize.
            text = (Boolean) value ? "t" : "f";
        }
        else if (value instanceof BigDecimal)
        {
            // toPlainString never uses an exponent: 1E+3 is written as "1000".
            text = ((BigDecimal) value).toPlainString();
        }
        else if (value instanceof Date)
        {
            text = ((Date) value).toLocalDate().toString();
        }
        else if (value instanceof Time)
        {
            text = ((Time) value).toLocalTime().toString();
        }
        else if (value instanceof Timestamp)
        {
            // For TIMESTAMPTZ the instant is written at offset UTC (ending in "Z"), which
            // OffsetDateTime.parse reads back. Any other type id gets a local date-time with no
            // offset, the form the TIMESTAMP branch parses.
            text = BaseDataOID.TIMESTAMPTZ == typeOid ? ((Timestamp) value).toInstant().atOffset(ZoneOffset.UTC).toString()
                : ((Timestamp) value).toLocalDateTime().toString();
        }
        else
        {
            // Numbers, strings and java.time values use toString; the type id matters only for
            // Timestamp.
            text = value.toString();
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @param typeName a type name as SQL writes it (e.g. "int", "varchar", "timestamp with time
     * zone") or as the server's catalog does (e.g. "int4", "bpchar", "timestamptz").
     * @return its BaseDataOID type id, or BaseDataOID.UNKNOWN.
     */
    public static int oidForTypeName(String typeName)
    {
        // Trimmed and lower-cased with Locale.ROOT, so " INT4 " matches regardless of the default
        // locale; a null name throws NullPointerException.
        switch (typeName.trim().toLowerCase(Locale.ROOT))
        {
            case "bool": case "boolean": return BaseDataOID.BOOL;
            case "int": case "integer": case "bigint": case "smallint": case "tinyint": case "int2": case "int4":
            // Every integer width maps to INT8, and every float width maps to FLOAT8 below.
            case "int8": return BaseDataOID.INT8;
            case "float": case "float4": case "float8": case "real": case "double": case "double precision":
                return BaseDataOID.FLOAT8;
            case "char": case "character": case "bpchar": return BaseDataOID.CHAR;
            case "varchar": case "character varying": case "long varchar": case "text": case "name":
                return BaseDataOID.VARCHAR;
            case "date": return BaseDataOID.DATE;
            case "time": case "time without time zone": return BaseDataOID.TIME;
            case "timetz": case "time with time zone": return BaseDataOID.TIMETZ;
            case "timestamp": case "datetime": case "timestamp without time zone": return BaseDataOID.TIMESTAMP;
            case "timestamptz": case "timestamp with time zone": return BaseDataOID.TIMESTAMPTZ;
            case "interval": return BaseDataOID.INTERVAL;
            case "numeric": case "decimal": case "number": case "money": return BaseDataOID.NUMERIC;
            case "varbinary": case "long varbinary": case "bytea": return BaseDataOID.VARBINARY;
            case "binary": return BaseDataOID.BINARY;
            // The whole string is compared, so a name with a length such as "varchar(10)" gives
            // UNKNOWN.
            default: return BaseDataOID.UNKNOWN;
        }
    }

    /**
     * @return the java.sql.Types code of values of a type id.
     */
    public static int sqlTypeForOid(int typeOid)
    {
        switch (typeOid)
        {
            case BaseDataOID.BOOL: return Types.BOOLEAN;
            case BaseDataOID.INT8: return Types.BIGINT;
            case BaseDataOID.FLOAT8: return Types.DOUBLE;
            case BaseDataOID.CHAR: return Types.CHAR;
            case BaseDataOID.DATE: return Types.DATE;
            // TIMETZ and TIMESTAMPTZ share the JDBC code of their zone-less types, so the JDBC
            // code alone cannot tell them apart.
            case BaseDataOID.TIME: case BaseDataOID.TIMETZ: return Types.TIME;
            case BaseDataOID.TIMESTAMP: case BaseDataOID.TIMESTAMPTZ: return Types.TIMESTAMP;
            case BaseDataOID.NUMERIC: return Types.NUMERIC;
            case BaseDataOID.VARBINARY: return Types.VARBINARY;
            case BaseDataOID.BINARY: return Types.BINARY;
            case BaseDataOID.INTERVAL: case BaseDataOID.INTERVALYM: return Types.OTHER;
            // VARCHAR, UNKNOWN and any unlisted id all map to VARCHAR.
            default: return Types.VARCHAR;
        }
    }

    /**
     * @return the SQL name of a type id.
     */
    public static String typeNameForOid(int typeOid)
    {
        switch (typeOid)
        {
            case BaseDataOID.BOOL: return "Boolean";
            case BaseDataOID.INT8: return "Integer";
            case BaseDataOID.FLOAT8: return "Float";
            case BaseDataOID.CHAR: return "Char";
            case BaseDataOID.VARCHAR: return "Varchar";
            case BaseDataOID.DATE: return "Date";
            case BaseDataOID.TIME: return "Time";
            case BaseDataOID.TIMETZ: return "TimeTz";
            case BaseDataOID.TIMESTAMP: return "Timestamp";
            case BaseDataOID.TIMESTAMPTZ: return "TimestampTz";
            case BaseDataOID.INTERVAL: return "Interval";
            case BaseDataOID.INTERVALYM: return "Interval Year to Month";
            case BaseDataOID.NUMERIC: return "Numeric";
            case BaseDataOID.VARBINARY: return "Varbinary";
            case BaseDataOID.BINARY: return "Binary";
            // Unlisted ids are named "Unknown" in the 22018 message of deserialize.
            default: return "Unknown";
        }
    }

    private static int end(int size, long offset, long length)
    {
        // offset + length is added in long, so the sum cannot overflow before the clamp, and the
        // result is at most size, so the int cast is exact. A negative length means read to the
        // end. The start is clamped separately by each caller.
        return (int) (length < 0 ? size : Math.min(size, offset + length));
    }
}
