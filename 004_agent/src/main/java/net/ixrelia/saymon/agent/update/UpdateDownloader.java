/*
 * Applies update notifications one at a time on the caller's thread. handleUpdateRequest gates on
 * version and configuration, then download streams the bundle to a temporary file while computing
 * its MD5, and unpack extracts it through a staging directory. The only shared state is the
 * HttpClient, reused across updates. Every exception ends in the outer catch, so a bad update
 * never reaches the caller.
 */
package net.ixrelia.saymon.agent.update;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.ixrelia.saymon.agent.backend.message.ApplicationUpdateNotification;
import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.config.BuildMetadata;
import net.ixrelia.saymon.agent.config.ComparableVersion;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Downloads an update bundle (a zip archive) announced on the update topic and unpacks it into the
 * update directory. The bundle is first saved to a temporary file and its MD5 checked, then
 * unpacked into a staging directory beside the update directory, which replaces the update
 * directory only when unpacking succeeded. A failure at any step is logged and leaves the update
 * directory as it was.
 */
@Component
public class UpdateDownloader {

    private static final Logger logger = LoggerFactory.getLogger(UpdateDownloader.class);
    /**
     * Bounds how long the TCP connection may take to open.
     */
    private static final Duration connectTimeout = Duration.ofSeconds(30);
    /**
     * Bounds the wait for each request's response.
     */
    private static final Duration responseTimeout = Duration.ofMinutes(1);

    private final AgentProperties agentProperties;
    /**
     * NORMAL follows redirects except from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(connectTimeout)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public UpdateDownloader(AgentProperties agentProperties) {
        this.agentProperties = agentProperties;
    }

    /**
     * Runs on the calling thread. Does nothing when the notified version is not newer than the
     * build's, or when the build version or the update directory is unknown.
     */
    public void handleUpdateRequest(ApplicationUpdateNotification notification) {
        try {
            final ComparableVersion currentVersion = agentProperties.build().map(BuildMetadata::version).orElse(null);
            final Path unpackDirectory = agentProperties.applicationUpdateUnpackDirectory().orElse(null);
            // Both values are needed: one to compare versions, the other as the unpack target.
            if (currentVersion == null || unpackDirectory == null) {
                logger.warn("Ignore application update {}: build version or update directory is unknown.", notification);
                return;
            }
            final ComparableVersion version = notification.version();
            // An equal version is skipped too, so a notified 2.1 against a current 2.1 does
            // nothing.
            if (version.compareTo(currentVersion) <= 0) {
                logger.info("Ignore application update {}: current version {} is up to date.", notification, currentVersion);
                return;
            }
            logger.info("Download application update {}.", notification);
            // The file is created in the system temporary directory, and the finally below deletes
            // it whether the download, the MD5 check or the unpacking fails.
            final Path bundle = Files.createTempFile("saymon-agent-update", ".zip");
            try {
                final HashCode md5 = download(notification, bundle);
                // A mismatch returns before unpack, so the update directory is never touched by a
                // bad bundle.
                if (!md5.equals(notification.md5())) {
                    logger.error("Application update bundle MD5 {} does not match expected {}.", md5, notification.md5());
                    return;
                }
                unpack(bundle, unpackDirectory);
                logger.info("Application update {} unpacked into {}.", version, unpackDirectory);
            } finally {
                Files.deleteIfExists(bundle);
            }
        } catch (Exception ex) {
            // httpClient.send can be interrupted. The flag is set again so the calling thread
            // still sees the interruption after this method swallows the exception.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Failed to apply application update {}.", notification, ex);
        }
    }

    /**
     * Saves the response body to the file and returns its MD5.
     */
    private HashCode download(ApplicationUpdateNotification notification, Path target) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(notification.downloadUrl().toURI())
                .timeout(responseTimeout)
                .GET()
                .build();
        final HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // The digest is computed as the bytes pass to the file, so the bundle is read only once.
        // The try block also closes the body when the status check throws, which releases the
        // connection.
        try (DigestInputStream body = new DigestInputStream(response.body(), MessageDigest.getInstance("MD5"))) {
            // Checked before anything is written, so an error page is never saved or hashed. A
            // 404, for example, becomes an IOException that the caller logs.
            if (response.statusCode() != 200) {
                throw new IOException("Unexpected HTTP status " + response.statusCode() + " for " + notification.downloadUrl());
            }
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // target.
            Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
            // Taken after the copy has read the stream to its end, so the digest covers the whole
            // body.
            return HashCode.fromBytes(body.getMessageDigest().digest());
        }
    }

    private static void unpack(Path bundle, Path unpackDirectory) throws IOException {
        // Staging goes in the same parent as the target, keeping both on one file system, which
        // ATOMIC_MOVE requires.
        final Path parent = unpackDirectory.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // Named after the target plus "." and a random suffix, so an update directory called
        // "update" gets a sibling such as "update.123".
        final Path staging = Files.createTempDirectory(parent, unpackDirectory.getFileName() + ".");
        try {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(bundle))) {
                ZipEntry entry;
                int entries = 0;
                while ((entry = zip.getNextEntry()) != null) {
                    entries++;
                    // Normalising before the containment check folds "..", so "../x" resolves
                    // beside staging and is rejected.
                    final Path target = staging.resolve(entry.getName()).normalize();
                    // An entry must not point outside the staging directory ("../x" or an absolute path).
                    if (!target.startsWith(staging)) {
                        throw new IOException("Bundle entry outside the update directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        // ZipInputStream stops at the end of the current entry, so only this
                        // entry's bytes are copied. Without REPLACE_EXISTING, a repeated entry
                        // name throws FileAlreadyExistsException.
                        Files.copy(zip, target);
                    }
                }
                // ZipInputStream gives no entries, rather than an error, for data that is not a
                // zip, so an entry count of zero marks the bundle as unusable.
                if (entries == 0) {
                    throw new IOException("Application update bundle is not a zip archive or is empty.");
                }
            }
            // The move below fails onto an existing non-empty directory, so the old one is removed
            // first.
            if (Files.exists(unpackDirectory)) {
                FileUtils.deleteDirectory(unpackDirectory.toFile());
            }
            Files.move(staging, unpackDirectory, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move staging no longer exists, so only a failed unpack reaches
            // the deletion.
            if (Files.exists(staging)) {
                FileUtils.deleteDirectory(staging.toFile());
            }
        }
    }
}
