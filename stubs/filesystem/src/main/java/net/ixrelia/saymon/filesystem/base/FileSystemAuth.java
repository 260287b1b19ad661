// Stand-in for the maker's file-system library (net.ixrelia.saymon.filesystem): a small working replacement.
package net.ixrelia.saymon.filesystem.base;

/**
 * Credentials for a remote file system. Without a user name the backends log in as guest.
 */
public record FileSystemAuth(String username, String secret, String domain) {

    public static FileSystemAuth anonymous() {
        return new FileSystemAuth(null, null, null);
    }

    public boolean isAnonymous() {
        return username == null || username.isEmpty();
    }

    /** Leaves the secret out. */
    @Override
    public String toString() {
        return "FileSystemAuth[" + (isAnonymous() ? "anonymous" : username) + "]";
    }
}
