/*
 * Maps each agent message type to a ProducerRecord, with its topic taken from Topics and a key
 * taken from the message, and hands it to one shared KafkaProducer whose value serializer turns
 * the message into JSON. Every publish method ends in send, which logs the record and returns the
 * producer's future, and close closes the producer. Only task results carry record headers, and
 * their send time is stamped first.
 */
package net.ixrelia.saymon.agent.backend;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Future;

import net.ixrelia.saymon.agent.backend.api.APIHandlerResponse;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationAcknowledgement;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationRequest;
import net.ixrelia.saymon.agent.backend.message.NetworkDiscoveryNotification;
import net.ixrelia.saymon.agent.backend.message.Poll;
import net.ixrelia.saymon.agent.backend.message.SensorTaskResult;
import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;
import net.ixrelia.saymon.agent.config.Topics;
import net.ixrelia.saymon.agent.handler.TaskResultHeaders;
import net.ixrelia.saymon.agent.snmp.SnmpTrapKeyGenerator;
import net.ixrelia.saymon.agent.syslog.SyslogEvent;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each message type to its own topic (see {@link Topics}), the message as the JSON value.
 * Task results also carry their headers as Kafka record headers (values as UTF-8 text).
 */
public class KafkaMessagePublisher implements MessagePublisher {

    private static final Logger logger = LoggerFactory.getLogger(KafkaMessagePublisher.class);

    /**
     * Owned by this publisher: close closes it.
     */
    private final KafkaProducer<String, Object> producer;
    private final SnmpTrapKeyGenerator keyGenerator;
    private final Topics topics;

    public KafkaMessagePublisher(KafkaProducer<String, Object> producer, SnmpTrapKeyGenerator keyGenerator, Topics topics) {
        this.producer = Objects.requireNonNull(producer, "producer could not be null");
        this.keyGenerator = Objects.requireNonNull(keyGenerator, "keyGenerator could not be null");
        this.topics = Objects.requireNonNull(topics, "topics could not be null");
    }

    @Override
    public Future<?> publish(SensorTaskResult sensorTaskResult) {
        final TaskResultHeaders headers = sensorTaskResult.headers();
        // Stamped on each call, so publishing the same result again overwrites the time with the
        // later one; the result's headers object is changed in place.
        headers.put(TaskResultHeaders.RESULT_SEND_TIME, System.currentTimeMillis());
        // Keyed by entity id, so with Kafka's default partitioning all results of one entity land
        // in one partition, in order.
        final var record = new ProducerRecord<String, Object>(topics.sensorTaskResults(), sensorTaskResult.entityId(), sensorTaskResult);
        // Header values are written as their toString text in UTF-8, so a send time of 12345
        // becomes the bytes of "12345"; null values are skipped, since calling toString on them
        // would throw.
        headers.forEach((name, value) -> {
            if (value != null) {
                record.headers().add(name, value.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        return send(record);
    }

    @Override
    public Future<?> publish(SnmpTrapNotification snmpTrapNotification) {
        return send(new ProducerRecord<>(topics.snmpTraps(), keyGenerator.generateKey(snmpTrapNotification), snmpTrapNotification));
    }

    @Override
    public Future<?> publish(SyslogEvent syslogEvent) {
        return send(new ProducerRecord<>(topics.syslogEvents(), SyslogEvent.key(syslogEvent), syslogEvent));
    }

    @Override
    public Future<?> publish(NetworkDiscoveryNotification discoveryNotification) {
        // Keyed by discovery id, so repeated notifications for one host share a partition.
        return send(new ProducerRecord<>(topics.networkDiscovery(), discoveryNotification.payload().discoveryId(), discoveryNotification));
    }

    @Override
    public Future<?> publish(AgentRegistrationRequest registrationRequest) {
        // Requests and acknowledgements share one topic and are both keyed by registration id, so
        // the messages of one registration stay on one partition, in order.
        return send(new ProducerRecord<>(topics.agentRegistration(), registrationRequest.registrationId(), registrationRequest));
    }

    @Override
    public Future<?> publish(AgentRegistrationAcknowledgement registrationAcknowledgement) {
        return send(new ProducerRecord<>(topics.agentRegistration(), registrationAcknowledgement.registrationId(), registrationAcknowledgement));
    }

    @Override
    public Future<?> publish(Poll.ApplicationUpdate applicationUpdate) {
        // Both poll messages are keyed by agent id.
        return send(new ProducerRecord<>(topics.applicationUpdatePoll(), applicationUpdate.agentId(), applicationUpdate));
    }

    @Override
    public Future<?> publish(Poll.AgentTasks agentTasks) {
        return send(new ProducerRecord<>(topics.agentTasksPoll(), agentTasks.agentId(), agentTasks));
    }

    @Override
    public Future<?> publish(APIHandlerResponse response) {
        return send(new ProducerRecord<>(topics.apiHandlerResponses(), response.requestId(), response));
    }

    private Future<?> send(ProducerRecord<String, Object> record) {
        logger.atDebug().addKeyValue("kafka.topic", record.topic()).log("Send {}.", record.value());
        // The callback only logs; the same failure also completes the returned future
        // exceptionally, so a caller that calls get on it sees an ExecutionException.
        return producer.send(record, (metadata, ex) -> {
            if (ex != null) {
                logger.atWarn().addKeyValue("kafka.topic", record.topic()).log("Failed to send {}: {}", record.value(), ex.toString());
            }
        });
    }

    @Override
    public void close() {
        // KafkaProducer.close waits for records already sent to complete before it returns.
        producer.close();
    }
}
