package net.ixrelia.saymon.agent.backend.api;

/**
 * Error type explaining what is wrong
 *
 * This is part of {@link APIHandlerResponse}.
 *
 * @param exceptionType error type (exception class name)
 * @param message error message (message got from the exception)
 */
public record ErrorResponse(
        String exceptionType,
        String message
) {
}
