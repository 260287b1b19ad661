/*
 * Parses the agent.snmpTrap* settings into an on/off switch for trap reception, a listen port and
 * an optional USM user and passwords. Each value is read once in the constructor, with defaults of
 * disabled and port 1162. A malformed port or a too-short credential raises
 * AgentConfigurationException, and the accessors wrap the optional values in Optional.
 */
package net.ixrelia.saymon.agent.config;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class SnmpProperties {

    private static final String receiveTrapsProperty = "agent.snmpTrapEnabled";
    private static final boolean defaultReceiveTraps = false;
    private static final String listenPortProperty = "agent.snmpTrapListenPort";
    private static final int defaultListenPort = 1162;
    private static final String usmUserProperty = "agent.snmpTrapUsmUser";
    private static final String usmAuthenticationPasswordProperty = "agent.snmpTrapUsmAuthenticationPassword";
    private static final String usmPrivacyPasswordProperty = "agent.snmpTrapUsmPrivacyPassword";
    /**
     * Applied to the trimmed value of each USM property, the user name included.
     */
    private static final int minimalCredentialsLength = 8;

    private final boolean receiveTraps;
    private final int listenPort;
    private final @Nullable String usmUser;
    private final @Nullable String usmAuthenticationPassword;
    private final @Nullable String usmPrivacyPassword;

    public SnmpProperties(Map<String, String> agentConfiguration) {
        Objects.requireNonNull(agentConfiguration, "agentConfiguration could not be null");

        final var receiveTrapsPropertyValue = agentConfiguration.get(receiveTrapsProperty);
        if (receiveTrapsPropertyValue != null) {
            // Only true in any letter case enables traps; any other text, such as yes, disables
            // them without error.
            this.receiveTraps = Boolean.parseBoolean(receiveTrapsPropertyValue);
        } else {
            this.receiveTraps = defaultReceiveTraps;
        }

        final var listenPortPropertyValue = agentConfiguration.get(listenPortProperty);
        if (listenPortPropertyValue != null) {
            try {
                // parseUnsignedInt rejects a leading minus sign and non-digits, e.g. -1 or 162a,
                // which become AgentConfigurationException.
                this.listenPort = Integer.parseUnsignedInt(listenPortPropertyValue);
            } catch (NumberFormatException ex) {
                throw new AgentConfigurationException(String.format(
                        "Illegal value for configuration property %s: %s (should be unsigned integer).",
                        listenPortProperty,
                        listenPortPropertyValue
                    ),
                    ex
                );
            }
        } else {
            this.listenPort = defaultListenPort;
        }

        this.usmUser = getOptionalUsmProperty(agentConfiguration, usmUserProperty);
        this.usmAuthenticationPassword = getOptionalUsmProperty(agentConfiguration, usmAuthenticationPasswordProperty);
        this.usmPrivacyPassword = getOptionalUsmProperty(agentConfiguration, usmPrivacyPasswordProperty);
    }

    /**
     * A present value is trimmed and must keep at least eight characters, e.g. "  secret1 " trims
     * to secret1 with seven characters and fails; a blank value therefore fails rather than
     * counting as absent. The error message names the property but not the value.
     */
    private @Nullable String getOptionalUsmProperty(Map<String, String> agentConfiguration, String propertyName) {
        final var propertyValue = agentConfiguration.get(propertyName);
        if (propertyValue != null) {
            final var propertyValueTrimmed = propertyValue.trim();
            if (propertyValueTrimmed.length() < minimalCredentialsLength) {
                throw new AgentConfigurationException(String.format(
                    "Illegal value for configuration property %s (should be at least %d characters long).",
                    propertyName,
                    minimalCredentialsLength
                ));
            }
            return propertyValueTrimmed;
        } else {
            return null;
        }
    }

    public boolean receiveTraps() {
        return receiveTraps;
    }

    public int listenPort() {
        return listenPort;
    }

    public Optional<String> usmUser() {
        return Optional.ofNullable(usmUser);
    }

    public Optional<String> usmAuthenticationPassword() {
        return Optional.ofNullable(usmAuthenticationPassword);
    }

    public Optional<String> usmPrivacyPassword() {
        return Optional.ofNullable(usmPrivacyPassword);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        SnmpProperties that = (SnmpProperties) other;
        return receiveTraps == that.receiveTraps && listenPort == that.listenPort && Objects.equals(usmUser, that.usmUser) && Objects.equals(usmAuthenticationPassword, that.usmAuthenticationPassword) && Objects.equals(usmPrivacyPassword, that.usmPrivacyPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(receiveTraps, listenPort, usmUser, usmAuthenticationPassword, usmPrivacyPassword);
    }

    @Override
    public String toString() {
        return "SnmpConfiguration{" +
            "receiveTraps=" + receiveTraps +
            ", listenPort=" + listenPort +
            '}';
    }
}
