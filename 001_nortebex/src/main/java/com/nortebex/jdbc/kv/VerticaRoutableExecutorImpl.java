/*
 * Runs caller-supplied SQL through a RoutableQuery built for one table and projection, with the
 * route chosen from segmentation column values. Both execute forms validate their arguments, copy
 * the segmentation values into a new map keyed by lowercased column name, and go through
 * execute_internal, which checks the closed flag and calls query.executeSQLQuery. Warnings from
 * the query collect in the shared chainer that getWarnings reads.
 */
package com.nortebex.jdbc.kv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of {@link VerticaRoutableExecutor}.
 */
public class VerticaRoutableExecutorImpl implements VerticaRoutableExecutor {
    private RoutableQuery query;
    private boolean closed;
    
    /**
     * Initialized at its declaration so it already exists when the constructor passes it to
     * RoutableQuery.
     */
    SQLWarningChainer warnings = new SQLWarningChainer();
    
    public VerticaRoutableExecutorImpl(RoutableConnectionInternal conn, String tableName, String projection) throws SQLException {
        query = new RoutableQuery(conn, tableName, projection, warnings);
    }
    
    @Override
    public synchronized ResultSet execute(String sql, Map<String, Object> segValues) throws SQLException {
        checkInvalidSQL(sql);
        // A null or empty map is rejected, so at least one segmentation value is required.
        if (segValues == null || segValues.isEmpty()) {
            throw KVErrors.MissingSegmentationInformation.makeException();
        }
        
        // Column names are saved as lowercase
        Map<String, Object> valLowerCase = new HashMap<>();
        
        // Keys differing only in case collapse into one entry, and which value remains then
        // depends on HashMap iteration order; a null key throws NullPointerException at
        // toLowerCase.
        Iterator<String> itr = segValues.keySet().iterator();
        
        while(itr.hasNext()) {
            String key = itr.next();
            valLowerCase.put(key.toLowerCase(), segValues.get(key));
        }
        
        return execute_internal(sql, valLowerCase);
    }

    @Override
    public synchronized ResultSet execute(String sql, String segCol, Object segVal) throws SQLException {
        checkInvalidSQL(sql);
        // segmentation column shouldn't be null
        if (segCol == null) {
            throw KVErrors.MissingSegmentationColumnName.makeException();
        }
        Map<String, Object> mvSegVal = new HashMap<>();
        // Only the column name is required; segVal may be null and is stored as given.
        mvSegVal.put(segCol.toLowerCase(), segVal);
        return execute_internal(sql, mvSegVal);
    }

    @Override
    public synchronized void close() throws SQLException {
        if (!closed) {
            closed = true;
            query.close();
        }
    }

    @Override
    public synchronized SQLWarning getWarnings() throws SQLException {
        return warnings.get();
    }
    
    private void checkClosed() throws SQLException {
        if (closed) {
            throw KVErrors.RoutableExecutorClosed.makeException();
        }
    }
    
    
    private void checkInvalidSQL(String sql) throws SQLException {
        if (sql == null) {
            throw KVErrors.ImproperSqlStatement.makeException();
        }
    }
    
    private synchronized ResultSet execute_internal(String sql, Map<String, Object> segValues) throws SQLException {
        // The closed check runs after argument validation, so a null SQL string reports an
        // improper-statement error even on a closed executor.
        checkClosed();
        return query.executeSQLQuery(sql, segValues);
    }
}
