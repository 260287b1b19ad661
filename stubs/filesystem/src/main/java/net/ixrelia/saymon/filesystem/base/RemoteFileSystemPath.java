// Stand-in for the maker's file-system library (net.ixrelia.saymon.filesystem): a small working replacement.
package net.ixrelia.saymon.filesystem.base;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * A path on a {@link RemoteFileSystem}, with forward slashes. Repeated slashes collapse and a
 * trailing one is dropped, so "/logs/" and "/logs" are the same path; "/" is the root of the share
 * or export.
 */
public final class RemoteFileSystemPath implements Path {

    private final RemoteFileSystem fs;
    private final String path;

    public RemoteFileSystemPath(RemoteFileSystem fs, String path) {
        this.fs = fs;
        final String p = path.replaceAll("/{2,}", "/");
        this.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private RemoteFileSystemPath of(String p) {
        return new RemoteFileSystemPath(fs, p);
    }

    /** The root has no names; the empty path has one empty name, as on Unix. */
    private String[] names() {
        if (path.equals("/")) {
            return new String[0];
        }
        return (isAbsolute() ? path.substring(1) : path).split("/", -1);
    }

    private static RemoteFileSystemPath check(Path other) {
        if (!(other instanceof RemoteFileSystemPath p)) {
            throw new ProviderMismatchException();
        }
        return p;
    }

    @Override
    public RemoteFileSystem getFileSystem() {
        return fs;
    }

    @Override
    public boolean isAbsolute() {
        return path.startsWith("/");
    }

    @Override
    public Path getRoot() {
        return isAbsolute() ? of("/") : null;
    }

    @Override
    public Path getFileName() {
        final String[] names = names();
        return names.length == 0 ? null : of(names[names.length - 1]);
    }

    @Override
    public Path getParent() {
        final int i = path.lastIndexOf('/');
        if (i < 0 || path.equals("/")) {
            return null;
        }
        return of(i == 0 ? "/" : path.substring(0, i));
    }

    @Override
    public int getNameCount() {
        return names().length;
    }

    @Override
    public Path getName(int index) {
        // A bad index throws ArrayIndexOutOfBoundsException, where the Path contract names
        // IllegalArgumentException.
        return of(names()[index]);
    }

    @Override
    public Path subpath(int beginIndex, int endIndex) {
        return of(String.join("/", Arrays.copyOfRange(names(), beginIndex, endIndex)));
    }

    @Override
    public boolean startsWith(Path other) {
        if (!(other instanceof RemoteFileSystemPath o) || o.fs != fs || o.isAbsolute() != isAbsolute()) {
            return false;
        }
        final String[] mine = names();
        final String[] theirs = o.names();
        return theirs.length <= mine.length && Arrays.equals(theirs, Arrays.copyOf(mine, theirs.length));
    }

    @Override
    public boolean endsWith(Path other) {
        if (!(other instanceof RemoteFileSystemPath o) || o.fs != fs) {
            return false;
        }
        if (o.isAbsolute()) {
            return equals(o);
        }
        final String[] mine = names();
        final String[] theirs = o.names();
        return theirs.length <= mine.length
                && Arrays.equals(theirs, Arrays.copyOfRange(mine, mine.length - theirs.length, mine.length));
    }

    @Override
    public Path normalize() {
        final Deque<String> kept = new ArrayDeque<>();
        for (String name : names()) {
            if (name.equals("..") && !kept.isEmpty() && !kept.peekLast().equals("..")) {
                kept.removeLast();
            } else if (!name.equals(".") && !(name.equals("..") && isAbsolute())) {
                kept.addLast(name);
            }
        }
        return of((isAbsolute() ? "/" : "") + String.join("/", kept));
    }

    @Override
    public Path resolve(Path other) {
        final RemoteFileSystemPath o = check(other);
        if (o.isAbsolute()) {
            return o;
        }
        if (o.path.isEmpty()) {
            return this;
        }
        return path.isEmpty() ? o : of(path + "/" + o.path);
    }

    @Override
    public Path relativize(Path other) {
        final RemoteFileSystemPath o = check(other);
        if (!o.startsWith(this)) {
            throw new IllegalArgumentException(other + " is not below " + this);
        }
        final String[] theirs = o.names();
        // Only descendants are handled: "/a/x" against "/a/b" throws here, where the default file
        // system gives "../x".
        return of(String.join("/", Arrays.copyOfRange(theirs, getNameCount(), theirs.length)));
    }

    /** The file system's URL with this path appended. */
    @Override
    public URI toUri() {
        final URI base = fs.uri;
        try {
            return new URI(base.getScheme(), base.getAuthority(),
                    base.getPath().replaceAll("/$", "") + toAbsolutePath(), null, null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Path toAbsolutePath() {
        return isAbsolute() ? this : of("/" + path);
    }

    @Override
    public Path toRealPath(LinkOption... options) {
        // Does not check that the entry exists and does not resolve links, whereas the Path
        // contract throws IOException for a missing file and resolves links unless NOFOLLOW_LINKS
        // is given.
        return toAbsolutePath().normalize();
    }

    @Override
    public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compareTo(Path other) {
        return path.compareTo(check(other).path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteFileSystemPath p && p.fs == fs && p.path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
