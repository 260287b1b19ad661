/*
 * Pairs a column name with the SortOrder it is sorted in, both stored as given.
 */
package com.nortebex.jdbc.kv;

/**
 * A sort column of a VGet.
 */
class SortColumn
{
    final String col;

    final SortOrder order;

    SortColumn(String col, SortOrder order)
    {
        this.col = col;
        this.order = order;
    }
}
