/*
 * Pairs each error the routing code raises with a SQLState and a message template. makeException
 * fills the template's placeholders and returns a SQLException that carries that state.
 */
package com.nortebex.jdbc.kv;

import java.sql.SQLException;

/**
 * The errors of routable queries, with their SQLStates.
 */
enum KVErrors
{
    FlexTableOutputExpressionsNotSupported("0A000", "Output expressions are not supported on flex tables"),
    NoSuchColumn("42703", "Column %s does not exist"),
    InvalidColumnName("42602", "Invalid column name: %s"),
    VGetClosed("HY010", "The VGet is closed"),
    MissingSegmentationInformation("22023", "No values are given for the segmentation columns"),
    MissingSegmentationColumnName("22023", "The segmentation column name is missing"),
    RoutableExecutorClosed("HY010", "The routable executor is closed"),
    ImproperSqlStatement("42601", "The SQL statement is missing"),
    ConsistentReadNotStarted("25000", "No consistent read was begun"),
    RoutableConnectionClosed("08003", "The routable connection is closed"),
    NoSuchTable("42V01", "Table %s does not exist"),
    NoSuchProjection("42704", "Projection %s does not exist"),
    UnsupportedPredicateType("42804", "A %s value cannot be compared with column %s of type %s"),
    NodeNotAvailable("08001", "Node %s is not up");

    private final String m_sqlState;

    private final String m_message;

    KVErrors(String sqlState, String message)
    {
        m_sqlState = sqlState;
        m_message = message;
    }

    /**
     * @param args the values of the message's %s placeholders.
     */
    SQLException makeException(Object... args)
    {
        // String.format throws if fewer arguments than placeholders are given, and it ignores
        // extra ones. For example, NoSuchColumn.makeException("id") gives "Column id does not
        // exist" with state 42703.
        return new SQLException(String.format(m_message, args), m_sqlState);
    }
}
