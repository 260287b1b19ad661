/*
 * Holds one output of a query, with a flag that tells an expression apart from a plain column
 * name.
 */
package com.nortebex.jdbc.kv;

/**
 * An output of a VGet: a column name or an expression.
 */
class OutputColumn
{
    final String colOrExpr;

    final boolean isExpr;

    OutputColumn(String colOrExpr, boolean isExpr)
    {
        this.colOrExpr = colOrExpr;
        this.isExpr = isExpr;
    }
}
