package net.ixrelia.saymon.agent.backend.message;

import java.util.Map;

/**
 * Basic notification component
 *
 * This is a general-purpose representation of backend notification.
 *
 * @param requestId identifier of the request
 * @param type notification type
 * @param body notification body
 */
public record GenericNotification(
        String requestId,
        String type,
        Map<String, Object> body) {
}
