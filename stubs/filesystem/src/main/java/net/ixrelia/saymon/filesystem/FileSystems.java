// Stand-in for the maker's file-system library (net.ixrelia.saymon.filesystem): a small working replacement.
package net.ixrelia.saymon.filesystem;

import java.net.URI;
import java.nio.file.FileSystem;

import net.ixrelia.saymon.filesystem.base.FileSystemAuth;

/**
 * Opens read-only remote file systems. Nothing is sent to the server before the first access, so
 * connection and login failures come from the file operations as IOException.
 */
public final class FileSystems {

    private FileSystems() {
    }

    /** An SMB share, such as {@code smb://host:445/share/}, through jcifs-ng; anonymous logs in as guest. */
    public static FileSystem samba(URI uri, FileSystemAuth auth) {
        return new SambaFileSystem(uri, auth);
    }

    /** An NFSv3 export over TCP, such as {@code nfs://host/export}; ports come from the server's portmapper. */
    public static FileSystem nfs(URI uri) {
        return new NfsFileSystem(uri);
    }
}
