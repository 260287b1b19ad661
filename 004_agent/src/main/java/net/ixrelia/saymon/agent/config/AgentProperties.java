/*
 * Turns the flat key/value agent configuration into typed settings. The constructor reads every
 * value once, fills in defaults and fails fast with AgentConfigurationException on malformed or
 * missing input; the accessors then only return the stored results. Kafka client settings come
 * from kafka.-prefixed keys plus the server.* shortcut keys. SNMP and syslog parsing is handed to
 * their own property classes, built from the same map. Topics combine agent.topics.* keys with the
 * syslog sink topic, so the syslog settings must exist before the topics are built.
 */
package net.ixrelia.saymon.agent.config;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.ixrelia.saymon.agent.syslog.SyslogServerProperties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.jetbrains.annotations.Nullable;

public class AgentProperties {

    private final @Nullable BuildMetadata build;
    private final @Nullable String agentId;
    private final Map<String, Object> kafka;
    private final SnmpProperties snmp;
    private final SyslogServerProperties syslog;
    private final @Nullable Path pidFile;
    private final @Nullable Path applicationUpdateUnpackDirectory;
    /**
     * Empty when metrics.buffer.in-memory.capacity is absent; the Spring configuration uses the
     * presence of this value to choose the buffered publisher.
     */
    private final Optional<Integer> inMemoryMetricsBufferCapacity;
    private final boolean networkDiscovery;
    private final boolean scripting;
    private final Topics topics;
    /**
     * Held as passed in and returned unchanged by source(), so keys not parsed here stay
     * reachable.
     */
    private final Map<String, String> source;

    private static final String kafkaHostProperty = "server.host";
    private static final String kafkaPortProperty = "server.port";
    private static final int defaultKafkaPort = 9092;
    private static final String kafkaPropertyPrefix = "kafka.";
    private static final String agentIdProperty = "agent.id";
    private static final String networkDiscoveryProperty = "agent.discoveryEnabled";
    private static final boolean defaultNetworkDiscovery = false;
    private static final String scriptingProperty = "agent.scriptsEnabled";
    private static final boolean defaultScripting = true;
    private static final String inMemoryBufferCapacityProperty = "metrics.buffer.in-memory.capacity";
    private static final String kafkaSecureConnectionProperty = "server.secure";
    private static final boolean defaultKafkaSecureConnection = false;

    public AgentProperties(
        Map<String, String> source,
        @Nullable BuildMetadata build,
        @Nullable Path pidFile,
        @Nullable Path applicationUpdateUnpackDirectory
    ) {
        Objects.requireNonNull(source, "configuration could not be null");
        this.source = source;
        this.build = build;
        this.pidFile = pidFile;
        this.applicationUpdateUnpackDirectory = applicationUpdateUnpackDirectory;

        this.inMemoryMetricsBufferCapacity = integerProperty(source, inMemoryBufferCapacityProperty);
        this.networkDiscovery = booleanProperty(source, networkDiscoveryProperty).orElse(defaultNetworkDiscovery);
        this.scripting = booleanProperty(source, scriptingProperty).orElse(defaultScripting);
        this.agentId = source.get(agentIdProperty);
        this.kafka = kafkaProperties(source);
        this.snmp = new SnmpProperties(source);
        this.syslog = new SyslogServerProperties(source);
        // Must run after syslog is assigned, because the topics take the syslog sink topic.
        this.topics = createTopics(source, syslog.sinkTopic());
    }

    /**
     * Keeps full keys with the prefix included and matches the prefix case-sensitively, unlike the
     * kafka. prefix; e.g. agent.topics.metrics=m stays under the key agent.topics.metrics.
     */
    private static Topics createTopics(Map<String, String> source, String syslogTopic) {
        return new Topics(source.entrySet()
            .stream()
            .filter(e -> e.getKey().startsWith("agent.topics."))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)), syslogTopic);
    }


    public Optional<BuildMetadata> build() {
        return Optional.ofNullable(build);
    }

    public Optional<String> agentId() {
        return Optional.ofNullable(agentId);
    }

    public Map<String, Object> kafka() {
        return kafka;
    }

    /**
     * Strips the kafka. prefix, matched in any letter case, so kafka.acks and KAFKA.acks both
     * become acks; if both are present they collide and Collectors.toMap throws
     * IllegalStateException.
     */
    private static Map<String, Object> kafkaProperties(Map<String, String> agentConfiguration) {
        final var kafkaSettings = agentConfiguration.entrySet()
            .stream()
            .filter(entry -> entry.getKey().toLowerCase(Locale.ROOT).startsWith(kafkaPropertyPrefix.toLowerCase(Locale.ROOT)))
            .collect(Collectors.toMap(entry -> entry.getKey().substring(kafkaPropertyPrefix.length()), Map.Entry::getValue));

        // An explicit kafka.security.protocol wins; otherwise server.secure=true gives SSL, and
        // any other value or no value gives PLAINTEXT.
        if (!kafkaSettings.containsKey(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG)) {
            final var kafkaSecureConnection = booleanProperty(agentConfiguration, kafkaSecureConnectionProperty).orElse(defaultKafkaSecureConnection);
            kafkaSettings.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, kafkaSecureConnection ? "SSL" : "PLAINTEXT");
        }

        // The same precedence holds for the broker list: kafka.bootstrap.servers wins, else
        // server.host and server.port are joined, e.g. host broker with no port gives broker:9092;
        // with neither setting, construction fails.
        if (!kafkaSettings.containsKey(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG)) {
            final var kafkaHost = agentConfiguration.get(kafkaHostProperty);
            if (kafkaHost == null) {
                throw new AgentConfigurationException(String.format(
                    "Neither kafka.%s nor %s are configured.",
                    CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
                    kafkaHostProperty
                ));
            }
            final var kafkaPort = integerProperty(agentConfiguration, kafkaPortProperty).orElse(defaultKafkaPort);

            kafkaSettings.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, String.format("%s:%d", kafkaHost, kafkaPort));
        }

        // The returned map is immutable, so the Spring beans copy it into builders before adding
        // their own client settings.
        return ImmutableMap.copyOf(kafkaSettings);
    }

    public SnmpProperties snmp() {
        return snmp;
    }

    public Optional<Path> pidFile() {
        return Optional.ofNullable(pidFile);
    }

    public Optional<Path> applicationUpdateUnpackDirectory() {
        return Optional.ofNullable(applicationUpdateUnpackDirectory);
    }

    public boolean networkDiscovery() {
        return networkDiscovery;
    }

    public boolean scripting() {
        return scripting;
    }

    public Optional<Integer> inMemoryMetricsBufferCapacity() {
        return inMemoryMetricsBufferCapacity;
    }

    @Override
    public String toString() {
        // kafka, topics, syslog and source are left out; this text is written to the log when the
        // bean is created.
        return this.getClass().getSimpleName() + "{" +
            "build=" + build +
            ", agentId='" + agentId + '\'' +
            ", snmp=" + snmp +
            ", pidFile=" + pidFile +
            ", applicationUpdateUnpackDirectory=" + applicationUpdateUnpackDirectory +
            ", inMemoryMetricsBufferCapacity=" + inMemoryMetricsBufferCapacity +
            ", networkDiscovery=" + networkDiscovery +
            ", scripting=" + scripting +
            '}';
    }

    /**
     * Boolean.parseBoolean yields true only for true in any letter case, so yes or 1 become false
     * rather than an error.
     */
    private static Optional<Boolean> booleanProperty(Map<String, String> agentConfiguration, String propertyName) {
        return Optional.ofNullable(agentConfiguration.get(propertyName)).map(Boolean::parseBoolean);
    }

    /**
     * Unlike booleans, a non-integer value such as 12k is rejected with
     * AgentConfigurationException naming the property; an absent key stays empty.
     */
    private static Optional<Integer> integerProperty(Map<String, String> agentConfiguration, String propertyName) {
        return Optional.ofNullable(agentConfiguration.get(propertyName)).map(propertyValue -> {
            try {
                return Integer.parseInt(propertyValue);
            } catch (NumberFormatException ex) {
                throw new AgentConfigurationException(String.format(
                        "Illegal value for configuration property %s: %s (should be integer).",
                        propertyName,
                        propertyValue
                    ),
                    ex
                );
            }
        });
    }

    public Map<String, String> source() {
        return source;
    }

    public SyslogServerProperties syslog() {
        return syslog;
    }

    public Topics topics() {
        return topics;
    }
}
