package net.ixrelia.saymon.agent.backend.api;

import java.util.function.Function;

import net.ixrelia.saymon.agent.dto.JsonMap;

/**
 * Functional API handler.
 *
 * API handler is defined as a functional method, accepting request payload as an argument and returning API call result.
 *
 * Handlers are registered with {@link HandlersRegistryImpl} component.
 *
 * @param <R> result value type
 */
public interface Handler<R> extends Function<JsonMap, R> {
}
