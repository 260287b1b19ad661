/*
 * Holds an array as a list of element byte strings in the TypeUtils encoding, plus one element
 * type id. Arrays arrive three ways: of encodes Java objects, unpack reads the single byte string
 * a row holds, and the constructor takes elements already encoded. pack and unpack are inverses.
 * getElements and createResultSet decode or expose a clamped slice of the elements on demand.
 */
package com.nortebex.dataengine;

import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.TypeMetadata;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.BaseDataOID;
import com.nortebex.util.TypeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * An array value: the BaseDataOID type id of its elements and each element in the form of
 * TypeUtils. In a row it is packed as the element count, then per element its length (-1 for
 * NULL) and bytes.
 */
public class VArray implements IArray
{
    private final int m_elementOid;

    /**
     * Null entries stand for SQL NULL elements; the list given to the constructor is kept as is,
     * not copied.
     */
    private final List<byte[]> m_elements;

    public VArray(int elementOid, List<byte[]> elements)
    {
        m_elementOid = elementOid;
        m_elements = elements;
    }

    /**
     * Encodes Java objects as an array of the named element type.
     * @throws ErrorException (42704) if the type name is not known.
     */
    public static VArray of(String typeName, Object[] elements) throws ErrorException
    {
        final int oid = TypeUtils.oidForTypeName(typeName);
        // Names TypeUtils cannot map are rejected here, while the int overload accepts any id.
        if (BaseDataOID.UNKNOWN == oid)
        {
            throw new ErrorException("42704", "Unknown array element type: " + typeName);
        }
        return of(oid, elements);
    }

    /**
     * Encodes Java objects as an array of the given element type id.
     */
    public static VArray of(int elementOid, Object[] elements)
    {
        final List<byte[]> encoded = new ArrayList<>();
        for (final Object element : elements)
        {
            // Each element is encoded on its own, so the list length always equals the input array
            // length.
            encoded.add(TypeUtils.serialize(element, elementOid));
        }
        return new VArray(elementOid, encoded);
    }

    /**
     * Reads an array packed by {@link #pack()}.
     */
    public static VArray unpack(int elementOid, byte[] data)
    {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)))
        {
            // Reads the layout pack writes: a four-byte count, then per element a four-byte length
            // and that many bytes, with -1 meaning NULL.
            final int count = in.readInt();
            final List<byte[]> elements = new ArrayList<>(count);
            for (int i = 0; i < count; i++)
            {
                final int length = in.readInt();
                elements.add(length < 0 ? null : in.readNBytes(length));
            }
            return new VArray(elementOid, elements);
        }
        catch (IOException e)
        {
            // A count or length cut short raises an EOFException from readInt, rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return this array packed into one row value.
     */
    public byte[] pack()
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            // Example: an element of 2 bytes and a NULL pack to 4 + (4 + 2) + 4 = 14 bytes, with 2
            // as the count and 2 and -1 as the lengths.
            out.writeInt(m_elements.size());
            for (final byte[] element : m_elements)
            {
                out.writeInt(null == element ? -1 : element.length);
                // Writing no bytes for NULL keeps the layout uniform; only the -1 length marks it.
                out.write(null == element ? new byte[0] : element);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public int getBaseType()
    {
        return TypeUtils.sqlTypeForOid(m_elementOid);
    }

    @Override
    public String getBaseTypeName()
    {
        return TypeUtils.typeNameForOid(m_elementOid);
    }

    @Override
    public int getLength()
    {
        return m_elements.size();
    }

    @Override
    public Object[] getElements(long index, int count) throws ErrorException
    {
        // Decodes each element of the slice through TypeUtils into a Java object; a NULL element
        // is passed on as null bytes.
        final List<byte[]> range = range(index, count);
        final Object[] values = new Object[range.size()];
        for (int i = 0; i < values.length; i++)
        {
            final DataWrapper value = new DataWrapper();
            TypeUtils.deserialize(getBaseType(), m_elementOid, -1, 0, -1, value, range.get(i));
            values[i] = value.getObject();
        }
        return values;
    }

    @Override
    public IResultSet createResultSet(long index, int count)
    {
        final ArrayList<ColumnDescription> columns = new ArrayList<>();
        // INDEX holds the one-based position: the element at slice position i gets index + i + 1,
        // so index 0 starts numbering at 1.
        columns.add(new ColumnDescription("INDEX", new TypeMetadata(Types.BIGINT, "Integer", 19, 0, true), BaseDataOID.INT8));
        columns.add(new ColumnDescription("VALUE", new TypeMetadata(getBaseType(), getBaseTypeName(), 0, 0, true), m_elementOid));
        final ArrayList<byte[][]> rows = new ArrayList<>();
        final List<byte[]> range = range(index, count);
        for (int i = 0; i < range.size(); i++)
        {
            // The element bytes go in unchanged, since they already use the row encoding.
            rows.add(new byte[][] {TypeUtils.serialize(index + i + 1, BaseDataOID.INT8), range.get(i)});
        }
        return new VResultSet(columns, rows);
    }

    private List<byte[]> range(long index, int count)
    {
        // The start is clamped into 0..size and the count at zero, e.g. five elements, index 3,
        // count 10 gives elements 3 and 4; the long sum keeps a large count from overflowing int.
        // The slice is a view of the element list.
        final int from = (int) Math.min(Math.max(index, 0), m_elements.size());
        return m_elements.subList(from, (int) Math.min(m_elements.size(), from + (long) Math.max(count, 0)));
    }

    @Override
    public String toString()
    {
        final List<String> texts = new ArrayList<>();
        for (final byte[] element : m_elements)
        {
            // Shows each element's bytes read as UTF-8 text, and NULL for missing ones.
            texts.add(null == element ? "NULL" : new String(element, java.nio.charset.StandardCharsets.UTF_8));
        }
        return texts.toString();
    }
}
