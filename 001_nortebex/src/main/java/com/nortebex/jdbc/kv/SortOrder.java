/*
 * The two directions a VGet's addSortColumn accepts for each sort column.
 */
package com.nortebex.jdbc.kv;

/**
 * The direction of a sort column.
 */
public enum SortOrder
{
    ASC, DESC
}
