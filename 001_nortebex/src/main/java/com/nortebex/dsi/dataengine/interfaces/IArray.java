/*
 * Gives an array's element type and its elements. The elements are read either as Java objects or
 * as a two-column result set, over a window set by a 0-based start index and a maximum count.
 */
package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.support.exceptions.ErrorException;

/**
 * An array value.
 */
public interface IArray
{
    /** @return the java.sql.Types code of the elements. */
    int getBaseType();

    /**
     * The element type's name, paired with the code from getBaseType.
     */
    String getBaseTypeName();

    /** @return the number of elements. */
    int getLength();

    /**
     * @param index 0-based index of the first element.
     * @param count how many elements, at most.
     * @return the elements as Java objects.
     */
    Object[] getElements(long index, int count) throws ErrorException;

    /**
     * @param index 0-based index of the first element.
     * @param count how many elements, at most.
     * @return a result set with the columns INDEX (1-based) and VALUE, one row per element.
     */
    IResultSet createResultSet(long index, int count);
}
