/*
 * A forward-only cursor over result rows. moveToNextRow moves the cursor. getData reads one column
 * of the current row, in parts for long character or binary values, and the 0-based column index
 * refers to the getSelectColumns list.
 */
package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * Rows of a result, read forward one row at a time.
 */
public interface IResultSet
{
    ArrayList<? extends IColumn> getSelectColumns();

    /**
     * Moves to the next row; the cursor starts before the first.
     * @return false when there are no more rows.
     */
    boolean moveToNextRow() throws ErrorException;

    /**
     * Tells whether another row follows, without moving the cursor.
     */
    boolean hasMoreRows() throws ErrorException;

    /**
     * Reads a value of the current row.
     * @param columnIdx 0-based column index.
     * @param offset first character or byte to read, for character and binary values.
     * @param length how many to read; -1 for all.
     * @param buffer receives the value, or null.
     * @return true if more of the value is left to read.
     */
    boolean getData(int columnIdx, long offset, long length, DataWrapper buffer) throws ErrorException;

    /**
     * How many rows the result has.
     */
    long getRowCount() throws ErrorException;

    boolean hasRowCount();

    /**
     * The fetch size hint last set.
     */
    int getFetchSize() throws ErrorException;

    void setFetchSize(int fetchSize) throws ErrorException;

    /**
     * The listener that gets warnings raised while rows are read.
     */
    void registerWarningListener(IWarningListener warningListener);

    /**
     * Ends reading rows; close releases the result.
     */
    void closeCursor() throws ErrorException;

    void close();
}
