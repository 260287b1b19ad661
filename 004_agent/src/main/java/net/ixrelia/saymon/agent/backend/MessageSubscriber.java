/*
 * Declares how the agent receives server messages: subscribe joins a consumer group on the given
 * topics, reports each new subscription, passes each message to a predicate, and sends failures to
 * an error consumer.
 */
package net.ixrelia.saymon.agent.backend;

import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.ixrelia.saymon.agent.backend.message.MessageFromServer;

public interface MessageSubscriber extends AutoCloseable {

    void subscribe(
            String groupId,
            Collection<String> topics,
            Duration pollTimeout,
            Consumer<Subscription> onSubscription,
            Predicate<MessageFromServer> onMessage,
            BooleanSupplier keepRunning,
            Consumer<? super Exception> onError
    );

    /**
     * Convenience form that uses a one-second poll timeout and a keepRunning supplier that always
     * returns true.
     */
    default void subscribe(
            String groupId,
            Collection<String> topics,
            Consumer<Subscription> onSubscription,
            Predicate<MessageFromServer> onMessage,
            Consumer<? super Exception> onError
    ) {
        subscribe(groupId, topics, Duration.ofSeconds(1), onSubscription, onMessage, () -> true, onError);
    }

    /**
     * Handle given to onSubscription; calling cancel() ends that subscription.
     */
    interface Subscription {
        void cancel();
    }
}
