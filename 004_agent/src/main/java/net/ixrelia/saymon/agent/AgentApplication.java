/*
 * Starts the agent process. main calls start, which builds the Spring context, writes the PID file
 * when one is configured, and then starts the trap receiver and the server message handler, in
 * that order. When startup succeeds, main registers a shutdown hook so the context closes when the
 * JVM exits. When it fails with a bean or configuration error, main logs once and exits with
 * status 1.
 */
package net.ixrelia.saymon.agent;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.file.Files;

import net.ixrelia.saymon.agent.backend.MessageFromServerHandler;
import net.ixrelia.saymon.agent.config.AgentConfigurationException;
import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.config.AgentSpringConfiguration;
import net.ixrelia.saymon.agent.snmp.SnmpTrapReceiver;
import net.ixrelia.saymon.agent.snmp.log.Slf4JLogFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.log.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the agent: the Spring context, the SNMP trap receiver and the server message handler.
 */
public class AgentApplication {

    private static final Logger logger = LoggerFactory.getLogger(AgentApplication.class);

    public static void main(String[] args) throws IOException {
        try {
            // The hook is registered only after start returns, so a failure part-way through
            // leaves no hook, and System.exit ends the process.
            start().registerShutdownHook();
        } catch (BeansException | AgentConfigurationException ex) {
            // A configuration error is reported by its own message; the exit ends whatever had started.
            Throwables.getCausalChain(ex).stream().filter(AgentConfigurationException.class::isInstance).findFirst().ifPresentOrElse(
                error -> logger.error("SAYMON Agent failed to start. {}", error.getMessage()),
                () -> logger.error("SAYMON Agent failed to start.", ex));
            System.exit(1);
        }
    }

    /**
     * Creates the context from the configuration file named by -DSAYMON_AGENT_CONFIG_NAME, writes the PID file when
     * one is set, and starts the trap receiver and the server message handler.
     */
    public static AnnotationConfigApplicationContext start() throws IOException {
        // Before any SNMP4J class asks for its logger.
        LogFactory.setLogFactory(new Slf4JLogFactory());
        // Bean creation may wrap an AgentConfigurationException in a BeansException; main searches
        // the causal chain to report it by its own message.
        final var context = new AnnotationConfigApplicationContext(AgentSpringConfiguration.class);
        final var pidFile = context.getBean(AgentProperties.class).pidFile();
        if (pidFile.isPresent()) {
            // The PID file is written before either receiver starts. A write failure is an
            // IOException, which main does not catch, so it propagates out of main instead of
            // taking the exit-1 path.
            Files.writeString(pidFile.get(), Long.toString(ProcessHandle.current().pid()));
        }

        // The trap receiver starts before the server message handler.
        context.getBean(SnmpTrapReceiver.class).start();
        context.getBean(MessageFromServerHandler.class).start();
        return context;
    }
}
