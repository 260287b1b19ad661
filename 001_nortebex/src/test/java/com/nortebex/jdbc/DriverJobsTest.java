/*
 * End-to-end JUnit 5 tests that open real connections, through DriverManager or the driver's
 * DataSource, and check results, metadata, transactions, statements, arrays and error SQLStates
 * against a running server. Each test opens its own connection with try-with-resources, and the
 * tables and functions it creates are temporary (temp tables, pg_temp functions), so they vanish
 * with the session and the tests do not depend on each other. connect and URL are also used by
 * MetaDataTest.
 */
package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The driver's queries, updates and transactions, prepared and callable statements, DataSource,
 * arrays and error paths, against the stand-in database server (stubs/pg-standin.sh start).
 */
class DriverJobsTest
{
    /**
     * MetaDataTest compares DatabaseMetaData.getURL with this text, so changing it changes that
     * expectation too.
     */
    static final String URL = "jdbc:vertica://127.0.0.1:5432/vmart";

    static Connection connect() throws SQLException
    {
        final Properties properties = new Properties();
        properties.setProperty("user", "dbadmin");
        properties.setProperty("Password", "dbadmin");
        return DriverManager.getConnection(URL, properties);
    }

    /**
     * Queries table d1, so it only works inside queriesUpdatesResultsAndTransactions, where that
     * temp table exists; next is not checked because count(*) always returns one row.
     */
    static long count(Statement statement) throws SQLException
    {
        try (ResultSet rows = statement.executeQuery("select count(*) from d1"))
        {
            rows.next();
            return rows.getLong(1);
        }
    }

    @Test
    void queriesUpdatesResultsAndTransactions() throws SQLException
    {
        try (Connection connection = connect(); Statement statement = connection.createStatement())
        {
            // A DDL statement reports an update count of 0.
            assertEquals(0, statement.executeUpdate("create temp table d1 (id int, name varchar(20), price numeric(6,2), day date, ok boolean)"));
            // One multi-row insert reports both rows; the second row is null in every column but
            // id and ok, for the null checks below.
            assertEquals(2, statement.executeUpdate("insert into d1 values (1, 'one', 1.50, '2024-01-02', true), (2, null, null, null, false)"));
            try (ResultSet rows = statement.executeQuery("select id, name, price, day, ok from d1 order by id"))
            {
                final ResultSetMetaData metaData = rows.getMetaData();
                assertEquals(5, metaData.getColumnCount());
                // Labels come back lower case as created, while getBigDecimal("PRICE") and
                // findColumn("Day") show that lookups by name ignore case.
                assertEquals("name", metaData.getColumnLabel(2));
                assertEquals(Types.VARCHAR, metaData.getColumnType(2));
                assertEquals(Types.NUMERIC, metaData.getColumnType(3));
                assertTrue(rows.next());
                assertEquals(1, rows.getInt("id"));
                assertEquals("one", rows.getString(2));
                assertEquals(new BigDecimal("1.50"), rows.getBigDecimal("PRICE"));
                assertEquals(Date.valueOf("2024-01-02"), rows.getDate(4));
                assertTrue(rows.getBoolean(5));
                // wasNull reflects only the last getter, here the boolean just read.
                assertFalse(rows.wasNull());
                assertEquals(4, rows.findColumn("Day"));
                assertTrue(rows.next());
                assertNull(rows.getString("name"));
                assertTrue(rows.wasNull());
                // A SQL NULL read through getLong gives 0, as JDBC requires for primitive getters.
                assertEquals(0, rows.getLong(3));
                assertFalse(rows.next());
            }
            // With auto-commit off, the rollback must bring both rows back; then only the
            // committed delete of the row with ok false remains, leaving a count of 1.
            connection.setAutoCommit(false);
            statement.executeUpdate("delete from d1");
            connection.rollback();
            assertEquals(2, count(statement));
            assertEquals(1, statement.executeUpdate("delete from d1 where not ok"));
            connection.commit();
            // commit does not switch auto-commit back on.
            assertFalse(connection.getAutoCommit());
            assertEquals(1, count(statement));
        }
    }

    @Test
    void preparedAndCallableStatements() throws SQLException
    {
        try (Connection connection = connect(); Statement statement = connection.createStatement())
        {
            statement.execute("create temp table d2 (id int, name varchar(20))");
            // Two out parameters, s and p, read back below through the JDBC call escape.
            statement.execute("create function pg_temp.d2_sum(a int, b int, out s int, out p int) as 'select a + b, a * b' language sql");
            // A set-returning function, read below through executeQuery on a CallableStatement.
            statement.execute("create function pg_temp.d2_names(n int) returns setof d2 as 'select * from d2 where id <= n order by id' language sql");
            try (PreparedStatement insert = connection.prepareStatement("insert into d2 values (?, ?)"))
            {
                // The count comes from the two placeholders, before any value is set.
                assertEquals(2, insert.getParameterMetaData().getParameterCount());
                // Inserts ids 1 to 3 through one statement, setting both parameters again each
                // time; each run reports one row.
                for (int i = 1; i <= 3; i++)
                {
                    insert.setInt(1, i);
                    insert.setString(2, "name " + i);
                    assertEquals(1, insert.executeUpdate());
                }
            }
            try (PreparedStatement select = connection.prepareStatement("select name from d2 where id > ? order by id"))
            {
                // Result metadata is available from the prepared statement before it runs.
                assertEquals("name", select.getMetaData().getColumnName(1));
                // setLong on an int column with value 1, so the first row returned is id 2.
                select.setLong(1, 1);
                try (ResultSet rows = select.executeQuery())
                {
                    assertTrue(rows.next());
                    assertEquals("name 2", rows.getString(1));
                }
            }
            // With a=3 and b=4 the function gives s=7 and p=12; parameters 3 and 4 are registered
            // as out before execute.
            try (CallableStatement call = connection.prepareCall("{call pg_temp.d2_sum(?, ?, ?, ?)}"))
            {
                call.setInt(1, 3);
                call.setInt(2, 4);
                call.registerOutParameter(3, Types.INTEGER);
                call.registerOutParameter(4, Types.INTEGER);
                call.execute();
                assertEquals(7, call.getInt(3));
                // getObject with a target class converts the INTEGER out value to Long.
                assertEquals(12L, call.getObject(4, Long.class));
                assertFalse(call.wasNull());
            }
            try (CallableStatement call = connection.prepareCall("{call pg_temp.d2_names(?)}"))
            {
                // With n=2 the function returns ids 1 and 2, so two next calls reach "name 2" and
                // a third finds no row.
                call.setInt(1, 2);
                try (ResultSet rows = call.executeQuery())
                {
                    // getMetaData on the callable statement reports d2's two columns.
                    assertEquals(2, call.getMetaData().getColumnCount());
                    assertTrue(rows.next() && rows.next());
                    assertEquals("name 2", rows.getString("name"));
                    assertFalse(rows.next());
                }
            }
        }
    }

    @Test
    void dataSource() throws SQLException
    {
        // Connection settings are set one by one instead of through a URL; the session label comes
        // back as the server's application_name in the query below.
        final DataSource dataSource = new DataSource();
        dataSource.setHost("127.0.0.1");
        dataSource.setPort(5432);
        dataSource.setDatabase("vmart");
        dataSource.setUser("dbadmin");
        dataSource.setPassword("dbadmin");
        dataSource.setSessionLabel("d3 test");
        assertEquals(5432, dataSource.getPortInt());
        assertEquals("vmart", dataSource.getDatabase());
        assertEquals("d3 test", dataSource.getSessionLabel());
        // A new DataSource starts with auto-commit on.
        assertTrue(dataSource.isAutoCommitOnByDefault());
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery("select current_user, current_setting('application_name')"))
        {
            assertTrue(rows.next());
            assertEquals("dbadmin", rows.getString(1));
            assertEquals("d3 test", rows.getString(2));
        }
        // The two-argument getConnection overrides the stored user and password; isValid(5) waits
        // at most 5 seconds.
        try (Connection connection = dataSource.getConnection("dbadmin", "dbadmin"))
        {
            assertTrue(connection.isValid(5));
        }
        // A wrong password fails with 28P01, a class 28 authorization error.
        assertEquals("28P01", assertThrows(SQLException.class, () -> dataSource.getConnection("dbadmin", "wrong")).getSQLState());
    }

    @Test
    void arrays() throws SQLException
    {
        try (Connection connection = connect())
        {
            // The array reports BIGINT and gives Long values even though "int" and Integer
            // elements were passed in.
            final Array array = connection.createArrayOf("int", new Object[] {1, 2, 3});
            assertEquals(Types.BIGINT, array.getBaseType());
            assertArrayEquals(new Long[] {1L, 2L, 3L}, (Object[]) array.getArray());
            // getResultSet(index, count) counts from 1: starting at 2 with count 2 gives elements
            // 2 and 3, each row carrying INDEX and VALUE columns.
            try (ResultSet elements = array.getResultSet(2, 2))
            {
                assertTrue(elements.next());
                assertEquals(2, elements.getInt("INDEX"));
                assertEquals(2, elements.getInt("VALUE"));
                assertTrue(elements.next());
                assertFalse(elements.next());
            }
            // In the {? = call ...} escape, parameter 1 is the return value, so the inputs are
            // parameters 2 and 3.
            try (CallableStatement call = connection.prepareCall("{? = call array_append(?, ?)}"))
            {
                call.registerOutParameter(1, Types.ARRAY);
                call.setArray(2, array);
                call.setLong(3, 4);
                call.execute();
                // Appending 4 to [1, 2, 3] gives four Longs, read back through getArray on the out
                // parameter.
                assertArrayEquals(new Long[] {1L, 2L, 3L, 4L}, (Object[]) call.getArray(1).getArray());
            }
        }
    }

    @Test
    void errorPaths() throws SQLException
    {
        final Properties wrongPassword = new Properties();
        wrongPassword.setProperty("user", "dbadmin");
        wrongPassword.setProperty("password", "wrong");
        assertEquals("28P01", assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, wrongPassword)).getSQLState());
        // This URL lacks the "//" before the host, and the driver reports 08001, unable to
        // establish a connection.
        assertEquals("08001", assertThrows(SQLException.class,
            () -> DriverManager.getConnection("jdbc:vertica:127.0.0.1:5432/vmart", wrongPassword)).getSQLState());
        // Connection and result set are closed by hand, not by try-with-resources, so that calls
        // after close can be checked.
        final Connection connection = connect();
        final ResultSet rows = connection.createStatement().executeQuery("select 1");
        assertTrue(rows.next());
        // Column 2 of a one-column row gives 07009, invalid descriptor index.
        assertEquals("07009", assertThrows(SQLException.class, () -> rows.getString(2)).getSQLState());
        rows.close();
        // next on a closed result set throws; no SQLState is checked here.
        assertThrows(SQLException.class, rows::next);
        connection.close();
        assertTrue(connection.isClosed());
        // A call on a closed connection gives 08003, connection does not exist.
        assertEquals("08003", assertThrows(SQLException.class, connection::createStatement).getSQLState());
    }
}
