// Stand-in for the maker's file-system library (net.ixrelia.saymon.filesystem): a small working replacement.
package net.ixrelia.saymon.filesystem.base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Pattern;

public final class FileSystemUtils {

    private FileSystemUtils() {
    }

    /**
     * Finds the first line, among the first {@code limit} lines of the file, that contains a match of
     * the regular expression {@code lineMask}. Bytes that are not valid in the charset are replaced,
     * not rejected. Works on any file system whose provider opens input streams.
     */
    public static Optional<FoundLine> searchInFile(Path file, String lineMask, int limit, Charset charset)
            throws IOException {
        final Pattern pattern = Pattern.compile(lineMask);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file), charset))) {
            String line;
            for (long number = 1; number <= limit && (line = reader.readLine()) != null; number++) {
                if (pattern.matcher(line).find()) {
                    return Optional.of(new FoundLine(number, line));
                }
            }
        }
        return Optional.empty();
    }

    /** A matching line and its 1-based number. */
    public record FoundLine(long lineNumber, String line) {
    }
}
