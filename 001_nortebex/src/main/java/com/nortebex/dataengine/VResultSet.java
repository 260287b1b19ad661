/*
 * Serves a result held wholly in memory through the IResultSet cursor. moveToNextRow advances a
 * shared row index, and getData decodes one cell of the current row with TypeUtils.deserialize,
 * using that column's SQL type, type OID and type modifier. The index is guarded by the instance
 * lock. The column and row lists are kept as the references the constructor gets, not copied.
 */
package com.nortebex.dataengine;

import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.TypeUtils;

import java.util.ArrayList;

/**
 * A result held in memory: its columns and its rows, each row one byte[] per column in the form
 * of TypeUtils, decoded when a value is read.
 */
public class VResultSet implements IResultSet
{
    /**
     * Cell i of every row is described by entry i of this list, so the two must stay the same
     * length and order.
     */
    private final ArrayList<ColumnDescription> m_columns;

    private final ArrayList<byte[][]> m_rows;

    /**
     * -1 means before the first row, and rows.size() means past the last; getData accepts only
     * values in between.
     */
    private int m_rowIdx = -1;

    private int m_fetchSize;

    public VResultSet(ArrayList<ColumnDescription> columns, ArrayList<byte[][]> rows)
    {
        m_columns = columns;
        m_rows = rows;
    }

    @Override
    public ArrayList<ColumnDescription> getSelectColumns()
    {
        return m_columns;
    }

    /** @return all rows, whatever the cursor position. */
    public ArrayList<byte[][]> getRows()
    {
        return m_rows;
    }

    @Override
    public synchronized boolean moveToNextRow()
    {
        // Stops at rows.size(), so calls after the end keep returning false. With 2 rows the index
        // goes from -1 to 0 (true), to 1 (true), to 2 (false), and then stays at 2.
        if (m_rowIdx < m_rows.size())
        {
            ++m_rowIdx;
        }
        return m_rowIdx < m_rows.size();
    }

    @Override
    public synchronized boolean hasMoreRows()
    {
        // Looks ahead without moving; with no rows, -1 + 1 < 0 is false.
        return m_rowIdx + 1 < m_rows.size();
    }

    @Override
    public boolean getData(int columnIdx, long offset, long length, DataWrapper buffer) throws ErrorException
    {
        final byte[] value;
        synchronized (this)
        {
            // Covers both a read before the first moveToNextRow and a read after the end; 24000 is
            // the SQLSTATE for an invalid cursor state.
            if (m_rowIdx < 0 || m_rowIdx >= m_rows.size())
            {
                throw new ErrorException("24000", "The cursor is not on a row");
            }
            // Only the cell reference is taken under the lock, and decoding runs outside it; a
            // column index out of range fails here on the array access.
            value = m_rows.get(m_rowIdx)[columnIdx];
        }
        final ColumnDescription column = m_columns.get(columnIdx);
        // The TypeUtils result is passed on as the "more left to read" flag.
        return TypeUtils.deserialize(column.getSQLType(), column.getTypeOID(), column.getTypeMod(), offset, length,
            buffer, value);
    }

    @Override
    public long getRowCount()
    {
        // The count is exact because every row is already held, which is why hasRowCount is always
        // true.
        return m_rows.size();
    }

    @Override
    public boolean hasRowCount()
    {
        return true;
    }

    @Override
    public int getFetchSize()
    {
        return m_fetchSize;
    }

    /** Kept only to be reported: all rows are in memory already. */
    @Override
    public void setFetchSize(int fetchSize)
    {
        m_fetchSize = fetchSize;
    }

    /** Nothing here posts warnings. */
    @Override
    public void registerWarningListener(IWarningListener warningListener)
    {
    }

    /**
     * Neither closeCursor nor close changes the cursor or the rows.
     */
    @Override
    public void closeCursor()
    {
    }

    @Override
    public void close()
    {
    }
}
