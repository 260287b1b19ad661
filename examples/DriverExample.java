/*
 * Runs a small round trip through JDBC. It opens a connection with a URL and credentials from the
 * arguments or defaults, recreates a four-column table, and inserts three rows through one reused
 * PreparedStatement. It then prints a header built from the result metadata and each row read
 * back, and drops the table. The Connection and Statement stay open for the whole run and close in
 * reverse order when the try block ends, even on an SQLException, which main lets propagate.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Example of the JDBC driver (001_nortebex): connects with a jdbc:vertica: URL, which DriverManager
 * resolves to the driver through its META-INF/services entry, creates a table, inserts rows with a
 * PreparedStatement and prints what it reads back. Run from /work/main against the stand-in
 * database server (bash stubs/pg-standin.sh start):
 *
 *   java -cp 001_nortebex/target/nortebex-jdbc-1.0.0-SNAPSHOT.jar:$HOME/.m2/repository/org/postgresql/postgresql/42.7.15/postgresql-42.7.15.jar examples/DriverExample.java [URL [USER [PASSWORD]]]
 */
public class DriverExample
{
    public static void main(String[] args) throws SQLException
    {
        // Arguments are optional and positional: a URL alone keeps the default user and password,
        // and a password can only follow a user.
        final String url = args.length > 0 ? args[0] : "jdbc:vertica://127.0.0.1:5432/vmart";
        final Properties properties = new Properties();
        properties.setProperty("user", args.length > 1 ? args[1] : "dbadmin");
        properties.setProperty("password", args.length > 2 ? args[2] : "dbadmin");
        try (Connection connection = DriverManager.getConnection(url, properties);
            Statement statement = connection.createStatement())
        {
            // Prints the implementation class, showing which driver DriverManager chose for the
            // URL.
            System.out.println("Connected with " + connection.getClass().getName());
            // Dropping first lets the example run again after a run that failed before its final
            // drop.
            statement.execute("drop table if exists example_fruit");
            statement.execute("create table example_fruit (id int, name varchar(40), price numeric(8,2), picked date)");
            try (PreparedStatement insert = connection.prepareStatement("insert into example_fruit values (?, ?, ?, ?)"))
            {
                // The third row holds SQL NULLs for price and picked, passed as plain Java nulls
                // through setObject.
                final Object[][] rows = {
                    {1, "apple", new java.math.BigDecimal("0.45"), java.sql.Date.valueOf("2024-09-01")},
                    {2, "pear", new java.math.BigDecimal("0.60"), java.sql.Date.valueOf("2024-09-12")},
                    {3, "plum", null, null}};
                for (final Object[] row : rows)
                {
                    for (int i = 0; i < row.length; i++)
                    {
                        // JDBC parameter indexes start at 1, so element i of the row goes to
                        // placeholder i + 1; the same statement is refilled for each row.
                        insert.setObject(i + 1, row[i]);
                    }
                    // executeUpdate returns the number of rows affected, 1 for each insert.
                    System.out.println("inserted " + insert.executeUpdate() + " row: " + java.util.Arrays.toString(row));
                }
            }
            try (ResultSet rows = statement.executeQuery("select id, name, price, picked from example_fruit order by id"))
            {
                final ResultSetMetaData metaData = rows.getMetaData();
                final StringBuilder header = new StringBuilder();
                for (int i = 1; i <= metaData.getColumnCount(); i++)
                {
                    header.append(metaData.getColumnLabel(i)).append(" (").append(metaData.getColumnTypeName(i)).append(")\t");
                }
                // trim removes the tab left after the last column.
                System.out.println(header.toString().trim());
                while (rows.next())
                {
                    // getBigDecimal and getDate return null for SQL NULL, so the plum row prints
                    // "null" in both columns.
                    System.out.println(rows.getLong("id") + "\t" + rows.getString("name") + "\t" + rows.getBigDecimal("price")
                        + "\t" + rows.getDate("picked"));
                }
            }
            // Reached only if everything before it succeeded; otherwise the table stays until the
            // next run's opening drop.
            statement.execute("drop table example_fruit");
        }
    }
}
