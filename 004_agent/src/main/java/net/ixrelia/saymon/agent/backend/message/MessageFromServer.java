package net.ixrelia.saymon.agent.backend.message;

/**
 * A message received from the server.
 *
 * @param topic topic the message came from
 * @param body message text (JSON)
 */
public record MessageFromServer(String topic, String body) {
}
