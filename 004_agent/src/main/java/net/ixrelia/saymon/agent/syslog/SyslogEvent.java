/*
 * Turns a syslog message received by the server into an immutable record tagged with the sender's
 * address. The process id, application name, message id and structured data are filled only when
 * the library parsed the message as structured; otherwise those four components are null. key()
 * hands out a fresh ULID for each call, so every event can be stored under its own identifier.
 */
package net.ixrelia.saymon.agent.syslog;

import net.ixrelia.saymon.agent.util.ULID;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;

public record SyslogEvent (
        String sender,
        String host,
        long timestamp,
        int facility,
        int level,
        String message,
        String processId,
        String appName,
        String messageId,
        Object structuredData) {

    /**
     * One generator is shared by all events of the class, so every key comes from the same source.
     */
    private static final ULID ulid = new ULID();

    /**
     * The event argument is never read; calling this twice for the same event yields two different
     * keys.
     */
    public static String key(SyslogEvent ignore) {
        return ulid.nextULID();
    }

    public static SyslogEvent of(String senderAddress, SyslogServerEventIF event) {
        // The pattern binding gives access to the structured-only getters; both branches copy the
        // common header fields the same way.
        if (event instanceof StructuredSyslogServerEvent e) {
            return new SyslogEvent(
                    senderAddress,
                    event.getHost(),
                    event.getDate().getTime(),
                    event.getFacility(),
                    event.getLevel(),
                    event.getMessage(),
                    e.getProcessId(),
                    e.getApplicationName(),
                    e.getStructuredMessage().getMessageId(),
                    e.getStructuredMessage().getStructuredData()
            );
        } else {
            return new SyslogEvent(
                    senderAddress,
                    event.getHost(),
                    event.getDate().getTime(),
                    event.getFacility(),
                    event.getLevel(),
                    event.getMessage(),
                    null,
                    null,
                    null,
                    null
            );
        }
    }
}
