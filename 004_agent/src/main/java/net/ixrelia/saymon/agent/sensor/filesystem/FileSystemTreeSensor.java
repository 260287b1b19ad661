/*
 * Takes readings of one path on the local file system, or on a remote smb or nfs file system
 * opened from the request's URL. getReadings opens the file system, builds the start path after
 * date substitution and reads its attributes. For a regular file it can search for the line mask;
 * for a directory it walks the tree with a FileVisitor that counts files, total size and mask
 * matches and may list up to 100 files. Results are keyed by path in a TreeMap, and the opened
 * file system is closed in the finally block.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.ToString;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.filesystem.base.FileSystemAuth;
import net.ixrelia.saymon.filesystem.base.FileSystemUtils;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystem;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystemPath;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemTreeSensor implements Sensor {

    @Override
    public Map<String, FileSystemReadings> getReadings() throws SensorException {
        Map<String, FileSystemReadings> result = new TreeMap<>();
        // Holds the opened file system so the finally block, which cannot see variables declared
        // inside try, can close it; it stays null if createFileSystem throws.
        AtomicReference<FileSystem> ref = new AtomicReference<>(null);
        try {
            FileSystem fs = createFileSystem(payload.getFileSystemPath(), payload.getAuth());
            ref.set(fs);
            var startPath = createStartPath(fs, payload.getPath());
            var item = createItem(startPath);
            var reading = new FileSystemReadings(item);
            // The map keeps this same object, so the counts set on reading further down still show
            // in the result under the start path's key.
            result.put(item.fsPath().toString(), reading);
            if (item.attrs().isRegularFile()) {
                if (null != payload.getLineMask() && !payload.getLineMask().isBlank()) {
                    // A lineMaskLimit of 0 means no limit and becomes Integer.MAX_VALUE;
                    // lineMaskNumber stays 0 when no line is found.
                    Optional<FileSystemUtils.FoundLine> optionalFoundLine = FileSystemUtils.searchInFile(item.fsPath(),
                            payload.getLineMask(),
                            payload.getLineMaskLimit() == 0 ? Integer.MAX_VALUE : payload.getLineMaskLimit(),
                            payload.getFileCharset());
                    optionalFoundLine.ifPresent(foundLine -> {
                        reading.lineMaskNumber = foundLine.lineNumber();
                        log.debug("Found line: {}", foundLine);
                    });
                }
            } else if (item.attrs().isDirectory()) {
                // Files.walkFileTree counts the start directory as depth 0, so one is added. The
                // default walkDepth of 1 gives maxDepth 2, which visits the start directory's
                // entries and the entries of its subdirectories; -1 means no limit.
                int walkDepth = (payload.getWalkDepth() == -1) ? Integer.MAX_VALUE : 1 + payload.getWalkDepth();
                String pathMask = Optional.ofNullable(payload.getPathMask())
                        .map(pm -> normalizePathMask(startPath, pm))
                        .orElse(null);
                FileVisitor visitor = new FileVisitor(pathMask, payload.isFullList());
                // FOLLOW_LINKS descends into linked directories; a link cycle comes back to
                // visitFileFailed as an exception, which is logged while the walk goes on.
                Files.walkFileTree(startPath, EnumSet.of(FileVisitOption.FOLLOW_LINKS), walkDepth, visitor);
                reading.fileCount = visitor.fileCount;
                reading.pathMaskCount = visitor.pathMaskCount;
                reading.size = visitor.totalSize;
                result.putAll(visitor.getFullMap());
            } else {
                // SensorException is unchecked and is not caught below, so it leaves unchanged;
                // the finally block still closes the file system.
                throw new SensorException(String.format("Unsupported path (not File or Directory) %s", startPath));
            }
            return result;
        } catch (IOException e) {
            throw new SensorException(e);
        } finally {
            FileSystem fs = ref.get();
            if (fs != null) {
                try {
                    // Closing the default file system throws UnsupportedOperationException, which
                    // this catch swallows along with any other close failure.
                    fs.close();
                } catch (Exception ex) {
                    // just ignore.
                }
            }
            ref.set(null);
        }
    }

    /**
     * Date placeholders are filled in from the current time in the system default zone, so a path
     * can point at a dated folder or file.
     */
    private static String resolveDatePattern(String source) {
        Temporal now = Instant.now().atZone(ZoneId.systemDefault());
        return UnixDatePattern.replace(source, now);
    }

    /**
     * The item keeps the requested path; only its attributes come from the link target when the
     * path is a symbolic link.
     */
    private static FileSystemItem createItem(Path path) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            if (attrs.isSymbolicLink()) {
                Path targetPath = Files.readSymbolicLink(path);
                attrs = Files.readAttributes(targetPath, BasicFileAttributes.class);
            }
            return new FileSystemItem(path, attrs);
        } catch (IOException e) {
            throw new SensorException(e);
        }
    }

    /**
     * A null URL selects the local default file system. Credentials are built before the scheme is
     * checked, but only the smb branch uses them.
     */
    private static FileSystem createFileSystem(String fsPath, Authentication auth) {
        if (fsPath == null) {
            return FileSystems.getDefault();
        }
        FileSystemAuth fsAuth = auth.requireAuthorization() ?
                new FileSystemAuth(auth.getUsername(), auth.getSecret(), auth.getDomain()) :
                FileSystemAuth.anonymous();
        URI uri = URI.create(fsPath);
        String scheme = uri.getScheme();
        return switch (scheme) {
            case "smb" -> net.ixrelia.saymon.filesystem.FileSystems.samba(uri, fsAuth);
            case "nfs" -> net.ixrelia.saymon.filesystem.FileSystems.nfs(uri);
            default -> throw new IllegalArgumentException("Unknown filesystem " + scheme);
        };
    }

    /**
     * Remote paths keep any trailing separator and use forward slashes, so "/data/./logs/" becomes
     * "/data/logs/"; local paths drop it and become "/data/logs".
     */
    private static Path createStartPath(FileSystem fs, String path) {
        path = resolveDatePattern(path);
        if (fs instanceof RemoteFileSystem remoteFileSystem) {
            path = FilenameUtils.normalize(path, true);
            return new RemoteFileSystemPath(remoteFileSystem, path);
        } else {
            return Path.of(FilenameUtils.normalizeNoEndSeparator(path));
        }
    }

    private static String normalizePathMask(Path startPath, String pathMask) {
        pathMask = resolveDatePattern(pathMask);
        pathMask = FilenameUtils.normalize(pathMask);
        String s = String.valueOf(File.separatorChar);
        if (startPath.toString().endsWith(s)) {
            if (pathMask.startsWith(s)) {
                pathMask = pathMask.substring(1);
            }
        } else if (!pathMask.startsWith(s)) {
            pathMask = s.concat(pathMask);
        }
        pathMask = startPath.toString().concat(pathMask);
        pathMask = pathMask.replaceAll("\\\\", "\\\\\\\\");
        return pathMask;
    }

    public FileSystemTreeSensor(FileSystemTreeRequest payload) {
        this.payload = payload;
    }

    private final FileSystemTreeRequest payload;
    private static final Logger log = LoggerFactory.getLogger(FileSystemTreeSensor.class);

    /**
     * One result row per path. The annotations describe the fields to the factory's result
     * metadata. For the start directory, size is later replaced by the total size of the files
     * visited.
     */
    @Getter
    @ToString
    public static class FileSystemReadings {
        /**
         * The remote file system's string form; null for local paths.
         */
        private final String url;
        private final String filePath;
        private long size;
        @Type(ResultFieldMetadata.Type.TIMESTAMP)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        private final long creationTime;
        @Type(ResultFieldMetadata.Type.TIMESTAMP)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        private final long lastAccessTime;
        @Type(ResultFieldMetadata.Type.TIMESTAMP)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        private final long lastModifiedTime;

        /**
         * Milliseconds since the last change: modified at 1000 and read at 61000 gives 60000.
         */
        @Type(ResultFieldMetadata.Type.DURATION)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        private final long lastModifiedTimeDelta;
        private long lineMaskNumber;
        /**
         * fileCount and pathMaskCount are set only on the start directory's row.
         */
        private long fileCount;
        private long pathMaskCount;

        FileSystemReadings(FileSystemItem item) {
            this.url = Optional.of(item.fsPath())
                    .filter(RemoteFileSystemPath.class::isInstance)
                    .map(RemoteFileSystemPath.class::cast)
                    .map(fsp -> fsp.getFileSystem().toString())
                    .orElse(null);
            this.filePath = item.fsPath().toString();
            this.size = item.attrs.size();
            this.creationTime = item.attrs.creationTime().toMillis();
            this.lastAccessTime = item.attrs.lastAccessTime().toMillis();
            this.lastModifiedTime = item.attrs.lastModifiedTime().toMillis();
            this.lastModifiedTimeDelta = System.currentTimeMillis() - this.lastModifiedTime;
        }

        /**
         * Builds the truncation marker row: filePath holds the message, size holds the row limit,
         * all timestamps are now and the delta is 0.
         */
        FileSystemReadings(String message, int size) {
            this.url = "scheme://unknown";
            this.filePath = message;
            this.size = size;
            long currentTimeMillis = System.currentTimeMillis();
            this.lastModifiedTime = currentTimeMillis;
            this.lastAccessTime = currentTimeMillis;
            this.creationTime = currentTimeMillis;
            this.lastModifiedTimeDelta = 0;
        }
    }

    private record FileSystemItem(Path fsPath, BasicFileAttributes attrs) {
    }

    /**
     * A new visitor is made for each walk and holds that walk's counts and listed rows.
     */
    private static class FileVisitor extends SimpleFileVisitor<Path> {

        private static final int FULL_LIST_LIMIT = 100;
        private final boolean isFullList;
        private final List<FileSystemReadings> fullList = new LinkedList<>();
        private final PathMatcher matcher;
        private long fileCount;
        private long pathMaskCount;
        private long totalSize;

        private FileVisitor(String pathMask, boolean isFullList) {
            if (pathMask == null || pathMask.isEmpty()) {
                this.matcher = null;
            } else {
                // The matcher comes from the default file system even for remote walks; visitFile
                // turns each path into a local Path string before matching.
                this.matcher = FileSystems.getDefault().getPathMatcher("glob:".concat(pathMask));
                log.debug("Normalized pathMask:{} matcher:{}", pathMask, matcher);
            }
            this.isFullList = isFullList;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            log.trace("File: {}, attrs={}", file, attrs);
            // Directories reached at the depth limit also arrive here; this check skips them and
            // any other non-regular entries.
            if (attrs.isRegularFile()) {
                totalSize += attrs.size();
                fileCount += 1;
                // r stays null when the mask does not match, so such a file counts toward
                // fileCount and totalSize but is never listed.
                FileSystemReadings r = null;
                if (this.matcher != null) {
                    // Normalized the same way as the mask in normalizePathMask, so both sides use
                    // the same separators.
                    String normalizedFile = FilenameUtils.normalize(file.toString());
                    boolean matches = this.matcher.matches(Path.of(normalizedFile));
                    if (log.isTraceEnabled()) {
                        log.trace("file:{} matcher:{} matches:{}", normalizedFile, matcher, matches);
                    }
                    if (matches) {
                        pathMaskCount += 1;
                        r = new FileSystemReadings(new FileSystemItem(file, attrs));
                    }
                } else {
                    r = new FileSystemReadings(new FileSystemItem(file, attrs));
                }

                // The list stops growing at 100 rows while counting goes on over every file.
                if (isFullList && r != null && fullList.size() < FULL_LIST_LIMIT) {
                    fullList.add(r);
                }
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException ex) {
            log.warn(ex.getMessage());
            return FileVisitResult.CONTINUE;
        }

        /**
         * Sorts the rows by filePath. When the list reached the cap, a marker row keyed by its
         * message is added, giving 101 entries.
         */
        private Map<String, FileSystemReadings> getFullMap() {
            Map<String, FileSystemReadings> fullMap = new TreeMap<>();
            fullList.forEach(r -> fullMap.put(r.filePath, r));
            if (fullMap.size() == FULL_LIST_LIMIT) {
                String m = String.format("Truncated to %d rows...", FULL_LIST_LIMIT);
                fullMap.put(m, new FileSystemReadings(m, FULL_LIST_LIMIT));
            }
            return fullMap;
        }
    }

}
