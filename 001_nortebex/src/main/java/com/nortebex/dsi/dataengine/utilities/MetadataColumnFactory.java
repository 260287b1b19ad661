package com.nortebex.dsi.dataengine.utilities;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IColumn;

import java.util.ArrayList;

/**
 * Makes the column descriptions that the JDBC layer reports for each kind of catalog information.
 */
public final class MetadataColumnFactory
{
    private MetadataColumnFactory() { }

    /**
     * @return the columns of the given kind, in order. Not yet filled in: the list is empty, so
     * VMetadataSource passes every value through as the server sent it.
     */
    public static ArrayList<IColumn> createMetadataColumns(IStatement statement, MetadataSourceID type)
    {
        return new ArrayList<>();
    }
}
