package net.ixrelia.saymon.agent.backend.api;

/**
 * Registry of functional API handlers.
 *
 * Handlers are looked up by their name - {@link #lookupHandler(String)} method.
 *
 * Default implementation is {@link HandlersRegistryImpl}.
 */
public interface HandlersRegistry {
    <R> Handler<R> lookupHandler(String handlerName);
}
