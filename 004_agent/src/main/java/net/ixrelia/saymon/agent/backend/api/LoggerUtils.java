package net.ixrelia.saymon.agent.backend.api;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic Logger Context Updater component
 *
 * Updates Logback levels for all loggers which names start with {@code loggerName} string.
 */
public class LoggerUtils {
    private static final Logger logger = LoggerFactory.getLogger(LoggerUtils.class);

    static void updateLoggerContext(String loggerName, String requestedLevel) {
        // Logback maps an unknown level name to DEBUG instead of failing.
        final Level level = Level.toLevel(requestedLevel.toUpperCase());
        logger.info("Logger '{}' level={}", loggerName, level.levelStr);

        // This cast needs Logback to be the SLF4J backend; any other backend throws
        // ClassCastException.
        final var loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // This is a plain prefix match: "com.a" also matches "com.abc", and an empty name matches
        // every logger.
        loggerContext.getLoggerList().stream()
                .filter(l -> l.getName().startsWith(loggerName))
                .forEach(l -> l.setLevel(level));
    }
}
