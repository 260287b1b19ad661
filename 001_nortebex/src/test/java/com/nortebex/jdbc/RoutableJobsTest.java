/*
 * Tests the driver's routable key-value calls (VGet, the routable executor, consistent reads), its
 * batch inserts with and without streaming, and the SQLState and message of each routable failure.
 * The kv_orders table is created once before all tests and dropped after them. Every test reads
 * the same five rows. The consistent-read test adds a customer 3 row and deletes it again, so the
 * other tests still see only five rows. The helpers open connections with one feature switched on,
 * turn result sets into strings, and compare state and message of an expected SQLException in one
 * assertion.
 */
package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortebex.jdbc.kv.SortOrder;
import com.nortebex.jdbc.kv.VGet;
import com.nortebex.jdbc.kv.VGetImpl;
import com.nortebex.jdbc.kv.VerticaRoutableConnection;
import com.nortebex.jdbc.kv.VerticaRoutableExecutor;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The driver's routable queries, batch inserts (streamed or kept) and the routable error paths,
 * against the stand-in database server (stubs/pg-standin.sh start).
 */
class RoutableJobsTest
{
    /**
     * Sets exactly one named driver option to "true" on top of user and password, so each test
     * chooses its feature (EnableRoutableQueries or StreamingBatchInsert) by name.
     */
    static Connection connect(String option) throws SQLException
    {
        final Properties properties = new Properties();
        properties.setProperty("user", "dbadmin");
        properties.setProperty("password", "dbadmin");
        properties.setProperty(option, "true");
        return DriverManager.getConnection(DriverJobsTest.URL, properties);
    }

    static VerticaRoutableConnection routable() throws SQLException
    {
        // The routable methods are reached by unwrapping a connection opened with
        // EnableRoutableQueries set.
        return connect("EnableRoutableQueries").unwrap(VerticaRoutableConnection.class);
    }

    static List<String> rows(ResultSet rows) throws SQLException
    {
        final List<String> values = new ArrayList<>();
        while (rows.next())
        {
            // Each row becomes its first column, plus ":" and the second column when there are two
            // or more; any further columns are dropped. A row with item c and qty 3 gives "c:3",
            // and a single count column of 3 gives "3".
            values.add(rows.getString(1) + (rows.getMetaData().getColumnCount() > 1 ? ":" + rows.getString(2) : ""));
        }
        // The result set is used up and closed here, so callers pass execute() results straight
        // in.
        rows.close();
        return values;
    }

    static void fails(String state, String message, Executable call)
    {
        final SQLException e = assertThrows(SQLException.class, call);
        // Joining state and message into one string means a failure shows both the expected and
        // the actual pair.
        assertEquals(state + " " + message, e.getSQLState() + " " + e.getMessage());
    }

    @BeforeAll
    static void createTable() throws SQLException
    {
        try (Connection connection = DriverJobsTest.connect(); Statement statement = connection.createStatement())
        {
            statement.execute("drop table if exists kv_orders");
            statement.execute("create table kv_orders (customer int, item varchar(10), qty int)");
            // Customer 1 has items a, b, c with qty 1 to 3, and customer 2 has d and e; the
            // expected lists below are derived from these rows.
            statement.execute("insert into kv_orders values (1, 'a', 1), (1, 'b', 2), (1, 'c', 3), (2, 'd', 4), (2, 'e', 5)");
        }
    }

    @AfterAll
    static void dropTable() throws SQLException
    {
        try (Connection connection = DriverJobsTest.connect(); Statement statement = connection.createStatement())
        {
            statement.execute("drop table kv_orders");
        }
    }

    @Test
    void vGet() throws SQLException
    {
        try (VerticaRoutableConnection connection = routable())
        {
            final VGet get = connection.prepareGet("kv_orders", null);
            // The names "Customer" and "QTY" differ in case from the table's columns yet still
            // match, as the expected rows show.
            get.addPredicate("Customer", 1);
            get.addOutputColumn("item");
            get.addOutputColumn("QTY");
            get.addSortColumn("item", SortOrder.DESC);
            get.setLimit(2);
            // Items of customer 1 sorted descending are c, b, a, and the limit of 2 keeps c:3 and
            // b:2.
            assertEquals(List.of("c:3", "b:2"), rows(get.execute()));
            // The last node and projection are read through VGetImpl, so the VGet is cast to it.
            assertEquals("v_vmart_node0001", ((VGetImpl) get).getLastNodeUsed());
            assertEquals("kv_orders", ((VGetImpl) get).getLastProjectionUsed());
            get.close();
        }
    }

    @Test
    void routableExecutor() throws SQLException
    {
        try (VerticaRoutableConnection connection = routable())
        {
            final VerticaRoutableExecutor executor = connection.createRoutableExecutor("kv_orders", "kv_orders");
            // The segmentation value is given first as a name/value pair and then as a map keyed
            // "CUSTOMER", so the column name is matched without regard to case in both forms.
            assertEquals(List.of("d", "e"), rows(executor.execute("select item from kv_orders where customer = 2 order by item", "customer", 2)));
            assertEquals(List.of("3"), rows(executor.execute("select count(*) from kv_orders where customer = 1", Map.of("CUSTOMER", 1))));
            executor.close();
        }
    }

    @Test
    void consistentRead() throws SQLException
    {
        try (VerticaRoutableConnection connection = routable(); Statement statement = connection.createStatement())
        {
            assertTrue(connection.supportsConsistentRead());
            final VGet get = connection.prepareGet("kv_orders", null);
            get.addPredicate("customer", 3);
            connection.beginConsistentRead();
            // Between begin and end the get sees no customer 3 row, not even the one inserted by
            // this connection's own statement; the row appears only after endConsistentRead.
            assertEquals(List.of(), rows(get.execute()));
            statement.executeUpdate("insert into kv_orders values (3, 'f', 6)");
            assertEquals(List.of(), rows(get.execute()));
            connection.endConsistentRead();
            assertEquals(List.of("3:f"), rows(get.execute()));
            // Ending again without a new begin fails with 25000.
            fails("25000", "No consistent read was begun", connection::endConsistentRead);
            statement.executeUpdate("delete from kv_orders where customer = 3");
        }
    }

    /**
     * Each id becomes one row (id, "row " + id) in the batch; the returned array holds one update
     * count per row.
     */
    static int[] batch(PreparedStatement insert, int... ids) throws SQLException
    {
        for (final int id : ids)
        {
            insert.setInt(1, id);
            insert.setString(2, "row " + id);
            insert.addBatch();
        }
        return insert.executeBatch();
    }

    @Test
    void batchInsertsStreamedAndKept() throws SQLException
    {
        // The same checks run once on a StreamingBatchInsert connection and once on a plain one,
        // so both batch paths must give identical counts and rows; try (connection; ...) closes
        // each in turn.
        for (final Connection connection : List.of(connect("StreamingBatchInsert"), DriverJobsTest.connect()))
        {
            try (connection; Statement statement = connection.createStatement())
            {
                // The primary key is what makes a repeated id fail with 23505.
                statement.execute("create temp table d7 (id int primary key, name varchar(10))");
                try (PreparedStatement insert = connection.prepareStatement("insert into d7 values (?, ?)"))
                {
                    assertArrayEquals(new int[] {1, 1, 1}, batch(insert, 1, 2, 3));
                    // A row added and then cleared leaves an empty batch, which executes to an
                    // empty count array.
                    insert.addBatch();
                    insert.clearBatch();
                    assertArrayEquals(new int[0], insert.executeBatch());
                    // Id 1 already exists, so this batch fails. Both counts are EXECUTE_FAILED,
                    // and the final query has no row 4, so the rows of the failed batch are not
                    // kept.
                    final BatchUpdateException e = assertThrows(BatchUpdateException.class, () -> batch(insert, 4, 1));
                    assertEquals("23505", e.getSQLState());
                    assertArrayEquals(new int[] {Statement.EXECUTE_FAILED, Statement.EXECUTE_FAILED}, e.getUpdateCounts());
                    // The prepared statement stays usable after a failed batch.
                    assertArrayEquals(new int[] {1}, batch(insert, 5));
                }
                assertEquals(List.of("1:row 1", "2:row 2", "3:row 3", "5:row 5"), rows(statement.executeQuery("select * from d7 order by id")));
            }
        }
    }

    @Test
    void routableErrorPaths() throws SQLException
    {
        // Opened outside try-with-resources because the test goes on to call it after closing it.
        final VerticaRoutableConnection connection = routable();
        final VGet get = connection.prepareGet("kv_orders", null);
        fails("42703", "Column nope does not exist", () -> get.addPredicate("nope", 1));
        fails("42804", "A String value cannot be compared with column customer of type integer", () -> get.addPredicate("customer", "x"));
        // A get with no predicate on the segmentation column cannot be routed and fails with
        // 22023.
        fails("22023", "No values are given for the segmentation columns", get::execute);
        get.close();
        fails("HY010", "The VGet is closed", get::execute);
        final VerticaRoutableExecutor executor = connection.createRoutableExecutor("kv_orders", null);
        fails("42601", "The SQL statement is missing", () -> executor.execute(null, "customer", 1));
        fails("22023", "No values are given for the segmentation columns", () -> executor.execute("select 1", Map.of()));
        fails("22023", "The segmentation column name is missing", () -> executor.execute("select 1", null, 1));
        executor.close();
        fails("HY010", "The routable executor is closed", () -> executor.execute("select 1", "customer", 1));
        // Naming a table that does not exist fails when the get is prepared, not when it executes.
        fails("42V01", "Table nope does not exist", () -> connection.prepareGet("nope", null));
        connection.close();
        // Once the connection is closed, even preparing a get fails with 08003.
        fails("08003", "The routable connection is closed", () -> connection.prepareGet("kv_orders", null));
    }
}
