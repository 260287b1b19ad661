package net.ixrelia.saymon.agent.backend.message;

import com.google.common.hash.HashCode;

import java.net.URL;
import java.util.Locale;

import net.ixrelia.saymon.agent.config.ComparableVersion;

/**
 * Application update notification message
 *
 * Notification content includes details required to download update bundle: its version, download URL and update bundle MD5 hash-code.
 */
public class ApplicationUpdateNotification {
    private URL downloadUrl;
    private String version;
    private String md5;

    public URL downloadUrl() {
        return downloadUrl;
    }

    /**
     * Builds a new ComparableVersion on every call, and a null version is not checked here.
     */
    public ComparableVersion version() {
        return new ComparableVersion(version);
    }

    public HashCode md5() {
        // The hex is lowercased first because Guava's HashCode.fromString only accepts lowercase
        // hex digits. Locale.ROOT keeps the case mapping the same in every default locale.
        return HashCode.fromString(md5.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "ApplicationUpdateNotification{" +
                "downloadUrl=" + downloadUrl +
                ", version='" + version + '\'' +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
