/*
 * Runs one poll loop per subscribe call on the poll executor, each with its own KafkaConsumer
 * built from the shared properties plus that call's group id. Received records are handed to
 * onMessage as their topic and text, and a rebalance listener signals onSubscription once every
 * requested topic is assigned. Active subscriptions are tracked so that close can cancel them,
 * which wakes their consumers, before the executor is shut down.
 */
package net.ixrelia.saymon.agent.backend;

import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.ixrelia.saymon.agent.backend.message.MessageFromServer;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each subscription runs its own KafkaConsumer in a poll loop on the poll executor.
 */
public class KafkaMessageSubscriber implements MessageSubscriber {

    private static final Logger logger = LoggerFactory.getLogger(KafkaMessageSubscriber.class);

    private final Map<String, Object> consumerProperties;
    private final ExecutorService pollExecutor;
    /**
     * Copy-on-write because poll threads add and remove entries while close iterates over them.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public KafkaMessageSubscriber(Map<String, Object> consumerProperties, ExecutorService pollExecutor) {
        this.consumerProperties = consumerProperties;
        this.pollExecutor = pollExecutor;
    }

    /**
     * onSubscription is called once, when partitions of every topic are assigned and their start
     * offsets fixed, so replies sent after it are not missed. The loop ends when keepRunning turns
     * false or the subscription is cancelled; a failure ends it too and goes to onError.
     */
    @Override
    public void subscribe(String groupId, Collection<String> topics, Duration pollTimeout, Consumer<Subscription> onSubscription,
                          Predicate<MessageFromServer> onMessage, BooleanSupplier keepRunning, Consumer<? super Exception> onError) {
        pollExecutor.execute(() -> {
            // Copied for each subscription, so the group id of one call never reaches the shared
            // map.
            final Map<String, Object> properties = new HashMap<>(consumerProperties);
            properties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
            // Tells a requested stop from a failure: it is set before wakeup and checked when
            // WakeupException arrives.
            final var cancelled = new AtomicBoolean();
            try (var consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
                final Subscription subscription = new Subscription() {
                    @Override
                    public void cancel() {
                        cancelled.set(true);
                        // wakeup is the KafkaConsumer method meant for other threads; it makes a
                        // blocked poll, or the next one, throw WakeupException.
                        consumer.wakeup();
                    }
                };
                // Registered before subscribing, so close can cancel a subscription that is still
                // waiting for its assignment.
                subscriptions.add(subscription);
                try {
                    consumer.subscribe(topics, new ConsumerRebalanceListener() {
                        // Ensures onSubscription runs at most once, even over later rebalances;
                        // the listener runs on this poll thread, inside poll.
                        private boolean subscribed;

                        @Override
                        public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                        }

                        @Override
                        public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                            final Set<TopicPartition> assignment = consumer.assignment();
                            // Waits for an assignment that covers every topic; for topics A and B,
                            // a first rebalance that assigns only A returns without calling
                            // onSubscription.
                            if (subscribed || !assignment.stream().map(TopicPartition::topic).collect(Collectors.toSet()).containsAll(topics)) {
                                return;
                            }
                            // position fetches each partition's start offset now, fixing it before
                            // onSubscription runs.
                            assignment.forEach(consumer::position);
                            subscribed = true;
                            logger.info("Subscribed to {} as {}.", topics, groupId);
                            onSubscription.accept(subscription);
                        }
                    });
                    // keepRunning is checked only between polls, so stopping can take up to one
                    // pollTimeout.
                    while (!cancelled.get() && keepRunning.getAsBoolean()) {
                        for (ConsumerRecord<String, String> record : consumer.poll(pollTimeout)) {
                            // The predicate's result is ignored.
                            onMessage.test(new MessageFromServer(record.topic(), record.value()));
                        }
                    }
                } finally {
                    subscriptions.remove(subscription);
                }
            } catch (WakeupException ex) {
                // A wakeup after cancel is the normal end; any other wakeup goes to onError.
                if (!cancelled.get()) {
                    onError.accept(ex);
                }
            } catch (Exception ex) {
                onError.accept(ex);
            }
        });
    }

    @Override
    public void close() throws InterruptedException {
        subscriptions.forEach(Subscription::cancel);
        // shutdown lets the woken loops finish, and close waits at most ten seconds for them.
        pollExecutor.shutdown();
        pollExecutor.awaitTermination(10, TimeUnit.SECONDS);
    }
}
