/*
 * Contract for a reusable lookup on one table: callers add predicates, outputs and sort columns,
 * set a limit, then call execute. The clear methods reset one kind of criterion at a time, so the
 * same object can run again with new values, and close and getWarnings end it and report what it
 * posted.
 */
package com.nortebex.jdbc.kv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A routable lookup on one table: predicates, output columns, sort order and limit, run on the
 * node that holds the matching rows.
 */
public interface VGet
{
    ResultSet execute() throws SQLException;

    /** Adds the predicate column = value; one value per column. */
    void addPredicate(String column, Object value) throws SQLException;

    void addPredicateExpression(String expression) throws SQLException;

    void clearPredicates();

    void addSortColumn(String column, SortOrder order) throws SQLException;

    void clearSortColumns();

    void addOutputColumn(String column) throws SQLException;

    void addOutputExpression(String expression) throws SQLException;

    void clearOutputs();

    /** @param limit the most rows to return; 0 or less for no limit. */
    void setLimit(int limit);

    void close() throws SQLException;

    SQLWarning getWarnings() throws SQLException;
}
