/*
 * Decouples callers from the delegate publisher: each publish call only queues a deferred send and
 * returns a future at once, while one task started by the constructor takes the queued sends in
 * order on the consumer executor and runs them against the delegate. The queue, the closed flag
 * and each message's future are the state shared between caller threads and that task. A message
 * leaves the queue when its send starts, so only waiting messages count against the capacity and
 * can be dropped. Calling close sets the flag, interrupts the task and only then closes the
 * delegate.
 */
package net.ixrelia.saymon.agent.backend;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.ixrelia.saymon.agent.backend.api.APIHandlerResponse;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationAcknowledgement;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationRequest;
import net.ixrelia.saymon.agent.backend.message.NetworkDiscoveryNotification;
import net.ixrelia.saymon.agent.backend.message.Poll;
import net.ixrelia.saymon.agent.backend.message.SensorTaskResult;
import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;
import net.ixrelia.saymon.agent.syslog.SyslogEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps messages in memory while the delegate cannot deliver them. Messages wait in a queue of at
 * most {@code capacity} entries; when it is full, the oldest message is dropped. One task on the
 * consumer executor sends them in order, each after the previous one was delivered, and retries a
 * failed delivery every second until it succeeds. The returned futures complete on delivery.
 */
public class BufferedMessagePublisher implements MessagePublisher {

    private static final Logger logger = LoggerFactory.getLogger(BufferedMessagePublisher.class);
    private static final long retryDelayMillis = 1000;

    /**
     * send is called again on every retry, so each attempt makes a fresh delegate call; delivered
     * is the future handed to the caller, completed by the consumer task or failed by a drop.
     */
    private record Pending(Supplier<Future<?>> send, CompletableFuture<Object> delivered) {
    }

    private final MessagePublisher delegate;
    private final LinkedBlockingDeque<Pending> queue;
    private final ExecutorService consumerExecutor;
    /**
     * Volatile because close writes it on one thread and the consumer task reads it between steps
     * on another.
     */
    private volatile boolean closed;

    public BufferedMessagePublisher(MessagePublisher delegate, int capacity, ExecutorService consumerExecutor) {
        this.delegate = Objects.requireNonNull(delegate, "delegate could not be null");
        // LinkedBlockingDeque rejects a capacity below 1 with IllegalArgumentException, so at
        // least one message can always wait.
        this.queue = new LinkedBlockingDeque<>(capacity);
        this.consumerExecutor = Objects.requireNonNull(consumerExecutor, "consumerExecutor could not be null");
        // The task runs until close, so it holds one executor thread for the whole life of this
        // publisher.
        consumerExecutor.execute(this::sendBuffered);
    }

    private Future<?> enqueue(Supplier<Future<?>> send) {
        final var pending = new Pending(send, new CompletableFuture<>());
        // offerLast fails without blocking when the queue is full, and the loop then drops the
        // head and tries again; with capacity 2 and queue [A, B], publishing C fails A's future
        // and leaves [B, C]. If the consumer took the head in the meantime, pollFirst returns null
        // and the offer simply repeats.
        while (!queue.offerLast(pending)) {
            final Pending dropped = queue.pollFirst();
            if (dropped != null) {
                logger.warn("In-memory buffer is full. Drop the oldest message.");
                dropped.delivered().completeExceptionally(new IllegalStateException("Dropped from the full in-memory buffer"));
            }
        }
        return pending.delivered();
    }

    private void sendBuffered() {
        boolean failing = false;
        try {
            while (!closed) {
                final Pending pending = queue.takeFirst();
                while (!closed) {
                    final Future<?> sent;
                    try {
                        // Calling the supplier is what invokes the delegate, and it is called
                        // again on each retry of this message.
                        sent = pending.send().get();
                    } catch (Exception ex) {
                        // Thrown before sending, e.g. the message cannot be serialized: retrying would not help.
                        logger.warn("Failed to send message. It is dropped.", ex);
                        pending.delivered().completeExceptionally(ex);
                        break;
                    }
                    try {
                        // Waits for the delegate's future without a time limit, so later messages
                        // wait behind it, which keeps them in order.
                        pending.delivered().complete(sent.get());
                        if (failing) {
                            logger.info("Message delivery resumed, {} messages left in the in-memory buffer.", queue.size());
                            failing = false;
                        }
                        break;
                    } catch (ExecutionException ex) {
                        // The failing flag makes an outage log one warning and its end one info
                        // line instead of a line per retry; three failed attempts give one
                        // warning, three one-second sleeps and one info line.
                        if (!failing) {
                            logger.warn("Message delivery failed, keep messages in the in-memory buffer and retry. {}", ex.getCause().toString());
                            failing = true;
                        }
                        TimeUnit.MILLISECONDS.sleep(retryDelayMillis);
                    }
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt status consumed by takeFirst, get or sleep, so the executor
            // still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each publish wraps the delegate call in a supplier, so the call runs on the consumer thread
     * only once the message reaches the head of the queue.
     */
    @Override
    public Future<?> publish(SensorTaskResult sensorTaskResult) {
        return enqueue(() -> delegate.publish(sensorTaskResult));
    }

    @Override
    public Future<?> publish(SnmpTrapNotification snmpTrapNotification) {
        return enqueue(() -> delegate.publish(snmpTrapNotification));
    }

    @Override
    public Future<?> publish(SyslogEvent syslogEvent) {
        return enqueue(() -> delegate.publish(syslogEvent));
    }

    @Override
    public Future<?> publish(NetworkDiscoveryNotification discoveryNotification) {
        return enqueue(() -> delegate.publish(discoveryNotification));
    }

    @Override
    public Future<?> publish(AgentRegistrationRequest registrationRequest) {
        return enqueue(() -> delegate.publish(registrationRequest));
    }

    @Override
    public Future<?> publish(AgentRegistrationAcknowledgement registrationAcknowledgement) {
        return enqueue(() -> delegate.publish(registrationAcknowledgement));
    }

    @Override
    public Future<?> publish(Poll.ApplicationUpdate applicationUpdate) {
        return enqueue(() -> delegate.publish(applicationUpdate));
    }

    @Override
    public Future<?> publish(Poll.AgentTasks agentTasks) {
        return enqueue(() -> delegate.publish(agentTasks));
    }

    @Override
    public Future<?> publish(APIHandlerResponse response) {
        return enqueue(() -> delegate.publish(response));
    }

    /**
     * Stops sending; messages still in the buffer are dropped. Then closes the delegate.
     */
    @Override
    public void close() throws Exception {
        closed = true;
        // shutdownNow interrupts the consumer while it waits or sleeps; the closed flag, set
        // first, keeps it from starting another message.
        consumerExecutor.shutdownNow();
        consumerExecutor.awaitTermination(5, TimeUnit.SECONDS);
        if (!queue.isEmpty()) {
            logger.warn("{} messages in the in-memory buffer were not sent.", queue.size());
        }
        // The delegate is closed only after the wait for the consumer, at most five seconds, has
        // ended.
        delegate.close();
    }
}
