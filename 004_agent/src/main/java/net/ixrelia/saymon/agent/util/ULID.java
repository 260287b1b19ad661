/*
 * Builds each identifier in one char array from the current time and ten SecureRandom bytes. The
 * instance's only state is its random source.
 */
package net.ixrelia.saymon.agent.util;

import java.security.SecureRandom;

/**
 * Generates ULIDs: 26 Crockford base32 characters, a 48-bit millisecond timestamp followed by 80
 * random bits, so identifiers sort by creation time. Safe for use by many threads.
 */
public class ULID {

    /**
     * Crockford's alphabet leaves out I, L, O and U.
     */
    private static final char[] alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

    private final SecureRandom random = new SecureRandom();

    public String nextULID() {
        final byte[] randomBytes = new byte[10];
        random.nextBytes(randomBytes);
        final char[] text = new char[26];
        long time = System.currentTimeMillis();
        // Filled from the right with 5 bits per character. Ten characters hold 50 bits, so a
        // 48-bit time always begins with "0" to "7".
        for (int i = 9; i >= 0; i--) {
            text[i] = alphabet[(int) (time & 31)];
            time >>>= 5;
        }
        // 80 random bits as 16 characters of 5 bits each.
        long high = 0;
        long low = 0;
        // 80 bits do not fit in one long, so bytes 0 to 4 and 5 to 9 form two 40-bit halves.
        for (int i = 0; i < 5; i++) {
            high = high << 8 | (randomBytes[i] & 0xFF);
            low = low << 8 | (randomBytes[i + 5] & 0xFF);
        }
        // Eight characters of 5 bits use exactly the 40 bits of each half.
        for (int i = 7; i >= 0; i--) {
            text[10 + i] = alphabet[(int) (high & 31)];
            text[18 + i] = alphabet[(int) (low & 31)];
            high >>>= 5;
            low >>>= 5;
        }
        return new String(text);
    }
}
