/*
 * Runs one scenario against a BufferedMessagePublisher that wraps a real Kafka publisher through a
 * proxy. A shared flag makes that proxy fail publish calls until the test flips it, so the test
 * controls when the broker seems reachable. A latch orders the steps, making r1 pending before the
 * others are queued.
 */
package net.ixrelia.saymon.agent;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ixrelia.saymon.agent.backend.BufferedMessagePublisher;
import net.ixrelia.saymon.agent.backend.MessagePublisher;
import net.ixrelia.saymon.agent.backend.api.APIHandlerResponse;
import net.ixrelia.saymon.agent.config.AgentSpringConfiguration;
import net.ixrelia.saymon.agent.snmp.SourceAddressSnmpTrapKeyGenerator;

import org.apache.kafka.common.errors.TimeoutException;
import org.junit.jupiter.api.Test;

/** The in-memory buffer holds messages while the broker cannot take them (dropping the oldest when full) and sends them on when it can. */
class BufferedPublisherTest {

    @Test
    void heldMessagesAreDeliveredOnceTheBrokerTakesThemAgain() throws Exception {
        final String topic = unique("REPLIES_");
        // A fresh reply topic means read sees only this test's messages. The agent id matches the
        // one reply uses.
        System.setProperty("SAYMON_AGENT_CONFIG_NAME", writeConfig("agent.id=a11", "agent.topics.api-responses=" + topic).toString());
        final var config = new AgentSpringConfiguration();
        final MessagePublisher kafka = config.messagePublisher(config.agentProperties(), new SourceAddressSnmpTrapKeyGenerator(), config.gson());
        // The broker as the buffer sees it: while down, every send fails as a timed-out Kafka send does.
        final var down = new AtomicBoolean(true);
        final var firstTry = new CountDownLatch(1);
        // The first call of any method opens the latch. While down, publish fails, and every other
        // call goes to the real publisher.
        final var broker = (MessagePublisher) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MessagePublisher.class}, (proxy, method, args) -> {
            firstTry.countDown();
            return down.get() && method.getName().equals("publish") ? CompletableFuture.failedFuture(new TimeoutException("broker down")) : method.invoke(kafka, args);
        });
        // Buffer capacity 2, drained by one background thread.
        try (var buffered = new BufferedMessagePublisher(broker, 2, Executors.newSingleThreadExecutor())) {
            final Future<?> first = buffered.publish(reply("r1"));
            // Waiting until r1 is being sent keeps it out of the buffer, so r2 and r3 fill the
            // buffer's two places.
            assertTrue(firstTry.await(5, TimeUnit.SECONDS));
            // r1 is being retried; r2 and r3 fill the buffer, and r4 pushes out the oldest, r2.
            final Future<?> dropped = buffered.publish(reply("r2"));
            buffered.publish(reply("r3"));
            final Future<?> last = buffered.publish(reply("r4"));
            // A dropped message's future fails, with IllegalStateException as its cause.
            assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, dropped::get).getCause());
            // Three seconds with nothing on the topic shows that no send got through while down.
            assertTrue(read(topic, v -> true, 1, Duration.ofSeconds(3)).isEmpty());
            assertFalse(first.isDone());

            down.set(false);
            last.get(20, TimeUnit.SECONDS);
            final List<String> got = read(topic, v -> true, 3, Duration.ofSeconds(20));
            // The regex pulls each requestId out of its JSON, checking both the order and that r2
            // never arrived.
            assertEquals(List.of("r1", "r3", "r4"), got.stream().map(v -> v.replaceAll(".*\"requestId\":\"(r\\d)\".*", "$1")).toList());
        }
    }

    private static APIHandlerResponse reply(String requestId) {
        // Made for agent "a11", matching agent.id in the configuration.
        return new APIHandlerResponse("a11", requestId, "ok", null);
    }
}
