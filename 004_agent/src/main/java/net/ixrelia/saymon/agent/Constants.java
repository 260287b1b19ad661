/*
 * Holds sensor timeout defaults as Durations and the numeric codes of error results, grouped in
 * nested holder types that cannot be instantiated.
 */
package net.ixrelia.saymon.agent;

import java.time.Duration;

/**
 * Agent-wide constants: sensor defaults and the error codes sent back with task results.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Default timeouts, used when a task payload gives none.
     */
    public static final class Sensor {
        public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);
        public static final Duration PING_DEFAULT_TIMEOUT = Duration.ofSeconds(10);
        public static final Duration CLI_DEFAULT_WATCHDOG_TIMEOUT = Duration.ofSeconds(60);
        public static final Duration DEFAULT_HTTP_REQUEST_TIMEOUT = Duration.ofSeconds(30);
        public static final Duration DEFAULT_BINARY_PROTOCOL_TIMEOUT = Duration.ofSeconds(10);

        private Sensor() {
        }
    }

    /**
     * Error codes of a sensor error result. KILLED: the command was terminated (exit code 143).
     */
    public enum SaymonErrorCodes {
        /**
         * getValue gives the explicit code 1, not the ordinal 0.
         */
        KILLED(1);

        private final int value;

        SaymonErrorCodes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
