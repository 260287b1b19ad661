/*
 * Gives integration tests one place to start an agent and to act as the server over Kafka.
 * startAgent writes a configuration and starts the agent, while send, read and readRecords use
 * short-lived clients, each opened and closed within its own call. poll skips Kafka entirely and
 * runs a single task through the agent's own beans. Tests keep their messages apart by naming
 * topics with unique.
 */
package net.ixrelia.saymon.agent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.ixrelia.saymon.agent.backend.message.SensorTaskNotification;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorRegistry;
import net.ixrelia.saymon.agent.task.SensorTask;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Test helper: starts the agent as its main class does, on a configuration file written for the test, and plays
 * the server's side on the Kafka broker stand-in at 127.0.0.1:9092 (started by stubs/peers.sh).
 */
public final class AgentHarness {
    public static final String BROKER = "127.0.0.1:9092";

    private AgentHarness() {}

    /** Writes the given lines (plus the broker address) to a configuration file and starts the agent on it. */
    public static AnnotationConfigApplicationContext startAgent(String... configLines) throws Exception {
        // A system property is JVM-wide, so it names whichever file was written last.
        System.setProperty("SAYMON_AGENT_CONFIG_NAME", writeConfig(configLines).toString());
        return AgentApplication.start();
    }

    public static Path writeConfig(String... configLines) throws Exception {
        // The broker address comes first, and the test's lines follow it.
        final List<String> lines = new ArrayList<>(List.of("server.host=127.0.0.1", "server.port=9092"));
        lines.addAll(List.of(configLines));
        final Path file = Files.createTempFile("agent", ".properties");
        Files.write(file, lines);
        return file;
    }

    /** A fresh name, so that each test reads only its own messages. */
    public static String unique(String prefix) {
        // Eight hex digits of a random UUID, so unique("REPLIES_") gives a name such as
        // "REPLIES_3f2a9c1e".
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    public static void send(String topic, String body) throws Exception {
        // Each call opens its own producer. get() blocks until the broker acknowledges, so the
        // message is stored when send returns, and a failed send throws ExecutionException.
        try (var producer = new KafkaProducer<>(Map.<String, Object>of("bootstrap.servers", BROKER), new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>(topic, body)).get();
        }
    }

    /** Reads a topic from its start until {@code count} values match, or the timeout passes; returns the matches. */
    public static List<String> read(String topic, Predicate<String> filter, int count, Duration timeout) {
        return readRecords(topic, filter, count, timeout).stream().map(ConsumerRecord::value).toList();
    }

    /** As {@link #read}, the matching records with their keys. */
    public static List<ConsumerRecord<String, String>> readRecords(String topic, Predicate<String> filter, int count, Duration timeout) {
        final List<ConsumerRecord<String, String>> found = new ArrayList<>();
        // A new group with earliest reset starts at the topic's first offset, so messages sent
        // before the call are seen.
        final Map<String, Object> props = Map.of("bootstrap.servers", BROKER, "group.id", unique("test-"), "auto.offset.reset", "earliest");
        try (var consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            final long end = System.nanoTime() + timeout.toNanos();
            // Whole batches are scanned, so more than count matches can come back. On timeout the
            // list may be short or empty, and each 500 ms poll bounds how far the deadline can be
            // overrun.
            while (found.size() < count && System.nanoTime() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    if (filter.test(record.value())) {
                        found.add(record);
                    }
                }
            }
        }
        return found;
    }

    /** A sensor's result metadata and one reading, as the agent publishes them (JSON). */
    public record Polled(JsonElement metadata, JsonElement readings) {}

    /**
     * Runs one task as the agent joins it: parsed and validated as a task message (a failed validation throws
     * IllegalArgumentException), its sensor made by the factory SensorRegistry gives for the type, read once.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Polled poll(ApplicationContext agent, String type, String payloadJson) {
        final Gson gson = agent.getBean(Gson.class);
        // The payload is wrapped in a task message with a fixed entity and a period of 60000.
        final SensorTask task = SensorTask.from(gson.fromJson("{\"entityId\":\"e1\",\"entityType\":\"obj\",\"type\":\"" + type
            + "\",\"period\":60000,\"payload\":" + payloadJson + "}", SensorTaskNotification.class));
        // A null error message means the task passed validation.
        final String invalid = task.validate().getErrorMessage();
        if (invalid != null) {
            throw new IllegalArgumentException(invalid);
        }
        final SensorFactory factory = agent.getBean(SensorRegistry.class).from(task.type());
        // A factory without metadata gives JsonNull. getReadings runs once on a fresh sensor.
        return new Polled(gson.toJsonTree(factory.getResultMetadata().orElse(null)), gson.toJsonTree(factory.createSensor(task.payload()).getReadings()));
    }
}
