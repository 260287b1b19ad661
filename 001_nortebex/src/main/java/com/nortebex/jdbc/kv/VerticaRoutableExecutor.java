/*
 * Offers two forms of execute: one takes a map from segmentation column to value, the other a
 * single column and its value; close and getWarnings end the executor and report its warnings.
 */
package com.nortebex.jdbc.kv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Map;

/**
 * Runs the caller's SQL on one table on the node that holds the rows with the given values of the
 * table's segmentation columns.
 */
public interface VerticaRoutableExecutor
{
    ResultSet execute(String sql, Map<String, Object> segmentationValues) throws SQLException;

    ResultSet execute(String sql, String segmentationColumn, Object segmentationValue) throws SQLException;

    void close() throws SQLException;

    SQLWarning getWarnings() throws SQLException;
}
