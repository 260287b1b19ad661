/*
 * Builds and runs a single-table lookup: callers add predicate columns or expressions, output
 * columns or expressions, sort columns and a limit, then execute turns the outputs, sort order and
 * limit into a select string and hands it, with the predicate collections, to the RoutableQuery
 * created in the constructor. The column-adding methods lowercase names and check them against
 * query.metadata before storing them. Every public method except getRoutableQuery is synchronized
 * on the instance, so these collections are shared state guarded by that lock. After close, the
 * add methods and execute throw, while the clear methods and setLimit still run.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.parser.Tokenizer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link VGet}. 
 */
public class VGetImpl implements VGet {
    private RoutableQuery query;
    /**
     * Keyed by lowercased column name, so adding the same column twice keeps only the last value.
     */
    private Map<String, Object> predicateCols;
    /**
     * A set, so an identical expression string added twice is kept once.
     */
    private Set<String> predicateExprs;
    /**
     * Kept in insertion order, which becomes the select-list order; duplicate columns are kept.
     */
    private List<OutputColumn> outputCols;
    private List<SortColumn> sortCols;
    /**
     * Zero by default; execute writes a limit clause only when this is positive.
     */
    private int limit;
    private boolean closed;
    /**
     * Shared with the RoutableQuery, which receives it in the constructor; execute clears it at
     * the start of each run, so getWarnings reports only the latest execution.
     */
    SQLWarningChainer warnings;
    
    VGetImpl(RoutableConnectionInternal conn, String table, String projection) throws SQLException {
        predicateCols = new HashMap<>();
        predicateExprs = new HashSet<>();
        sortCols = new ArrayList<>();
        outputCols = new ArrayList<>();
        warnings = new SQLWarningChainer();
        query = new RoutableQuery(conn, table, projection, warnings);
    }
    
    
    @Override
    synchronized public ResultSet execute() throws SQLException {
        checkClosed();
        warnings.clear();
        // Example: outputs [column a, expression b+1], sort (a, DESC) and limit 10 give select
        // <quoted a>, b+1 from ? as <quoted t> order by <quoted a> desc limit 10, where t is
        // query.table.
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        boolean first = true;
        for (OutputColumn c : outputCols) {
            if (!first) {
                sb.append(", ");
            }
            else {
                first = false;
            }
            // Expressions are appended verbatim; only plain column names go through
            // quoteIdentifier.
            if (c.isExpr) {
                sb.append(c.colOrExpr);
            }
            else {
                sb.append(Tokenizer.quoteIdentifier(c.colOrExpr));
            }
        }
        // With no output columns the select list is *.
        if (outputCols.isEmpty()) {
            sb.append("*");
        }
        // The string keeps a ? in the from position, and the predicates are never written into it
        // but passed alongside to query.execute.
        sb.append(" from ? as ");
        sb.append(Tokenizer.quoteIdentifier(query.table));
        first = true;
        for (SortColumn c : sortCols) {
            if (first) {
                sb.append(" order by ");
                first = false;
            }
            else {
                sb.append(", ");
            }
            sb.append(Tokenizer.quoteIdentifier(c.col));
            switch (c.order) {
            case ASC:
                sb.append(" asc");
                break;
            case DESC:
                sb.append(" desc");
                break;
            // Any other order value writes the column with no direction keyword.
            default:
                break;
            }
        }
        if (limit > 0) {
            sb.append(" limit ");
            sb.append(limit);
        }
        return query.execute(predicateCols, predicateExprs, outputCols, sortCols, sb.toString());
    }


    @Override
    synchronized public void addPredicate(String col, Object value) throws SQLException {
        checkClosed();
        // Unlike output and sort columns, predicate columns are checked against the table metadata
        // even on flex tables, and the value's type is checked before it is stored.
        col = normalizeColumn(col);
        checkIfColumnExists(col, true);
        query.checkTypeSupported(col, value);
        predicateCols.put(col, value);
    }


    @Override
    synchronized public void addPredicateExpression(String expr) throws SQLException {
        checkClosed();
        predicateExprs.add(expr);
    }

    @Override
    synchronized public void clearPredicates() {
        predicateCols.clear();
        predicateExprs.clear();
    }
    
    
    @Override
    synchronized public void addSortColumn(String col, SortOrder order) throws SQLException {
        checkClosed();
        col = normalizeColumn(col);
        checkIfColumnExists(col, false);
        sortCols.add(new SortColumn(col, order));
    }
    
    @Override
    synchronized public void clearSortColumns() {
        sortCols.clear();
    }
    

    @Override
    synchronized public void addOutputColumn(String col) throws SQLException {
        checkClosed();
        col = normalizeColumn(col);
        checkIfColumnExists(col, false);
        outputCols.add(new OutputColumn(col, false));
    }

    @Override
    synchronized public void addOutputExpression(String expr) throws SQLException {
        checkClosed();
        
        // Not allowed for flex tables.
        if (query.metadata.isFlexTable()) {
            throw KVErrors.FlexTableOutputExpressionsNotSupported.makeException();
        }
        
        outputCols.add(new OutputColumn(expr, true));
    }

    @Override
    synchronized public void clearOutputs() {
        outputCols.clear();
    }
    
    
    @Override
    synchronized public void setLimit(int limit) {
        this.limit = limit;
    }
    
    
    private void checkIfColumnExists(String col, boolean isPredicate) throws SQLException {
        // Flex tables can have any output columns.
        if (query.metadata.isFlexTable() && !isPredicate) {
            return;
        }
        
        if (!query.metadata.containsColumn(col)) {
            throw KVErrors.NoSuchColumn.makeException(col);
        }
    }
    
    
    private String normalizeColumn(String col) throws SQLException {
        // A null name is rejected before lowercasing; toLowerCase without a locale argument uses
        // the JVM default locale.
        if (col == null) {
            throw KVErrors.InvalidColumnName.makeException(col);
        }
        
        // Columns are stored as lower-case internally.
        col = col.toLowerCase();
        return col;
    }

    @Override
    synchronized public void close() throws SQLException {
        // A second close does nothing, so query.close runs at most once.
        if (!closed) {
            closed = true;
            query.close();
        }
    }
    
    
    private void checkClosed() throws SQLException {
        if (closed) {
            throw KVErrors.VGetClosed.makeException();
        }
    }
    
    
    @Override
    synchronized public SQLWarning getWarnings() throws SQLException {
        return warnings.get();
    }
    
    
    synchronized public String getLastNodeUsed() {
        return query.lastNodeUsed;
    }
    
    synchronized public String getLastProjectionUsed() {
        // Null when the query has not recorded a projection.
        return query.lastProjUsed == null ? null : query.lastProjUsed.name;
    }
    
    
    /**
     * Package-private and unsynchronized access to the underlying query.
     */
    RoutableQuery getRoutableQuery() {
        return query;
    }
}
