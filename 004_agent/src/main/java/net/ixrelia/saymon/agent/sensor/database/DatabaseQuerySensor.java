/*
 * Runs one SQL query per reading over a new JDBC connection and wraps its result set as sensor
 * rows. The constructor rejects a request without a URL or a query, so every sensor that exists
 * has both. getReadings connects, prepares the statement, sets the query timeout, executes it and
 * wraps the result. When verbose is positive it adds a text header naming the URL, the user and
 * the query.
 */
package net.ixrelia.saymon.agent.sensor.database;

import com.google.common.base.MoreObjects;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.ixrelia.saymon.agent.dto.result.DatabaseQueryResultRow;
import net.ixrelia.saymon.agent.dto.result.DatabaseQuerySensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents sensor for collecting data from SQL databases
 */
class DatabaseQuerySensor implements Sensor {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseQuerySensor.class);
    private final DatabaseQueryRequest payload;

    DatabaseQuerySensor(DatabaseQueryRequest payload) {
        this.payload = payload;

        // Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
        // empty or whitespace text, so a bad request fails when the sensor is created, not when it
        // runs.
        Validate.notBlank(payload.getJdbcUrl(), "jdbcUrl could not be blank");
        Validate.notBlank(payload.getDatabaseQuery(), "query could not be blank");
    }

    @Override
    public @NotNull
    Iterable<DatabaseQueryResultRow> getReadings() throws SensorException {
        // DriverManager's login timeout is JVM-wide, so this 5 second limit applies to every
        // DriverManager connection in the process, not only this one.
        DriverManager.setLoginTimeout(5);

        logger.debug("Execute query:\n\t{}\n\ton database: {}\n\twith timeout: {}",
          payload.getDatabaseQuery(), payload.getJdbcUrl(), payload.getTimeout());

        // The resources close in reverse order: result set, then statement, then connection. Every
        // call opens a new connection.
        try (
          Connection dbConnection = DriverManager.getConnection(payload.getJdbcUrl(), payload.getProps());
          PreparedStatement statement = dbConnection.prepareStatement(payload.getDatabaseQuery())
        ) {
            statement.setQueryTimeout(payload.getTimeout());
            // The reading is built while the result set is still open; the result set is closed as
            // soon as this block returns.
            try (ResultSet resultSet = statement.executeQuery()) {
                DatabaseQuerySensorReading result = new DatabaseQuerySensorReading(resultSet);
                logger.debug("Database query result: {}", result);
                if (payload.getVerbose() > 0) {
                    return createVerboseReading(result);
                } else {
                    return result;
                }
            }
        } catch (SQLException ex) {
            // Only SQL failures are turned into SensorException; runtime exceptions from the
            // driver pass through unchanged.
            throw new SensorException(ex);
        }
    }

    /**
     * Prefixes the result with three lines: the URL; then "user", a tab and the user property;
     * then the query. With no user set, StringBuilder writes "null", giving for example jdbc:x,
     * then user followed by a tab and null, then SELECT 1, each on its own line.
     */
    private Iterable<DatabaseQueryResultRow> createVerboseReading(DatabaseQuerySensorReading result) {
        StringBuilder log = new StringBuilder();
        log.append(payload.getJdbcUrl()).append('\n');
        log.append("user").append('\t').append(payload.getProps().get("user")).append('\n');
        log.append(payload.getDatabaseQuery()).append('\n');
        return new DatabaseQuerySensorReading.VerboseReading(result, log.toString());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
          .add("jdbcUrl", payload.getJdbcUrl())
          .add("query", payload.getDatabaseQuery())
          .toString();
    }
}
