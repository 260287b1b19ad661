/*
 * Starts one agent for the whole class and creates a uniquely named table holding one row (7,
 * "seven") in both databases. Each test runs databaseQuery through the agent's poll and compares
 * the JSON rows it returns. Connection details live in two three-element arrays shared by setup,
 * teardown and the payload builder. After all tests the tables are dropped and the agent is
 * closed.
 */
package net.ixrelia.saymon.agent.sensor;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * databaseQuery: a row inserted here into the local PostgreSQL (stubs/pg-standin.sh) and MariaDB
 * (stubs/mariadb-standin.sh) comes back through the drivers on the agent's class path.
 */
class DatabaseQuerySensorTest {

    /**
     * Index 0 is the JDBC URL, 1 the user and 2 the password. The setup loops and payload depend
     * on this order.
     */
    private static final String[] PG = {"jdbc:postgresql://127.0.0.1:5432/vmart", "dbadmin", "dbadmin"};
    private static final String[] MARIA = {"jdbc:mariadb://127.0.0.1:13306/saymon", "saymon", "saymon-secret"};
    /**
     * Unique per run, so the table can't clash with tables from an earlier run.
     */
    private static final String TABLE = unique("probe_");
    private static AnnotationConfigApplicationContext agent;

    @BeforeAll
    static void start() throws Exception {
        agent = startAgent("agent.id=" + unique("db-"));
        for (String[] db : new String[][] {PG, MARIA}) {
            try (Connection c = DriverManager.getConnection(db[0], db[1], db[2])) {
                c.createStatement().execute("CREATE TABLE " + TABLE + " (id INT, name VARCHAR(20))");
                try (PreparedStatement insert = c.prepareStatement("INSERT INTO " + TABLE + " VALUES (?, ?)")) {
                    insert.setInt(1, 7);
                    insert.setString(2, "seven");
                    insert.executeUpdate();
                }
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        for (String[] db : new String[][] {PG, MARIA}) {
            try (Connection c = DriverManager.getConnection(db[0], db[1], db[2])) {
                c.createStatement().execute("DROP TABLE " + TABLE);
            }
        }
        agent.close();
    }

    /**
     * Returns the JSON object without its closing brace, so callers can append more fields and
     * then close it. The password is a separate argument so that a wrong one can be passed.
     */
    private static String payload(String[] db, String password, String query) {
        return "{\"jdbcUrl\":\"" + db[0] + "\",\"jdbcUser\":\"" + db[1] + "\",\"jdbcPassword\":\"" + password + "\",\"databaseQuery\":\"" + query + "\"";
    }

    @Test
    void readsTheInsertedRowFromPostgresqlAndMariadb() {
        for (String[] db : new String[][] {PG, MARIA}) {
            assertEquals("[{\"id\":7,\"name\":\"seven\"}]",
                poll(agent, "databaseQuery", payload(db, db[2], "SELECT id, name FROM " + TABLE) + "}").readings().toString(), db[0]);
        }
        // jdbcProperties as an object and as JSON text (a number too); verbose adds a log to the rows.
        final JsonObject verbose = poll(agent, "databaseQuery", payload(PG, PG[2], "SELECT current_setting('application_name') AS app")
            + ",\"jdbcProperties\":{\"ApplicationName\":\"saymon-probe\"},\"verbose\":1}").readings().getAsJsonObject();
        // The application name set through jdbcProperties is what the server reports for the
        // session.
        assertEquals("[{\"app\":\"saymon-probe\"}]", verbose.get("result").toString());
        assertTrue(verbose.get("log").getAsString().contains("user\tdbadmin"));
        // Here the credentials come only from jdbcProperties, given as escaped JSON text that also
        // holds connectTimeout as a number.
        assertEquals("[{\"n\":1}]", poll(agent, "databaseQuery", "{\"jdbcUrl\":\"" + MARIA[0] + "\",\"databaseQuery\":\"SELECT COUNT(*) AS n FROM " + TABLE
            + "\",\"jdbcProperties\":\"{\\\"user\\\":\\\"saymon\\\",\\\"password\\\":\\\"saymon-secret\\\",\\\"connectTimeout\\\":2000}\"}").readings().toString());
    }

    @Test
    void aWrongPasswordOrAFailingQueryIsASensorError() {
        for (String[] db : new String[][] {PG, MARIA}) {
            // A failed login and a query naming a column the table lacks must both surface as
            // SensorException.
            assertThrows(SensorException.class, () -> poll(agent, "databaseQuery", payload(db, "wrong", "SELECT 1") + "}"), db[0]);
            assertThrows(SensorException.class, () -> poll(agent, "databaseQuery", payload(db, db[2], "SELECT nothing FROM " + TABLE) + "}"), db[0]);
        }
    }
}
