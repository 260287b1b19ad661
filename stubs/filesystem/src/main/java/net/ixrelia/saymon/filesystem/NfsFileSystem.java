// Stand-in for the maker's file-system library (net.ixrelia.saymon.filesystem): a small working replacement.
package net.ixrelia.saymon.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.List;

import com.emc.ecs.nfsclient.nfs.NfsGetAttributes;
import com.emc.ecs.nfsclient.nfs.NfsType;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;

import net.ixrelia.saymon.filesystem.base.RemoteFileSystem;

/**
 * An NFSv3 export through nfs-client, as uid 0 with AUTH_SYS. The export is mounted on first use.
 * The client's connections belong to its JVM-wide manager and stay open for the next reading.
 */
final class NfsFileSystem extends RemoteFileSystem {

    private static final int RETRIES = 3;
    private Nfs3 nfs;

    NfsFileSystem(URI uri) {
        super(uri);
    }

    private synchronized Nfs3 nfs() throws IOException {
        if (nfs == null) {
            final String export = uri.getPath().replaceAll("(.)/+$", "$1");
            nfs = new Nfs3(uri.getHost(), export.isEmpty() ? "/" : export, new CredentialUnix(), RETRIES);
        }
        return nfs;
    }

    private Nfs3File file(String path, boolean follow) throws IOException {
        final Nfs3File file = new Nfs3File(nfs(), path);
        if (!file.exists()) {
            throw new NoSuchFileException(path);
        }
        return follow ? file.followLinks() : file;
    }

    /** NFSv3 keeps no creation time; the modification time stands in for it. */
    @Override
    protected BasicFileAttributes attributes(String path, boolean follow) throws IOException {
        final NfsGetAttributes attrs = file(path, follow).getAttributes();
        final int type = attrs.getType().getValue();
        final boolean regular = type == NfsType.NFS_REG.getValue();
        final boolean directory = type == NfsType.NFS_DIR.getValue();
        final boolean link = type == NfsType.NFS_LNK.getValue();
        final FileTime modified = FileTime.fromMillis(attrs.getMtime().getTimeInMillis());
        return new Attributes(modified, FileTime.fromMillis(attrs.getAtime().getTimeInMillis()), modified,
                regular, directory, link, !regular && !directory && !link, attrs.getSize(), attrs.getFileid());
    }

    @Override
    protected List<String> list(String directory) throws IOException {
        return file(directory, true).list().stream().filter(n -> !n.equals(".") && !n.equals("..")).toList();
    }

    @Override
    protected InputStream open(String path) throws IOException {
        return new NfsFileInputStream(file(path, true));
    }

    @Override
    protected String readLink(String path) throws IOException {
        return file(path, false).readlink().getData();
    }

    @Override
    protected void release() {
    }
}
