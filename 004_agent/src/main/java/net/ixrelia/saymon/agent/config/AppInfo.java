/*
 * Reads the optional build.properties resource from the classpath root and turns it into
 * BuildMetadata, or returns null when the resource is absent.
 */
package net.ixrelia.saymon.agent.config;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.Properties;
import java.util.stream.Collectors;

public final class AppInfo {
    private AppInfo() {}

    private static final String buildMetadataPropertiesPath = "/build.properties";

    public static @Nullable BuildMetadata lookupBuildMetadata() {
        try (final var buildMetadataInputStream = AppInfo.class.getResourceAsStream(buildMetadataPropertiesPath)) {
            // A missing resource is not an error and only a read failure throws; BuildMetadata
            // itself may still throw IllegalStateException on missing or malformed entries.
            if (buildMetadataInputStream != null) {
                Properties buildMetadataProperties = new Properties();
                buildMetadataProperties.load(buildMetadataInputStream);
                // Keys and values are converted with toString into the string map that
                // BuildMetadata expects.
                final var buildMetadata = buildMetadataProperties.entrySet()
                        .stream()
                        .collect(Collectors.toMap(
                                entry -> entry.getKey().toString(),
                                entry -> entry.getValue().toString()
                        ));

                return new BuildMetadata(buildMetadata);
            } else {
                return null;
            }
        } catch (IOException ex) {
            throw new AgentConfigurationException("Failed to load application build metadata.", ex);
        }
    }
}
