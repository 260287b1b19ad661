/*
 * Spring wiring for a UDP syslog listener that hands every received message to the
 * MessagePublisher. server() configures a syslog4j UDP server with host, port and structured-data
 * parsing, registers the server itself as the event handler, and runs it on a dedicated
 * single-thread executor. When the properties say disabled, the executor is shut down and an
 * uninitialized server is returned, so the bean still exists for injection but never listens.
 */
package net.ixrelia.saymon.agent.syslog;

import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ixrelia.saymon.agent.backend.MessagePublisher;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.SyslogServerSessionlessEventHandlerIF;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SyslogServerConfig {

    @Bean("syslogServerExecutor")
    public ExecutorService serverExecutor() {
        return Executors.newSingleThreadExecutor();
    }

    @Bean
    public DefaultServer server(
            @Qualifier("syslogServerExecutor") ExecutorService executorService,
            SyslogServerProperties properties,
            MessagePublisher messagePublisher
    ) {
        // Created before the enabled check so anything that depends on the bean always receives a
        // DefaultServer, even when listening is off.
        DefaultServer server = new DefaultServer(messagePublisher);
        if (!properties.enabled()) {
            // Nothing was submitted, so shutting down here leaves no idle thread behind for a
            // disabled listener.
            executorService.shutdownNow();
            return server;
        }

        UDPNetSyslogServerConfig config = new UDPNetSyslogServerConfig();
        config.setHost(properties.address());
        config.setPort(properties.port());
        config.setUseStructuredData(true);
        // The server is its own handler: each datagram reaches event() below, which publishes it.
        config.addEventHandler(server);
        // Properties upper-case the protocol, e.g. "UDP", so it is lowered to "udp" here;
        // configuration must be complete before the server is submitted to run.
        server.initialize(properties.protocol().toLowerCase(), config);

        // The server's run loop occupies the single executor thread; this method returns without
        // waiting for it.
        executorService.submit(server);
        return server;
    }

    /**
     * Both the UDP server and its sessionless event handler: each received event becomes a
     * SyslogEvent whose sender is the socket address's string form.
     */
    public static class DefaultServer extends UDPNetSyslogServer implements SyslogServerSessionlessEventHandlerIF {

        private static final Logger log = LoggerFactory.getLogger(DefaultServer.class);

        private final MessagePublisher messagePublisher;

        @Override
        public void event(SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event) {
            messagePublisher.publish(SyslogEvent.of(socketAddress.toString(), event));
        }

        @Override
        public void exception(SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception) {
            // Exceptions reported by the server are only logged; nothing is published for them.
            log.error(exception.getMessage(), exception);
        }

        @Override
        public void initialize(SyslogServerIF syslogServer) {
            // Reads protocol, host and port back from the config that server() applied, so the log
            // shows the address actually in use.
            log.info("start syslog server {}://{}:{}",
                    syslogServer.getProtocol(), syslogServer.getConfig().getHost(), syslogServer.getConfig().getPort());
        }

        @Override
        public void destroy(SyslogServerIF syslogServer) {
            log.info("destroy syslog server");
        }

        public DefaultServer(MessagePublisher messagePublisher) {
            this.messagePublisher = messagePublisher;
        }
    }
}
