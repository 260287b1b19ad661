/*
 * Builds a database-query task from an agent payload: it picks the JDBC URL, the query and the
 * timeout, and gathers every connection setting into one Properties object that the sensor passes
 * straight to the driver. Connection properties come first from "jdbcProperties", given as a map
 * or a JSON string, and the user and password keys are then laid over them. toString prints only
 * the URL, the timeout and the verbose level. equals and hashCode compare all five fields, the
 * properties included.
 */
package net.ixrelia.saymon.agent.sensor.database;

import com.google.gson.Gson;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import lombok.Getter;
import lombok.ToString;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.dto.JsonMap;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

/**
 * Holds DatabaseQuery job definition parameters. Such tasks would be made to collect data from databases
 */
@ToString(onlyExplicitlyIncluded = true)
public class DatabaseQueryRequest implements SensorRequest {
    /**
     * Gson instances are thread-safe, so this one static parser serves every request that sends
     * "jdbcProperties" as a JSON string.
     */
    private static final Gson gson = new Gson();

    /**
     * SQL query to be executed on target DBMS
     */
    @NotNull
    @NotBlank
    @Getter
    private final String databaseQuery;

    /**
     * JDBC URL to database to be queried
     */
    @NotNull
    @NotBlank
    @ToString.Include
    @Getter
    private final String jdbcUrl;

    /**
     * The maximal time (in seconds) that the driver will wait for a query to execute
     */
    @ToString.Include
    @Getter
    private final int timeout;

    /**
     * Driver connection properties, filled only in the constructor; DriverManager.getConnection
     * receives them unchanged, so every key here reaches the driver.
     */
    @Getter
    private final Properties props = new Properties();

    /**
     * Verbose level. If positive integer do verbose output
     */
    @Getter
    @ToString.Include
    private final int verbose;

    public DatabaseQueryRequest(AgentTaskPayloadDto payloadDto) {
        // The "jdbcUrl" key wins, and the older "databaseServerUrl" is read only when it is
        // missing. A payload with neither fails here, at construction.
        jdbcUrl = payloadDto.getStringField("jdbcUrl")
          .or(() -> payloadDto.getStringField("databaseServerUrl"))
          .orElseThrow(() -> new IllegalArgumentException("Database URLs (legacy 'databaseServerUrl' AND 'jdbcUrl') are empty"));
        this.databaseQuery = payloadDto.getStringField("databaseQuery").orElse(null);
        // Seconds; defaults to 60 when the key is absent.
        this.timeout = payloadDto.getIntegerField("timeout").orElse(60);

        Object jdbcProperties = payloadDto.getData().get("jdbcProperties");
        // Accepts either a JSON object already decoded into a map or the same object as a JSON
        // string; any other type, or null, adds nothing.
        if (jdbcProperties instanceof Map<?, ?> map) {
            props.putAll(new JsonMap((Map<String, Object>) map).getStringMap());
        } else if (jdbcProperties instanceof String str) {
            props.putAll(new JsonMap(gson.fromJson(str, Map.class)).getStringMap());
        }
        // This runs after the jdbcProperties merge, so "user" and "password" from these keys
        // overwrite entries of the same name there. A domain is appended after '@': username svc
        // with domain corp gives svc@corp, while a null or empty domain leaves the plain username.
        payloadDto.getStringField("jdbcUser").ifPresent(jdbcUser -> {
            final Authentication.Credentials creds = Authentication.Credentials.of(jdbcUser);
            String user = creds.username();
            if (!(creds.domain() == null || creds.domain().isEmpty())) {
                user += "@" + creds.domain();
            }
            props.put("user", user);
        });
        payloadDto.getStringField("jdbcPassword").ifPresent(s -> props.put("password", s));

        this.verbose = payloadDto.getIntegerField("verbose").orElse(0);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        DatabaseQueryRequest that = (DatabaseQueryRequest) object;
        return timeout == that.timeout
          && verbose == that.verbose
          && Objects.equals(databaseQuery, that.databaseQuery)
          && Objects.equals(jdbcUrl, that.jdbcUrl)
          && Objects.equals(props, that.props);
    }

    @Override
    public int hashCode() {
        return Objects.hash(databaseQuery, jdbcUrl, timeout, props, verbose);
    }
}
