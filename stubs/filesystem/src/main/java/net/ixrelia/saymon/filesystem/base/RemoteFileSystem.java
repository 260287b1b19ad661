// Stand-in for the maker's file-system library (net.ixrelia.saymon.filesystem): a small working replacement.
package net.ixrelia.saymon.filesystem.base;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.ClosedFileSystemException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.NotLinkException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.ProviderMismatchException;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A read-only file system on a remote share or export, with its own provider, so that
 * {@code Files.readAttributes}, {@code Files.walkFileTree}, {@code Files.newInputStream} and
 * {@code Files.newDirectoryStream} work on its {@link RemoteFileSystemPath}s. Backends give the
 * remote operations on absolute, normalized paths, where "/" is the root of the share or export.
 */
public abstract class RemoteFileSystem extends FileSystem {

    protected final URI uri;
    private final Provider provider = new Provider();
    private volatile boolean open = true;

    protected RemoteFileSystem(URI uri) {
        this.uri = uri;
    }

    /** Attributes of an entry; when {@code follow} is set, a symbolic link gives its target's. */
    protected abstract BasicFileAttributes attributes(String path, boolean follow) throws IOException;

    /** Names of the entries of a directory, without "." and "..". */
    protected abstract List<String> list(String directory) throws IOException;

    protected abstract InputStream open(String path) throws IOException;

    /** Releases what the backend holds; called once, by {@link #close()}. */
    protected abstract void release() throws IOException;

    /** Target of a symbolic link, as stored. Backends that see no links keep this. */
    protected String readLink(String path) throws IOException {
        throw new NotLinkException(path);
    }

    @Override
    public FileSystemProvider provider() {
        return provider;
    }

    @Override
    public void close() throws IOException {
        if (open) {
            open = false;
            release();
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    public Iterable<Path> getRootDirectories() {
        return List.of(new RemoteFileSystemPath(this, "/"));
    }

    @Override
    public Iterable<FileStore> getFileStores() {
        return List.of();
    }

    @Override
    public Set<String> supportedFileAttributeViews() {
        return Set.of("basic");
    }

    @Override
    public Path getPath(String first, String... more) {
        return new RemoteFileSystemPath(this, more.length == 0 ? first : first + "/" + String.join("/", more));
    }

    @Override
    public PathMatcher getPathMatcher(String syntaxAndPattern) {
        // Throws for every syntax, whereas the FileSystem contract requires at least the glob and
        // regex syntaxes.
        throw new UnsupportedOperationException();
    }

    @Override
    public UserPrincipalLookupService getUserPrincipalLookupService() {
        throw new UnsupportedOperationException();
    }

    @Override
    public WatchService newWatchService() {
        throw new UnsupportedOperationException();
    }

    /** The URL the file system was opened with. */
    @Override
    public String toString() {
        return uri.toString();
    }

    private String remote(Path path) {
        if (!(path instanceof RemoteFileSystemPath p) || p.getFileSystem() != this) {
            throw new ProviderMismatchException();
        }
        if (!open) {
            throw new ClosedFileSystemException();
        }
        return p.toAbsolutePath().normalize().toString();
    }

    /** What a backend knows of an entry. */
    public record Attributes(FileTime lastModifiedTime, FileTime lastAccessTime, FileTime creationTime,
                                boolean isRegularFile, boolean isDirectory, boolean isSymbolicLink,
                                boolean isOther, long size, Object fileKey) implements BasicFileAttributes {
    }

    private final class Provider extends FileSystemProvider {

        @Override
        public String getScheme() {
            return uri.getScheme();
        }

        @Override
        public FileSystem newFileSystem(URI uri, Map<String, ?> env) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileSystem getFileSystem(URI uri) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Path getPath(URI uri) {
            throw new UnsupportedOperationException();
        }

        @Override
        public InputStream newInputStream(Path path, OpenOption... options) throws IOException {
            return open(remote(path));
        }

        @Override
        public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options,
                                                  FileAttribute<?>... attrs) {
            // Throws here, unlike the default file system, so Files.readAllBytes and
            // Files.newByteChannel fail on these paths; content can be read only through
            // newInputStream.
            throw new UnsupportedOperationException();
        }

        @Override
        public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter)
                throws IOException {
            final List<Path> entries = new ArrayList<>();
            for (String name : list(remote(dir))) {
                final Path entry = dir.resolve(name);
                if (filter.accept(entry)) {
                    entries.add(entry);
                }
            }
            return new DirectoryStream<>() {
                @Override
                public Iterator<Path> iterator() {
                    return entries.iterator();
                }

                // The listing is read in full beforehand and close does nothing, so iterator can
                // be called again, or after close; the DirectoryStream contract throws
                // IllegalStateException in both cases.
                @Override
                public void close() {
                }
            };
        }

        @Override
        public void createDirectory(Path dir, FileAttribute<?>... attrs) {
            throw new ReadOnlyFileSystemException();
        }

        @Override
        public void delete(Path path) {
            throw new ReadOnlyFileSystemException();
        }

        @Override
        public void copy(Path source, Path target, CopyOption... options) {
            throw new ReadOnlyFileSystemException();
        }

        @Override
        public void move(Path source, Path target, CopyOption... options) {
            throw new ReadOnlyFileSystemException();
        }

        @Override
        public boolean isSameFile(Path path, Path path2) {
            return remote(path).equals(remote(path2));
        }

        @Override
        public boolean isHidden(Path path) {
            return path.getFileName() != null && path.getFileName().toString().startsWith(".");
        }

        @Override
        public FileStore getFileStore(Path path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkAccess(Path path, AccessMode... modes) throws IOException {
            if (Arrays.asList(modes).contains(AccessMode.WRITE)) {
                throw new AccessDeniedException(path.toString(), null, "read-only file system");
            }
            attributes(remote(path), true);
        }

        @Override
        public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
            // Null for every view, even the basic one that supportedFileAttributeViews lists; the
            // JDK's own providers give a BasicFileAttributeView there, so
            // Files.setLastModifiedTime fails here.
            return null;
        }

        @Override
        public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
                throws IOException {
            if (type != BasicFileAttributes.class) {
                throw new UnsupportedOperationException(type.getName());
            }
            final boolean follow = !Arrays.asList(options).contains(LinkOption.NOFOLLOW_LINKS);
            return type.cast(attributes(remote(path), follow));
        }

        @Override
        public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) {
            // Throws, so Files.getAttribute and the String form of Files.readAttributes fail; JDK
            // providers accept names such as "basic:size".
            throw new UnsupportedOperationException();
        }

        @Override
        public Path readSymbolicLink(Path link) throws IOException {
            return new RemoteFileSystemPath(RemoteFileSystem.this, readLink(remote(link)));
        }

        @Override
        public void setAttribute(Path path, String attribute, Object value, LinkOption... options) {
            throw new ReadOnlyFileSystemException();
        }
    }
}
