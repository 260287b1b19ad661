// Stand-in for the maker's file-system library (net.ixrelia.saymon.filesystem): a small working replacement.
package net.ixrelia.saymon.filesystem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

import net.ixrelia.saymon.filesystem.base.FileSystemAuth;
import net.ixrelia.saymon.filesystem.base.RemoteFileSystem;

/**
 * An SMB share through jcifs-ng. The server resolves symbolic links itself, so none are seen here.
 * jcifs reports no times for the share's root directory, so they read as 0 there.
 */
final class SambaFileSystem extends RemoteFileSystem {

    private final BaseContext base;
    private final CIFSContext context;
    /** The share's URL, ending with "/". */
    private final String root;

    SambaFileSystem(URI uri, FileSystemAuth auth) {
        super(uri);
        // jcifs takes names as they are, spaces included, so the URI's escapes are undone.
        final String url = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        this.root = url.endsWith("/") ? url : url + "/";
        try {
            // No NetBIOS broadcasts: a login's domain is looked up for DFS, and broadcasts only time out.
            final Properties props = new Properties();
            props.setProperty("jcifs.resolveOrder", "LMHOSTS,DNS");
            this.base = new BaseContext(new PropertyConfiguration(props));
        } catch (CIFSException e) {
            throw new IllegalStateException(e);
        }
        this.context = auth.isAnonymous() ? base.withGuestCrendentials()
                : base.withCredentials(new NtlmPasswordAuthenticator(auth.domain(), auth.username(), auth.secret()));
    }

    /** A directory's URL needs its trailing "/", or jcifs garbles the names of its entries. */
    private SmbFile file(String path, boolean directory) throws IOException {
        final String relative = path.substring(1);
        return new SmbFile(root + relative + (directory && !relative.isEmpty() ? "/" : ""), context);
    }

    @Override
    protected BasicFileAttributes attributes(String path, boolean follow) throws IOException {
        try (SmbFile file = file(path, false)) {
            if (!file.exists()) {
                throw new NoSuchFileException(path);
            }
            final boolean directory = file.isDirectory();
            final boolean regular = file.isFile();
            // The file index (the inode on Samba) lets a walk that follows links see a loop.
            final long index = file.fileIndex();
            return new Attributes(FileTime.fromMillis(file.lastModified()), FileTime.fromMillis(file.lastAccess()),
                    FileTime.fromMillis(file.createTime()), regular, directory, false, !regular && !directory,
                    directory ? 0 : file.length(), index == 0 ? null : index);
        }
    }

    @Override
    protected List<String> list(String directory) throws IOException {
        final List<String> names = new ArrayList<>();
        try (SmbFile dir = file(directory, true)) {
            for (SmbFile child : dir.listFiles()) {
                final String name = child.getName();
                names.add(name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
                child.close();
            }
        }
        return names;
    }

    @Override
    protected InputStream open(String path) throws IOException {
        final SmbFile file = file(path, false);
        return new FilterInputStream(file.getInputStream()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    file.close();
                }
            }
        };
    }

    @Override
    protected void release() throws IOException {
        base.close();
    }
}
