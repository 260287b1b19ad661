/*
 * Keeps named API handlers in a map, two of them added at construction; callers fetch one by name
 * and apply it to a request payload.
 */
package net.ixrelia.saymon.agent.backend.api;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.ixrelia.saymon.agent.dto.JsonMap;

import org.springframework.stereotype.Component;

/**
 * Basic implementation of {@link HandlersRegistry} component with a set of built-in handlers.
 */
@Component
public class HandlersRegistryImpl implements HandlersRegistry {
    private final Map<String, Handler<?>> handlers = new HashMap<>();

    public HandlersRegistryImpl() {
        // Math.random() is in [0,1), so roughly half of calls throw; the rest return the current
        // Date.
        addHandler("error", (request) -> {
            if (Math.random() > 0.5) {
                throw new RuntimeException("Unpredictable Error");
            }
            return new Date();
        });

        addHandler("updateLoggerConfig", (request) -> {
            // Both fields are read before the update runs, so a failing read of either leaves
            // every level unchanged.
            LoggerUtils.updateLoggerContext(request.getStringField("logger").orElseThrow(), request.getStringField("level").orElseThrow());
            return void.class;
        });
    }

    public synchronized void addHandler(String name, Handler<?> handler) {
        // A repeated name throws rather than replacing the first handler.
        if (handlers.containsKey(name)) {
            throw new IllegalStateException("Handler already registered for name=" + name);
        }
        handlers.put(name, handler);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <R> Handler<R> lookupHandler(String handlerName) {
        // Unknown names yield null; the unchecked cast means a wrong R fails only where the result
        // is used.
        return (Handler<R>) handlers.get(handlerName);
    }
}
