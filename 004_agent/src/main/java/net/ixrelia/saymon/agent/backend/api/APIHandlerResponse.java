package net.ixrelia.saymon.agent.backend.api;

/**
 * Record-based structure which carries a result provided by a handler on backend side.
 *
 * See also {@link Handler} and {@link HandlersRegistryImpl}.
 *
 * @param agentId agent identifier
 * @param requestId request identifier (got from the request)
 * @param result result of performed operation (payload)
 * @param error error (if any, exceptional case)
 */
public record APIHandlerResponse(
        String agentId,
        String requestId,
        Object result,
        ErrorResponse error
) {
}
