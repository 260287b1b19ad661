/*
 * A forward cursor over catalog rows. Each value is picked by a MetadataSourceColumnTag rather
 * than a column index, and can be read in parts through offset and length into a DataWrapper.
 */
package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.support.exceptions.ErrorException;

/**
 * Rows of catalog information (tables, columns, types ...) read column by tag.
 */
public interface IMetadataSource
{
    boolean moveToNextRow();

    boolean hasMoreRows() throws ErrorException;

    boolean getMetadata(MetadataSourceColumnTag column, long offset, long length, DataWrapper buffer)
        throws ErrorException;

    /**
     * Ends reading rows; close then releases the source.
     */
    void closeCursor() throws ErrorException;

    void close();
}
