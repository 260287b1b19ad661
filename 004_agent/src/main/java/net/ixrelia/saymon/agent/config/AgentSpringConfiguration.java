/*
 * Wires the agent's Spring beans. It loads the properties file named by a JVM system property,
 * builds AgentProperties from it and feeds that into the Kafka publisher, Kafka subscriber, syslog
 * and SNMP trap beans. proxyBeanMethods is false, so beans reach each other only through method
 * parameters, never by calling another @Bean method directly. The Kafka producer and consumer both
 * start from the same kafka settings map, and each adds its own extra keys.
 */
package net.ixrelia.saymon.agent.config;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Executors;

import net.ixrelia.saymon.agent.backend.AgentIdDataSource;
import net.ixrelia.saymon.agent.backend.BufferedMessagePublisher;
import net.ixrelia.saymon.agent.backend.JsonSerializer;
import net.ixrelia.saymon.agent.backend.KafkaMessagePublisher;
import net.ixrelia.saymon.agent.backend.KafkaMessageSubscriber;
import net.ixrelia.saymon.agent.backend.MessagePublisher;
import net.ixrelia.saymon.agent.backend.MessageSubscriber;
import net.ixrelia.saymon.agent.dto.result.DatabaseQuerySensorReading;
import net.ixrelia.saymon.agent.dto.result.adapters.DatabaseQuerySensorReadingJsonSerializer;
import net.ixrelia.saymon.agent.os.DefaultOperatingSystemResolver;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.os.SigarGuard;
import net.ixrelia.saymon.agent.snmp.SnmpTrapKeyGenerator;
import net.ixrelia.saymon.agent.snmp.SnmpTrapReceiver;
import net.ixrelia.saymon.agent.syslog.SyslogServerProperties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.hyperic.sigar.Humidor;
import org.hyperic.sigar.Sigar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@ComponentScan("net.ixrelia.saymon.agent")
public class AgentSpringConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(AgentSpringConfiguration.class);
    /**
     * Read with System.getProperty, so it is set as -DSAYMON_AGENT_CONFIG_NAME=path, not as an
     * environment variable.
     */
    private static final String configurationFilePathJvmProperty = "SAYMON_AGENT_CONFIG_NAME";
    /**
     * Relative path, resolved against the process working directory.
     */
    private static final String defaultConfigurationFilePath = "conf/agent.properties";
    private static final String pidFilePathJvmProperty = "SAYMON_AGENT_PID_FILE";
    private static final String applicationUpdateDirectoryPathJvmProperty = "SAYMON_AGENT_UPDATE_DIRECTORY";

    @Bean
    public AgentProperties agentProperties() {
        final String configurationFilePath = System.getProperty(configurationFilePathJvmProperty, defaultConfigurationFilePath);
        logger.info("Load SAYMON Agent configuration {}.", configurationFilePath);
        final Path configurationFile = Paths.get(configurationFilePath);
        final Map<String, String> props;
        // Any IOException, including a missing file, becomes an AgentConfigurationException that
        // tells how to point at another file; the reader is closed either way.
        try (Reader configurationFileReader = Files.newBufferedReader(configurationFile)) {
            var configurationProperties = new Properties();
            configurationProperties.load(configurationFileReader);
            // Maps.fromProperties turns the loaded key=value lines into the string map that
            // AgentProperties parses.
            props = Maps.fromProperties(configurationProperties);
        } catch (IOException ex) {
            throw new AgentConfigurationException(
                String.format(
                        "Failed to load agent configuration file %s. Use JVM flag -D%s to set configuration file path.",
                        configurationFile,
                        configurationFilePathJvmProperty
                ),
                ex
            );
        }

        // Null when no build.properties resource is on the classpath; AgentProperties then reports
        // an empty build().
        final BuildMetadata build = AppInfo.lookupBuildMetadata();

        final String pidFilePath = System.getProperty(pidFilePathJvmProperty);
        final Path pidFile;
        if (pidFilePath != null) {
            // Made absolute so that later use does not depend on the working directory.
            pidFile = Paths.get(pidFilePath).toAbsolutePath();
        } else {
            pidFile = null;
        }

        final String applicationUpdateDirectoryPath = System.getProperty(applicationUpdateDirectoryPathJvmProperty);
        final Path applicationUpdateUnpackDirectory;
        if (applicationUpdateDirectoryPath != null) {
            // The fixed subdirectory saymon-agent-update is appended, e.g.
            // -DSAYMON_AGENT_UPDATE_DIRECTORY=tmp gives tmp/saymon-agent-update, made absolute.
            applicationUpdateUnpackDirectory = Paths.get(applicationUpdateDirectoryPath, "saymon-agent-update").toAbsolutePath();
        } else {
            applicationUpdateUnpackDirectory = null;
        }

        final AgentProperties bean = new AgentProperties(props, build, pidFile, applicationUpdateUnpackDirectory);

        // Logs the toString form, which leaves out the Kafka settings and the raw configuration.
        logger.info(bean.toString());
        return bean;
    }

    @Bean
    public SyslogServerProperties syslogServerProperties(AgentProperties agentProperties) {
        return agentProperties.syslog();
    }

    @Bean
    public Gson gson() {
        // The custom adapter controls how DatabaseQuerySensorReading values are written;
        // disableJdkUnsafe makes Gson fail on classes without a usable no-args constructor instead
        // of bypassing constructors.
        return new GsonBuilder()
            .registerTypeAdapter(DatabaseQuerySensorReading.class, new DatabaseQuerySensorReadingJsonSerializer())
            .disableJdkUnsafe()
            .create();
    }

    @Bean
    public OSRuntime osRuntime() {
        // The Humidor proxy serves OS detection and is passed on to OSRuntime; a separate Sigar
        // instance is created to check that the native library loaded and to back the SigarGuard.
        final var sigarProxy = Humidor.getInstance().getSigar();
        final OperatingSystem os = new DefaultOperatingSystemResolver(sigarProxy).resolve();
        final var sigar = new Sigar();
        // Without the native library, bean creation stops here with a hint about
        // -Djava.library.path.
        if (sigar.getNativeLibrary() == null) {
            throw new AgentConfigurationException("Could not load system information native library (use -Djava.library.path to explicitly specify the native library path)");
        }
        final var sigarGuard = new SigarGuard(sigar);

        return new OSRuntime(os, sigarProxy, sigarGuard);
    }

    @Bean
    public MessagePublisher messagePublisher(AgentProperties agentProperties, SnmpTrapKeyGenerator snmpTrapKeyGenerator, Gson gson) {
        final var kafkaProducerProperties = new ImmutableMap.Builder<String, Object>();

        kafkaProducerProperties.putAll(agentProperties.kafka());

        final Optional<Integer> inMemoryMetricsBufferCapacity = agentProperties.inMemoryMetricsBufferCapacity();
        if (inMemoryMetricsBufferCapacity.isPresent()) {
            // With the in-memory buffer, failed sends are not retried and time out quickly.
            kafkaProducerProperties.put(ProducerConfig.RETRIES_CONFIG, 0);
            kafkaProducerProperties.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 1000);
        }

        // Keys are serialized as plain strings and values as JSON through the configured Gson. If
        // the kafka. settings already contain retries or request.timeout.ms, build() fails with
        // IllegalArgumentException, because ImmutableMap.Builder rejects duplicate keys.
        final var kafkaProducer = new KafkaProducer<>(kafkaProducerProperties.build(), new StringSerializer(), new JsonSerializer(gson));
        // The publisher also receives the trap key generator and the topic map from
        // AgentProperties.
        final MessagePublisher kafkaMessagePublisher = new KafkaMessagePublisher(kafkaProducer, snmpTrapKeyGenerator, agentProperties.topics());

        final MessagePublisher messagePublisher;
        // A configured capacity wraps the Kafka publisher in BufferedMessagePublisher, run on a
        // single-thread executor whose thread is named buffered-publisher-N; without a capacity,
        // messages go straight to KafkaMessagePublisher.
        if (inMemoryMetricsBufferCapacity.isPresent()) {
            final var threadFactory = new ThreadFactoryBuilder().setNameFormat("buffered-publisher-%d").build();
            final var bufferConsumerExecutor = Executors.newSingleThreadExecutor(threadFactory);
            messagePublisher = new BufferedMessagePublisher(kafkaMessagePublisher, inMemoryMetricsBufferCapacity.get(), bufferConsumerExecutor);
        } else {
            messagePublisher = kafkaMessagePublisher;
        }

        return messagePublisher;
    }

    @Bean
    public MessageSubscriber messageSubscriber(AgentProperties agentProperties) {
        final var threadFactory = new ThreadFactoryBuilder().setNameFormat("kafka-poll-%d").build();
        // The cached pool creates threads on demand and reuses idle ones, named kafka-poll-0,
        // kafka-poll-1 and so on.
        final var kafkaPollExecutor = Executors.newCachedThreadPool(threadFactory);

        final var kafkaConsumerProperties = new ImmutableMap.Builder<String, Object>();
        kafkaConsumerProperties.putAll(agentProperties.kafka());
        // With latest, a consumer group with no committed offset starts at new records only and
        // skips older ones; offsets are then committed automatically. As with the producer, a
        // kafka. setting for either key makes build() fail on the duplicate.
        kafkaConsumerProperties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
        kafkaConsumerProperties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");

        return new KafkaMessageSubscriber(kafkaConsumerProperties.build(), kafkaPollExecutor);
    }

    @Bean
    public SnmpTrapReceiver snmpTrapReceiver(AgentProperties props, AgentIdDataSource agentIdDataSource, MessagePublisher messagePublisher) {
        return new SnmpTrapReceiver(props.snmp(), agentIdDataSource, messagePublisher);
    }
}
