/*
 * Holds the version, commit, tag, branch and build time parsed from a build properties map. All
 * five keys are required, and the constructor throws IllegalStateException on the first missing or
 * malformed one, so a constructed instance has every field set.
 */
package net.ixrelia.saymon.agent.config;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Objects;

public class BuildMetadata {
    final private ComparableVersion version;
    final private String commit;
    final private String tag;
    final private String branch;
    final private Instant built;

    final static String versionProperty = "version";
    final static String commitProperty = "commit";
    final static String builtProperty = "built";
    final static String tagProperty = "tag";
    final static String branchProperty = "branch";

    public BuildMetadata(Map<String, String> properties) {
        Objects.requireNonNull(properties, "properties could not be null");

        // Checks run in field order (version, commit, tag, branch, built), so when several keys
        // are missing the error names the earliest of them.
        final var versionPropertyValue = requiredProperty(properties, versionProperty);
        version = new ComparableVersion(versionPropertyValue);

        final var commitLongHex = requiredProperty(properties, commitProperty);
        // Keeps the first eight characters, e.g. a 40-character hash becomes its 8-character
        // prefix; a value shorter than eight characters throws StringIndexOutOfBoundsException.
        commit = commitLongHex.substring(0, 8);

        tag = requiredProperty(properties, tagProperty);

        branch = requiredProperty(properties, branchProperty);

        final var builtPropertyValue = requiredProperty(properties, builtProperty);
        try {
            // Instant.parse needs a full ISO-8601 instant; a plain date without a time fails and
            // is rethrown as IllegalStateException carrying the raw value.
            built = Instant.parse(builtPropertyValue);
        } catch (DateTimeParseException ex) {
            throw new IllegalStateException(String.format(
                "Illegal value for application build metadata %s property: %s (should be an ISO-8601 instant, e.g. 2024-01-02T03:04:05Z).",
                builtProperty,
                builtPropertyValue
            ), ex);
        }
    }

    /**
     * Returns the raw value untrimmed; only an absent key is treated as missing.
     */
    static private String requiredProperty(Map<String, String> properties, String propertyName) {
        final var propertyValue = properties.get(propertyName);
        if (propertyValue == null) {
            throw new IllegalStateException(String.format(
                "Application build metadata is missing required %s property.",
                propertyName
            ));
        }
        return propertyValue;
    }

    @Override
    public String toString() {
        return "BuildMetadata(version=" + this.version() + ", commit=" + this.commit() + ", tag=" + this.tag() + ", branch=" + this.branch() + ", built=" + this.built() + ")";
    }

    public ComparableVersion version() {
        return version;
    }
    public String commit() {
        return this.commit;
    }
    public String tag() {
        return this.tag;
    }
    public String branch() {
        return this.branch;
    }
    public Instant built() {
        return this.built;
    }
}
