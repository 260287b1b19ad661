/*
 * Copies one JDBC result row into an immutable list of (label, value) pairs, so the row can still
 * be read after the ResultSet closes; DatabaseQuerySensorReading builds one of these per row.
 */
package net.ixrelia.saymon.agent.dto.result;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * One result row as (column label, value) cells in column order. Values are the driver's
 * getObject results and may be null.
 */
public class DatabaseQueryResultRow implements Iterable<Pair<String, Object>> {

    private final List<Pair<String, Object>> cells;

    /**
     * Reads the row the ResultSet's cursor is on.
     */
    DatabaseQueryResultRow(ResultSet resultSet, ResultSetMetaData metaData) throws SQLException {
        final int columnCount = metaData.getColumnCount();
        final List<Pair<String, Object>> row = new ArrayList<>(columnCount);
        // JDBC columns are numbered from 1. Labels are kept in a list, not a map, so two columns
        // with the same label both survive.
        for (int i = 1; i <= columnCount; i++) {
            // getColumnLabel gives the alias when there is one, e.g. "key" for SELECT id AS key.
            row.add(Pair.of(metaData.getColumnLabel(i), resultSet.getObject(i)));
        }
        // Because the list is unmodifiable, Iterator.remove on it throws
        // UnsupportedOperationException.
        this.cells = Collections.unmodifiableList(row);
    }

    @Override
    public Iterator<Pair<String, Object>> iterator() {
        return cells.iterator();
    }

    @Override
    public String toString() {
        return cells.toString();
    }
}
