/*
 * Builds one folder, holding a.log and sub dir/b.txt, under the directory the file peers serve. It
 * polls fileSystemTree on that folder by local path, over SMB and over NFS, and expects the same
 * counts, sizes and line numbers from each. A UNC address and three failing cases follow.
 */
package net.ixrelia.saymon.agent.sensor;

import static net.ixrelia.saymon.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * fileSystemTree on a local folder, and on the same folder served by samba (smb://127.0.0.1:4445/share/) and
 * nfs-ganesha (nfs://127.0.0.1/data), both started by stubs/fs-peers.sh.
 */
class FileSystemTreeSensorTest {

    /**
     * Uses FS_PEERS_DIR when it is set, else /tmp/saymon-fs-peers. The peers serve its data
     * folder, so files written here can be seen over both protocols.
     */
    private static final Path SERVED = Path.of(System.getenv().getOrDefault("FS_PEERS_DIR", "/tmp/saymon-fs-peers"), "data");
    private static final String DIR = unique("probe-");
    /**
     * Ends right after authSecret; callers append the quoted secret and a comma.
     */
    private static final String SMB = "\"url\":\"smb://127.0.0.1:4445/share/\",\"auth\":\"password\",\"authIdentity\":\"saymon\",\"authSecret\":";
    private static AnnotationConfigApplicationContext agent;

    @BeforeAll
    static void start() throws Exception {
        agent = startAgent("agent.id=" + unique("fs-"));
        final Path dir = Files.createDirectories(SERVED.resolve(DIR).resolve("sub dir"));
        Files.writeString(dir.getParent().resolve("a.log"), "first\nneedle\n");
        Files.writeString(dir.resolve("b.txt"), "0123456789");
    }

    @AfterAll
    static void stop() throws Exception {
        try (Stream<Path> files = Files.walk(SERVED.resolve(DIR))) {
            // Reverse order puts each file before its folder, so every folder is empty when it is
            // deleted.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        agent.close();
    }

    @Test
    void walksTheCreatedFilesLocallyAndOverSmbAndNfs() {
        final String local = SERVED.resolve(DIR).toString();
        // Each pair holds the JSON fragment naming the file system and the path inside it. The
        // path is absolute for local and relative to the share or export for SMB and NFS.
        for (String[] fs : new String[][] {{"", local}, {SMB + "\"saymon-secret\",", "/" + DIR}, {"\"url\":\"nfs://127.0.0.1/data\",", "/" + DIR}}) {
            final JsonObject tree = poll(agent, "fileSystemTree", "{" + fs[0] + "\"path\":\"" + fs[1] + "\",\"fullList\":true}").readings().getAsJsonObject();
            final JsonObject root = tree.getAsJsonObject(fs[1]);
            assertEquals(2, root.get("fileCount").getAsLong(), fs[0]);
            // a.log is 13 bytes (first\n plus needle\n) and b.txt is 10 bytes, so 23 in all. The
            // file count of 2 includes b.txt inside sub dir.
            assertEquals(23, root.get("size").getAsLong(), fs[0]);
            assertEquals(10, tree.getAsJsonObject(fs[1] + "/sub dir/b.txt").get("size").getAsLong(), fs[0]);
            final JsonObject file = poll(agent, "fileSystemTree", "{" + fs[0] + "\"path\":\"" + fs[1] + "/a.log\",\"lineMask\":\"need\"}")
                .readings().getAsJsonObject().getAsJsonObject(fs[1] + "/a.log");
            // The mask matches needle, the second line of a.log, so the value is that line's
            // number, not a count of matches (which would be 1).
            assertEquals(2, file.get("lineMaskNumber").getAsLong(), fs[0]);
        }
        // A UNC url, with a space in a folder's name.
        final String unc = SMB.replace("smb://127.0.0.1:4445/share/", "\\\\\\\\127.0.0.1:4445\\\\share\\\\" + DIR + "\\\\sub dir") + "\"saymon-secret\",";
        assertEquals(10, poll(agent, "fileSystemTree", "{" + unc + "\"path\":\"/\"}").readings().getAsJsonObject().getAsJsonObject("/").get("size").getAsLong());
    }

    @Test
    void aMissingPathOrAWrongPasswordIsASensorError() {
        assertThrows(SensorException.class, () -> poll(agent, "fileSystemTree", "{\"path\":\"" + SERVED.resolve(DIR) + "/missing\"}"));
        assertThrows(SensorException.class, () -> poll(agent, "fileSystemTree", "{\"url\":\"nfs://127.0.0.1/data\",\"path\":\"/" + DIR + "/missing\"}"));
        assertThrows(SensorException.class, () -> poll(agent, "fileSystemTree", "{" + SMB + "\"wrong\",\"path\":\"/" + DIR + "\"}"));
    }
}
