/*
 * Drains a ResultSet into immutable row objects so the reading outlives the query's cursor. The
 * constructor calls next until the cursor is exhausted and builds a DatabaseQueryResultRow for
 * each row from one shared metadata object. VerboseReading pairs such a reading with a log string
 * and iterates over the same rows.
 */
package net.ixrelia.saymon.agent.dto.result;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * All rows of a query result. They are read in the constructor, because the ResultSet is closed
 * right after. DatabaseQuerySensorReadingJsonSerializer writes it as a JSON array of row objects.
 */
public class DatabaseQuerySensorReading implements Iterable<DatabaseQueryResultRow> {

    private final List<DatabaseQueryResultRow> rows;

    public DatabaseQuerySensorReading(ResultSet resultSet) throws SQLException {
        // Fetched once and passed to every row, since the column labels are the same for all of
        // them.
        final ResultSetMetaData metaData = resultSet.getMetaData();
        final List<DatabaseQueryResultRow> read = new ArrayList<>();
        // Reading starts at the cursor's current position, so rows already passed are not
        // included. An empty result gives an empty reading.
        while (resultSet.next()) {
            read.add(new DatabaseQueryResultRow(resultSet, metaData));
        }
        this.rows = Collections.unmodifiableList(read);
    }

    @Override
    public Iterator<DatabaseQueryResultRow> iterator() {
        return rows.iterator();
    }

    @Override
    public String toString() {
        return "DatabaseQuerySensorReading{rows=" + rows + '}';
    }

    /**
     * The rows together with a log of how they were obtained. Gson writes it as an object with
     * "result" (the rows, through the registered serializer) and "log".
     */
    public static class VerboseReading implements Iterable<DatabaseQueryResultRow> {

        private final DatabaseQuerySensorReading result;
        /**
         * Kept as given; the code shown here uses it only in toString.
         */
        private final String log;

        public VerboseReading(DatabaseQuerySensorReading result, String log) {
            this.result = result;
            this.log = log;
        }

        @Override
        public Iterator<DatabaseQueryResultRow> iterator() {
            // Iteration reaches the wrapped rows, so code that walks rows works on both this type
            // and the plain reading.
            return result.iterator();
        }

        @Override
        public String toString() {
            return "VerboseReading{result=" + result + ", log='" + log + "'}";
        }
    }
}
